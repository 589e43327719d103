package uts.sdk.modules.DCloudUniForm

import java.lang.ref.WeakReference

/**
 * An element that holds a textarea. The NativeTextareaView under it registers itself here, weakly,
 * and clears the link when it is destroyed.
 */
interface UniTextareaElement {
    fun setTextareaView(view: WeakReference<NativeTextareaView>?)

    fun getTextareaView(): WeakReference<NativeTextareaView>?
}
