/*
 * When run, asks the input method manager to hide the soft keyboard for the edit text's window,
 * with no flags.
 */
package uts.sdk.modules.DCloudUniForm

import android.view.inputmethod.InputMethodManager

internal class HideKeyboardRunnable(
    private val imm: InputMethodManager,
    private val editText: UniAndroidTextareaEditText
) : Runnable {
    override fun run() {
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
