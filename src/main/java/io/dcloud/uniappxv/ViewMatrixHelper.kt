package io.dcloud.uniappxv

import android.graphics.Matrix
import android.view.View

object ViewMatrixHelper {
    /**
     * Sets [out] to map a point of [from]'s content (so [from]'s own scroll applies first) to
     * [to]'s coordinates, through their common root. False when they share no root or [to]'s
     * mapping cannot be inverted.
     */
    fun getMatrixBetween(from: View, to: View, out: Matrix): Boolean {
        val fromToRoot = Matrix()
        fromToRoot.setTranslate(-from.scrollX.toFloat(), -from.scrollY.toFloat())
        val toToRoot = Matrix()
        if (toRoot(from, fromToRoot) !== toRoot(to, toToRoot)) return false
        val rootToTo = Matrix()
        if (!toToRoot.invert(rootToTo)) return false
        out.setConcat(rootToTo, fromToRoot)
        return true
    }

    // Builds the view-to-root mapping in m and returns the root.
    private fun toRoot(view: View, m: Matrix): View {
        var v = view
        while (true) {
            // A child point goes through the child's own matrix, then its offset in the parent.
            if (!v.matrix.isIdentity) m.postConcat(v.matrix)
            m.postTranslate(v.left.toFloat(), v.top.toFloat())
            val parent = v.parent as? View ?: return v
            m.postTranslate(-parent.scrollX.toFloat(), -parent.scrollY.toFloat())
            v = parent
        }
    }
}
