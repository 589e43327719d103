/*
 * Builds the textarea element around a native-view child: the constructor appends that child and
 * creates a NativeTextareaView on it. Every attribute set on the element is stored by the base
 * class and then forwarded, by name, to one update method of that view. setTextareaView and
 * getTextareaView only hold and return the weak link handed in, while the element keeps its own
 * strong reference in view. After onRemoved has destroyed the view and dropped that reference,
 * attributes are still stored but no longer forwarded.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniPage

import java.lang.ref.WeakReference

/**
 * The textarea component as the host creates it in a page: a native-view child carrying a
 * NativeTextareaView. Each attribute goes to the one update method it names; removing the element
 * destroys the view.
 */
open class UniTextareaElementImpl(page: UniPage) : UniElement(page, "textarea"), UniTextareaElement {
    // Declared before the view is made, since the view registers itself here while constructed.
    private var textareaView: WeakReference<NativeTextareaView>? = null
    private val nativeViewElement = UniNativeViewElement(page)
    private var view: NativeTextareaView? = null

    init {
        appendChild(nativeViewElement)
        // The child is appended first, so the view is created on an element that is already in
        // this element's tree.
        view = NativeTextareaView(nativeViewElement)
    }

    override fun setTextareaView(view: WeakReference<NativeTextareaView>?) {
        textareaView = view
    }

    override fun getTextareaView(): WeakReference<NativeTextareaView>? {
        return textareaView
    }

    /**
     * Destroys and nulls the view, so a second call does nothing and later setAttribute calls stop
     * at the null check.
     */
    override fun onRemoved() {
        view?.destroy()
        view = null
    }

    /**
     * Numeric attributes that do not parse are dropped.
     */
    override fun setAttribute(name: String, value: Any?) {
        // The base class records the value before the null check, so it is kept even with no view
        // left; names not listed below are only stored. A null value becomes false for the flag
        // attributes and "" for value, cursor-color, confirm-type, min-height and max-height,
        // while the style attributes pass null on.
        super.setAttribute(name, value)
        val view = this.view ?: return
        when (name) {
            "value" -> view.updateValue(value?.toString() ?: "")
            "disabled" -> view.updateDisabled(value ?: false)
            "maxlength" -> toAttributeNumber(value)?.let { view.updateMaxLength(it) }
            "cursor-spacing" -> toAttributeNumber(value)?.let { view.updateCursorSpacing(it) }
            "cursor-color" -> view.updateCursorColor(value?.toString() ?: "")
            "auto-focus" -> view.updateAutoFocus(value ?: false)
            "focus" -> view.updateFocus(value ?: false)
            "confirm-type" -> view.updateConfirmType(value?.toString() ?: "")
            "confirm-hold" -> view.updateConfirmHold(value ?: false)
            "auto-height" -> view.updateAutoHeight(value ?: false)
            "min-height" -> view.updateMinHeight(value?.toString() ?: "")
            "max-height" -> view.updateMaxHeight(value?.toString() ?: "")
            "cursor" -> toAttributeNumber(value)?.let { view.updateCursor(it) }
            "selection-start" -> toAttributeNumber(value)?.let { view.updateSelectionStart(it) }
            "selection-end" -> toAttributeNumber(value)?.let { view.updateSelectionEnd(it) }
            "adjust-position" -> view.updateAdjustPosition(value ?: false)
            "hold-keyboard" -> view.updateHoldKeyboard(value ?: false)
            "font-size" -> view.updateFontSize(value?.toString())
            "color" -> view.updateColor(value?.toString())
            "line-height" -> view.updateLineHeight(value?.toString())
            "letter-spacing" -> view.updateLetterSpacing(value?.toString())
            "font-weight" -> view.updateFontWeight(value?.toString())
            "font-style" -> view.updateFontStyle(value?.toString())
            "font-family" -> view.updateFontFamily(value?.toString())
            "text-align" -> view.updateTextAlign(value?.toString())
            "direction" -> view.updateDirection(value?.toString())
        }
    }

    /**
     * Numbers pass through unchanged; a string such as " 12 " gives the Int 12, "1.5" gives the
     * Double 1.5, and "abc" or any other type gives null, which setAttribute then drops.
     */
    private fun toAttributeNumber(value: Any?): Number? {
        return when (value) {
            is Number -> value
            is String -> value.trim().toIntOrNull() ?: value.trim().toDoubleOrNull()
            else -> null
        }
    }
}
