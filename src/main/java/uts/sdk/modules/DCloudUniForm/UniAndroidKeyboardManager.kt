/*
 * Watches one root view for soft-keyboard changes and routes them to text clients. Each layout
 * pass measures the keyboard and posts a show or hide runnable that sends height changes, and on
 * Android R and later an inset animation callback also forwards begin, progress and end. acquire
 * hands out one shared instance per root view and replaces it when a different root view arrives;
 * the instance tears itself down when its last client unregisters. A client that blurs while the
 * keyboard is up is kept as pendingBlurClient so it still receives the final zero height.
 */
package uts.sdk.modules.DCloudUniForm

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsetsAnimation
import io.dcloud.uts.UTSArray
import io.dcloud.uts.numberEquals

open class UniAndroidKeyboardManager private constructor(private val rootView: View) {
    /**
     * Registered clients, without duplicates by identity; the first one supplies the logical
     * window height.
     */
    private val clients: UTSArray<UniAndroidKeyboardClient> = UTSArray()
    private var activeClient: UniAndroidKeyboardClient? = null
    /**
     * A client that blurred while the height was positive; it gets only the next zero-height
     * dispatch.
     */
    private var pendingBlurClient: UniAndroidKeyboardClient? = null
    /**
     * The client captured at animation begin; only it receives progress and end for that
     * animation.
     */
    private var animationClient: UniAndroidKeyboardClient? = null
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var insetsAnimationCallback: WindowInsetsAnimation.Callback? = null
    private var keyboardShowRunnable: Runnable? = null
    private var keyboardHideRunnable: Runnable? = null
    /**
     * Set only by the show and hide runnables, never directly by the layout listener.
     */
    var keyboardHeight: Number = 0
        private set
    /**
     * Starts at -1 and is reset there on destroy, so a first measured height of 0 still counts as
     * a change.
     */
    private var lastRawKeyboardHeight: Number = -1
    /**
     * Last height actually sent, used to suppress repeat dispatches of the same height.
     */
    private var lastDispatchedKeyboardHeight: Number = 0
    /**
     * Page height computed in the layout listener and applied later by the show runnable.
     */
    private var pendingKeyboardHeight: Number = 0
    private var destroyed = false

    init {
        observeKeyboardLayout()
        observeImeAnimation()
    }

    /**
     * Returns false after destroy, so a torn-down or replaced manager can be detected.
     */
    fun isObservingRootView(rootView: View): Boolean {
        return !destroyed && this.rootView === rootView
    }

    /**
     * Clearing pendingBlurClient means the previously blurred client no longer receives a final
     * hide once another client gains focus.
     */
    fun setFocusedClient(client: UniAndroidKeyboardClient) {
        registerClient(client)
        activeClient = client
        pendingBlurClient = null
    }

    /**
     * Only the active client's blur changes the routing: with the keyboard up it is parked until
     * the hide dispatch, otherwise nothing more is owed to it. A parked client that blurs again is
     * dropped only once the height is 0.
     */
    fun notifyBlur(client: UniAndroidKeyboardClient) {
        if (activeClient === client) {
            activeClient = null
            if (keyboardHeight.toDouble() > 0) {
                pendingBlurClient = client
            } else {
                pendingBlurClient = null
            }
        } else if (pendingBlurClient === client && keyboardHeight.toDouble() <= 0) {
            pendingBlurClient = null
        }
    }

    fun unregisterClient(client: UniAndroidKeyboardClient) {
        // A removed client must not receive the end of an animation it began.
        if (animationClient === client) {
            animationClient = null
        }
        // Walks backwards so splice does not shift indexes still to be checked.
        for (index in clients.length.toInt() - 1 downTo 0) {
            if (clients[index] === client) {
                clients.splice(index, 1)
            }
        }
        if (activeClient === client) {
            activeClient = null
        }
        if (pendingBlurClient === client) {
            pendingBlurClient = null
        }
        // The last client leaving triggers destroy, which also clears the shared reference.
        if (numberEquals(clients.length, 0)) {
            destroy()
        }
    }

    private fun registerClient(client: UniAndroidKeyboardClient) {
        for (index in 0 until clients.length.toInt()) {
            if (clients[index] === client) {
                return
            }
        }
        clients.push(client)
    }

