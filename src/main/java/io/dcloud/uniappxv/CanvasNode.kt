package io.dcloud.uniappxv

import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.Rect

/**
 * A recorded drawing placed at its bounds. It records into a Picture, so it plays back on a
 * software canvas as well as a hardware one.
 */
class CanvasNode(name: String) {
    private val bounds = Rect()
    private var picture: Picture? = null

    fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        bounds.set(left, top, right, bottom)
    }

    // The layer applies its transform around its origin itself, so a node keeps no pivot.
    fun setPivot(x: Float, y: Float) {}

    /** Records [block] with a canvas whose origin is the node's top-left corner. */
    fun draw(block: Canvas.() -> Unit) {
        val p = Picture()
        val c = p.beginRecording(bounds.width().coerceAtLeast(1), bounds.height().coerceAtLeast(1))
        try {
            c.block()
        } finally {
            p.endRecording()
        }
        picture = p
    }

    /** Draws the recording clipped to the bounds; [record] runs first when nothing is recorded. */
    fun draw(canvas: Canvas?, record: () -> Unit) {
        if (picture == null) record()
        val p = picture ?: return
        if (canvas == null || bounds.isEmpty) return
        val count = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.clipRect(0, 0, bounds.width(), bounds.height())
        canvas.drawPicture(p)
        canvas.restoreToCount(count)
    }

    fun clear() {
        picture = null
    }
}
