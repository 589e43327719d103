package io.dcloud.uniappxv

import android.view.ViewGroup

/**
 * A host that layers are drawn into, usually a ViewGroup implementing it.
 */
interface NativeHost {
    fun isRealNativeView(): Boolean
    fun getAndroidView(): ViewGroup?
    fun getRealParentView(): ViewGroup?
    fun getParentView(): NativeHost?
    /** Redraws the layers this host holds. */
    fun invalidateLayers()
    /** Re-orders the layers this host holds by z-index. */
    fun sortLayers()
}