    private fun observeKeyboardLayout() {
        // Publishes the pending height but sends it only when positive and different from the last
        // sent value, e.g. 300 followed by 300 is sent once.
        keyboardShowRunnable = Runnable {
            keyboardHeight = pendingKeyboardHeight
            if (keyboardHeight.toDouble() <= 0) {
                return@Runnable
            }
            if (numberEquals(lastDispatchedKeyboardHeight, keyboardHeight)) {
                return@Runnable
            }
            lastDispatchedKeyboardHeight = keyboardHeight
            dispatchKeyboardHeightChanged(keyboardHeight, 0)
        }
        // Zeroes both heights and sends 0 only if a positive height was sent before.
        keyboardHideRunnable = Runnable {
            pendingKeyboardHeight = 0
            keyboardHeight = 0
            if (lastDispatchedKeyboardHeight.toDouble() <= 0) {
                return@Runnable
            }
            lastDispatchedKeyboardHeight = 0
            dispatchKeyboardHeightChanged(0, 0)
        }
        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val rootViewHeight = rootView.getHeight()
            val rawKeyboardHeight = resolveAndroidRawKeyboardHeight(rootView, rect)
            // Layout passes that leave the raw height unchanged are skipped entirely.
            if (numberEquals(rawKeyboardHeight, lastRawKeyboardHeight)) {
                return@OnGlobalLayoutListener
            }
            lastRawKeyboardHeight = rawKeyboardHeight
            pendingKeyboardHeight = resolveAndroidKeyboardHeightInPage(rawKeyboardHeight, rootViewHeight, resolveLogicalWindowHeight())
            // A raw height above a fifth of the root height counts as shown: with a 2000 px root,
            // 401 shows and 400 hides.
            if (rootViewHeight > 0 && rawKeyboardHeight.toDouble() > rootViewHeight / 5) {
                // Cancelling the opposite runnable and reposting this one means a burst of layout
                // passes applies only the latest state, once, after the current pass.
                keyboardHideRunnable?.let { runnable ->
                    rootView.removeCallbacks(runnable)
                }
                keyboardShowRunnable?.let { runnable ->
                    rootView.removeCallbacks(runnable)
                    rootView.post(runnable)
                }
                return@OnGlobalLayoutListener
            }
            keyboardShowRunnable?.let { runnable ->
                rootView.removeCallbacks(runnable)
            }
            keyboardHideRunnable?.let { runnable ->
                rootView.removeCallbacks(runnable)
                rootView.post(runnable)
            }
        }
        // The listener is stored so destroy can remove the same instance.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener!!)
    }

    private fun observeImeAnimation() {
        // The inset animation API needs Android R, so older versions get height changes only from
        // layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        // isKeyboardShown reads keyboardHeight, which the show and hide runnables maintain, to
        // tell the callback which direction the animation runs.
        insetsAnimationCallback = UniAndroidImeAnimationCallback(
            onBegin = {
                dispatchKeyboardAnimationBegin()
            },
            onProgressHandler = { value ->
                dispatchKeyboardAnimationProgress(value)
            },
            onEndHandler = { hiding ->
                dispatchKeyboardAnimationEnd(hiding)
            },
            isKeyboardShown = {
                keyboardHeight.toDouble() > 0
            }
        )
        rootView.setWindowInsetsAnimationCallback(insetsAnimationCallback)
    }

    private fun dispatchKeyboardAnimationBegin() {
        // Prefers the focused client and otherwise uses the blurred one, so a hide after blur
        // still animates for it.
        val client = if (activeClient != null) {
            activeClient
        } else {
            pendingBlurClient
        }
        animationClient = client
        client?.onKeyboardAnimationBegin()
    }

    private fun dispatchKeyboardAnimationProgress(progress: Number) {
        animationClient?.onKeyboardAnimationProgress(progress)
    }

    private fun dispatchKeyboardAnimationEnd(hiding: Boolean) {
        // Only the client captured on animation begin should consume the matching end callback.
        val client = animationClient
        animationClient = null
        client?.onKeyboardAnimationEnd(hiding)
    }

    /**
     * The active client gets every height; without one, only a zero height goes to the pending
     * blur client, which is cleared first so it is notified once.
     */
    private fun dispatchKeyboardHeightChanged(height: Number, duration: Number) {
        val client = activeClient
        if (client != null) {
            client.onKeyboardHeightChangedFromManager(height, duration)
            return
        }
        if (height.toDouble() > 0) {
            return
        }
        val blurClient = pendingBlurClient
        if (blurClient != null) {
            pendingBlurClient = null
            blurClient.onKeyboardHeightChangedFromManager(0, duration)
        }
    }

    /**
     * Uses the first registered client, or 0 when none is registered.
     */
    private fun resolveLogicalWindowHeight(): Number {
        if (numberEquals(clients.length, 0)) {
            return 0
        }
        return clients[0].getKeyboardLogicalWindowHeight()
    }

    /**
     * Detaches the callback and listener, cancels any posted runnables and restores every field to
     * its initial value, so this instance sends nothing more; the shared reference is cleared only
     * if it still points here.
     */
    private fun destroy() {
        destroyed = true
        if (insetsAnimationCallback != null) {
            rootView.setWindowInsetsAnimationCallback(null)
            insetsAnimationCallback = null
        }
        globalLayoutListener?.let { listener ->
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(listener)
        }
        keyboardShowRunnable?.let { runnable ->
            rootView.removeCallbacks(runnable)
        }
        keyboardHideRunnable?.let { runnable ->
            rootView.removeCallbacks(runnable)
        }
        clients.length = 0
        activeClient = null
        pendingBlurClient = null
        animationClient = null
        keyboardHeight = 0
        lastRawKeyboardHeight = -1
        lastDispatchedKeyboardHeight = 0
        pendingKeyboardHeight = 0
        globalLayoutListener = null
        keyboardShowRunnable = null
        keyboardHideRunnable = null
        if (sharedManager === this) {
            sharedManager = null
        }
    }

    companion object {
        // One manager is shared by all clients on the same root view.
        private var sharedManager: UniAndroidKeyboardManager? = null

        /**
         * Reuses the shared manager only for the identical root view; a different root view
         * destroys the old manager first, so its clients stop receiving events. In both cases the
         * client is registered.
         */
        fun acquire(rootView: View, client: UniAndroidKeyboardClient): UniAndroidKeyboardManager {
            val existingManager = sharedManager
            if (existingManager != null && existingManager.rootView === rootView) {
                existingManager.registerClient(client)
                return existingManager
            }
            if (existingManager != null) {
                existingManager.destroy()
            }
            val manager = UniAndroidKeyboardManager(rootView)
            sharedManager = manager
            manager.registerClient(client)
            return manager
        }
    }
}
