package io.dcloud.uniappxv

import android.view.View
import android.view.ViewGroup

/**
 * A layer drawn into a host view: its place in the host, size, visibility and order.
 */
interface Layer {
    fun getParentView(): NativeHost?
    fun setParentView(parent: NativeHost?)
    fun getRealParentView(): ViewGroup?
    fun setRealParentView(container: ViewGroup?)
    fun isRealNativeView(): Boolean

    fun getLayoutSize(): LayoutSize?
    fun setLayoutSize(size: LayoutSize)
    /** Insets of the backdrop area from the layer's edges. */
    fun setInsets(left: Int, top: Int, right: Int, bottom: Int)
    fun getBoundsPoints(outPoints: FloatArray): Boolean

    fun getVisibility(): Int
    fun setVisibility(value: Int)
    fun onVisibilityChanged(value: Int)
    fun onViewVisibilityChanged(changedView: View, value: Int)

    fun getZIndex(): Int
    fun setZIndex(index: Int)
    fun isFixed(): Boolean
    fun setFixed(fixed: Boolean)

    fun destroy()
}
