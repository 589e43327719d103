package uts.sdk.modules.DCloudUniForm

import android.graphics.Rect
import android.util.Log
import android.view.View

import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.utils.ValueHelper

import kotlin.math.max

private const val ADJUST_PAGE_BODY_DURATION_MS = 250L

/**
 * Tweens the page-body's translationY from one value to another (native px). The start value is set
 * first, so the tween starts there whatever the view showed before.
 */
internal fun animateAndroidAdjustPageBody(pageBodyView: View?, fromTranslationY: Number, toTranslationY: Number) {
    val view = pageBodyView ?: return
    view.animate().cancel()
    view.translationY = fromTranslationY.toFloat()
    view.animate().translationY(toTranslationY.toFloat()).setDuration(ADJUST_PAGE_BODY_DURATION_MS).start()
}

/**
 * The tags whose elements scroll their content, in any letter case.
 */
internal fun isScrollAbleTagName(tagName: String): Boolean {
    val name = tagName.uppercase()
    return name == "SCROLL-VIEW" || name == "LIST-VIEW" || name == "WATERFLOW"
}

/**
 * The input box is the nearest textarea or input ancestor, whose padding and border surround the
 * native editor. Without one, the element's own rect is the box.
 */
internal fun resolveInputBoxRect(element: UniElement, elementRect: DOMRect): DOMRect {
    var parent = element.parentElement
    while (parent != null) {
        val tagName = parent.tagName.uppercase()
        if (tagName == "TEXTAREA" || tagName == "INPUT") {
            return parent.boundingClientRect
        }
        parent = parent.parentElement
    }
    return elementRect
}

/**
 * Scales by the ratio of the two window heights. Until both are known (positive), the display
 * density is used instead.
 */
internal fun convertAndroidLogicalToNativePx(value: Number, nativeWindowHeight: Number, logicalWindowHeight: Number): Number {
    if (nativeWindowHeight.toDouble() > 0 && logicalWindowHeight.toDouble() > 0) {
        return value.toDouble() * nativeWindowHeight.toDouble() / logicalWindowHeight.toDouble()
    }
    return value.toDouble() * ValueHelper.value2px(1).toDouble()
}

internal fun convertAndroidNativePxToLogicalPx(value: Number, nativeWindowHeight: Number, logicalWindowHeight: Number): Number {
    if (nativeWindowHeight.toDouble() > 0 && logicalWindowHeight.toDouble() > 0) {
        return value.toDouble() * logicalWindowHeight.toDouble() / nativeWindowHeight.toDouble()
    }
    return value.toDouble() / ValueHelper.value2px(1).toDouble()
}

/**
 * Native px of the root view hidden below the visible display frame: the keyboard, plus any system
 * bar at the bottom. Never negative.
 */
internal fun resolveAndroidRawKeyboardHeight(rootView: View, visibleFrame: Rect): Number {
    val location = intArrayOf(0, 0)
    rootView.getLocationOnScreen(location)
    return max(0, location[1] + rootView.height - visibleFrame.bottom)
}

/**
 * The raw keyboard height in the page's logical px.
 */
internal fun resolveAndroidKeyboardHeightInPage(rawKeyboardHeight: Number, rootViewHeight: Number, logicalWindowHeight: Number): Number {
    return max(0.0, convertAndroidNativePxToLogicalPx(rawKeyboardHeight, rootViewHeight, logicalWindowHeight).toDouble())
}

/**
 * Trace of the textarea's keyboard adjustment, at debug level.
 */
internal fun logAndroidTextareaAdjust(message: String) {
    Log.d("UniTextareaAdjust", message)
}

/**
 * Trace of the input's keyboard adjustment, at debug level.
 */
internal fun logAndroidInputAdjust(message: String) {
    Log.d("UniInputAdjust", message)
}
