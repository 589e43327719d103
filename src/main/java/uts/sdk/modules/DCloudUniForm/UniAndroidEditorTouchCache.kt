package uts.sdk.modules.DCloudUniForm

import android.os.SystemClock

import io.dcloud.uniappxv.runtime.UniElement

import java.lang.ref.WeakReference

/**
 * The last touch on an editor, so a page touch end can tell whether it ended on that editor. A
 * touch counts for RECENT_TOUCH_MS: a native touch on the editor's view, or a touch end whose client
 * point (logical px) lies inside the element.
 */
object UniAndroidEditorTouchCache {
    private const val RECENT_TOUCH_MS = 500L
    private var nativeTouchElement: WeakReference<UniElement>? = null
    private var nativeTouchTime = 0L
    private var touchEndElement: WeakReference<UniElement>? = null
    private var touchEndTime = 0L
    private var touchEndX = 0.0
    private var touchEndY = 0.0

    fun recordNativeTouch(element: UniElement) {
        nativeTouchElement = WeakReference(element)
        nativeTouchTime = SystemClock.uptimeMillis()
    }

    fun recordTouchEnd(element: UniElement, clientX: Number, clientY: Number) {
        touchEndElement = WeakReference(element)
        touchEndTime = SystemClock.uptimeMillis()
        touchEndX = clientX.toDouble()
        touchEndY = clientY.toDouble()
    }

    fun isRecentTouchInsideElement(element: UniElement): Boolean {
        val now = SystemClock.uptimeMillis()
        if (nativeTouchElement?.get() === element && now - nativeTouchTime <= RECENT_TOUCH_MS) {
            return true
        }
        if (touchEndElement?.get() !== element || now - touchEndTime > RECENT_TOUCH_MS) {
            return false
        }
        val rect = element.boundingClientRect
        val left = rect.x.toDouble()
        val top = rect.y.toDouble()
        return touchEndX >= left && touchEndX <= left + rect.width.toDouble() && touchEndY >= top && touchEndY <= top + rect.height.toDouble()
    }
}
