package uts.sdk.modules.DCloudUniForm

/**
 * What UniAndroidKeyboardManager calls on the views it serves. Heights are logical px.
 */
interface UniAndroidKeyboardClient {
    /**
     * The logical height of the window the keyboard height is converted into.
     */
    fun getKeyboardLogicalWindowHeight(): Number

    fun onKeyboardAnimationBegin()

    /**
     * The visible fraction of the keyboard, 0 hidden to 1 shown.
     */
    fun onKeyboardAnimationProgress(progress: Number)

    fun onKeyboardAnimationEnd(hidden: Boolean)

    fun onKeyboardHeightChangedFromManager(height: Number, duration: Number)
}
