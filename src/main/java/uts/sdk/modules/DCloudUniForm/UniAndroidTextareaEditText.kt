/*
 * EditText whose scroll-to-cursor can be paused: while cursorScrollDeferred is true,
 * bringPointIntoView does nothing and returns false, otherwise the default behaviour runs.
 */
package uts.sdk.modules.DCloudUniForm

import android.annotation.SuppressLint
import android.content.Context
import android.widget.EditText

@SuppressLint("AppCompatCustomView")
open class UniAndroidTextareaEditText(context: Context) : EditText(context) {
    var cursorScrollDeferred = false

    override fun bringPointIntoView(offset: Int): Boolean {
        if (cursorScrollDeferred) {
            return false
        }
        return super.bringPointIntoView(offset)
    }
}
