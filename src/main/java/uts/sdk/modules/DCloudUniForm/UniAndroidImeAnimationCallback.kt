/*
 * Turns one IME inset animation at a time into begin, progress and end callbacks. onPrepare
 * ignores animations without the IME type, remembers the animation and whether the keyboard was
 * already shown (meaning it is now hiding), then calls onBegin. onProgress reports that
 * animation's interpolated fraction, inverted while hiding, and onEnd reports a final 0 or 1
 * followed by the direction.
 */
package uts.sdk.modules.DCloudUniForm

import android.os.Build
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import androidx.annotation.RequiresApi
import io.dcloud.uts.minus

@RequiresApi(Build.VERSION_CODES.R)
open class UniAndroidImeAnimationCallback(
    private val onBegin: () -> Unit,
    private val onProgressHandler: (Number) -> Unit,
    private val onEndHandler: (Boolean) -> Unit,
    private val isKeyboardShown: () -> Boolean,
) : WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
    private var active = false
    private var hiding = false
    private var currentAnimation: WindowInsetsAnimation? = null

    override fun onPrepare(animation: WindowInsetsAnimation) {
        if ((animation.getTypeMask() and WindowInsets.Type.ime()) == 0) {
            return
        }
        // A keyboard reported as shown at prepare time means this animation is hiding it.
        hiding = isKeyboardShown()
        currentAnimation = animation
        active = true
        onBegin()
    }

    override fun onProgress(
        insets: WindowInsets,
        runningAnimations: List<WindowInsetsAnimation>,
    ): WindowInsets {
        if (!active) {
            return insets
        }
        var progress: Number = 1.0
        var found = false
        // The return leaves only the anonymous function for this element, so forEach keeps
        // iterating after a match.
        runningAnimations.forEach(fun(animation: WindowInsetsAnimation) {
            if (animation === currentAnimation) {
                progress = animation.getInterpolatedFraction()
                found = true
                return
            }
        })
        // Progress from other inset animations alone is not reported.
        if (!found) {
            return insets
        }
        // While hiding, a fraction of 0.25 is reported as 0.75, so the value moves from 1 toward
        // 0.
        onProgressHandler(if (hiding) 1 - progress else progress)
        return insets
    }

    override fun onEnd(animation: WindowInsetsAnimation) {
        if (animation !== currentAnimation) {
            return
        }
        // Captured before the reset so the final value and end callback use this animation's
        // direction.
        val willHide = hiding
        active = false
        currentAnimation = null
        if (willHide) {
            onProgressHandler(0)
        } else {
            onProgressHandler(1)
        }
        onEndHandler(willHide)
    }
}
