/*
 * Forwards each run to whatever heightAdjustRunnable the view holds at that moment, doing nothing
 * when it is null.
 */
package uts.sdk.modules.DCloudUniForm

internal class HeightAdjustRunner(private val view: NativeTextareaView) : Runnable {
    override fun run() {
        view.heightAdjustRunnable?.run()
    }
}
