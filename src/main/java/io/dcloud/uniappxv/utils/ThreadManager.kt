package io.dcloud.uniappxv.utils

import android.os.Handler
import android.os.Looper

object ThreadManager {
    // Always posts, even from the main thread, so work asked for within one pass runs after it.
    fun runOnUI(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post { action() }
    }
}
