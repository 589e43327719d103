package io.dcloud.uniappxv

import android.graphics.Matrix
import android.graphics.RectF
import android.view.View

/**
 * What a [BackdropBlur] needs from the layer that owns it.
 */
interface LayerHost {
    fun isAttached(): Boolean
    fun post(runnable: Runnable): Boolean
    fun removeCallback(runnable: Runnable)
    fun invalidateView()
    fun getBackdropCaptureTarget(): View?
    /** The inset area in layer coordinates; false when it is empty or no size is known. */
    fun getLocalBounds(outBounds: RectF): Boolean
    /** Maps layer coordinates to the capture target's coordinates. */
    fun getWindowMatrix(outMatrix: Matrix): Boolean
}
