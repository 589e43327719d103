package uts.sdk.modules.DCloudUniForm

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import io.dcloud.uniappxv.runtime.UniNativeViewElement

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Plain text with the IME's suggestions turned off.
 */
internal const val TEXT_INPUT_TYPE_NO_SUGGESTIONS = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

/**
 * The IME action each confirm-type asks for.
 */
internal val CONFIRM_TYPES: Map<String, Int> = mapOf(
    "send" to EditorInfo.IME_ACTION_SEND,
    "search" to EditorInfo.IME_ACTION_SEARCH,
    "next" to EditorInfo.IME_ACTION_NEXT,
    "go" to EditorInfo.IME_ACTION_GO,
    "done" to EditorInfo.IME_ACTION_DONE
)

/**
 * A bar 2 dip wide in the given colour; the editor stretches it to the line height.
 */
internal fun createAndroidCursorDrawable(editText: EditText, color: Int): GradientDrawable {
    val drawable = GradientDrawable()
    drawable.shape = GradientDrawable.RECTANGLE
    drawable.setColor(color)
    drawable.setSize(max(1, (2 * editText.resources.displayMetrics.density).roundToInt()), 0)
    return drawable
}

/**
 * Recolours the drawable and makes it the editor's cursor. Before API 29 the cursor drawable cannot
 * be set, and the system cursor stays.
 */
internal fun applyAndroidCursorDrawable(editText: EditText, drawable: GradientDrawable, color: Int) {
    drawable.setColor(color)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        editText.setTextCursorDrawable(drawable)
    }
}

/**
 * Whether the editor is the focused view of the element's activity; without an activity, whether
 * it has focus at all.
 */
internal fun isAndroidCurrentFocusView(element: UniNativeViewElement, editText: EditText): Boolean {
    val activity = element.androidActivity ?: return editText.isFocused
    return activity.currentFocus === editText
}

/**
 * Takes focus off the editor by giving it to a focus sink: a focusable view of no size in the
 * editor's root view, made on first use and reused after. Returns the sink. An editor outside any
 * view tree has its focus cleared instead.
 */
internal fun blurAndroidEditor(editText: EditText, focusSink: View?): View? {
    var sink = focusSink
    if (sink == null || sink.parent == null) {
        val root = editText.rootView as? ViewGroup
        if (root == null) {
            editText.clearFocus()
            return focusSink
        }
        sink = View(editText.context)
        sink.isFocusable = true
        sink.isFocusableInTouchMode = true
        root.addView(sink, ViewGroup.LayoutParams(0, 0))
    }
    if (!sink.requestFocus()) {
        editText.clearFocus()
    }
    return sink
}

internal fun removeAndroidEditorFocusSink(focusSink: View?) {
    val sink = focusSink ?: return
    (sink.parent as? ViewGroup)?.removeView(sink)
}

/**
 * Booleans as they are; numbers true unless 0 or NaN; strings true unless "false" or "0", so a
 * present attribute ("") is true; anything else false.
 */
internal fun toBoolean(value: Any?): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0 && !value.toDouble().isNaN()
        is String -> value != "false" && value != "0"
        else -> false
    }
}

/**
 * CSS colours: #rgb, #rrggbb, #rrggbbaa (alpha last, as in CSS), rgb(r, g, b), rgba(r, g, b, a)
 * with a from 0 to 1, and the names Android knows. Null when the value is none of these.
 */
internal fun parseAndroidColorValue(value: String): Int? {
    val text = value.trim().lowercase()
    if (text.isEmpty()) {
        return null
    }
    if (text.startsWith("#")) {
        val hex = text.substring(1)
        if (hex.any { Character.digit(it, 16) < 0 }) {
            return null
        }
        val full = when (hex.length) {
            3 -> hex.map { "$it$it" }.joinToString("")
            6, 8 -> hex
            else -> return null
        }
        val alpha = if (full.length == 8) full.substring(6).toInt(16) else 255
        return (alpha shl 24) or full.substring(0, 6).toInt(16)
    }
    val function = Regex("^rgba?\\((.*)\\)$").find(text)
    if (function != null) {
        val parts = function.groupValues[1].split(",").map { it.trim() }
        if (parts.size != (if (text.startsWith("rgba")) 4 else 3)) {
            return null
        }
        val channels = parts.take(3).map { part -> part.toIntOrNull()?.takeIf { it in 0..255 } ?: return null }
        val alpha = if (parts.size == 4) parts[3].toDoubleOrNull()?.takeIf { it in 0.0..1.0 } ?: return null else 1.0
        return Color.argb((alpha * 255).roundToInt(), channels[0], channels[1], channels[2])
    }
    return try {
        Color.parseColor(text)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * "120px" or "120" gives 120 (logical px); anything else null.
 */
internal fun parsePixelStyleValue(value: String): Number? {
    val text = value.trim()
    val number = text.removeSuffix("px").trim().toDoubleOrNull() ?: return null
    return if (number.isNaN() || number.isInfinite()) null else number
}

/**
 * The family (the default one when empty) in bold for "bold", "bolder" or a weight of 600 and up,
 * and italic for "italic" or "oblique".
 */
internal fun resolveAndroidTypeface(fontFamily: String?, fontWeight: String?, fontStyle: String?): Typeface {
    val family = if (fontFamily.isNullOrEmpty()) Typeface.DEFAULT else Typeface.create(fontFamily, Typeface.NORMAL)
    val bold = fontWeight == "bold" || fontWeight == "bolder" || (fontWeight?.toIntOrNull() ?: 0) >= 600
    val italic = fontStyle == "italic" || fontStyle == "oblique"
    val style = (if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0)
    return Typeface.create(family, style)
}
