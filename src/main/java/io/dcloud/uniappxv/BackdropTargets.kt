package io.dcloud.uniappxv

import android.view.View

object BackdropTargets {
    /** The view whose drawing lies behind [view]'s layers: the root of its view tree. */
    fun findCaptureTarget(view: View): View? {
        var v = view
        while (true) {
            v = v.parent as? View ?: return v
        }
    }
}
