package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Backdrop blur of a layer: what the capture target draws behind the layer is captured into a
 * bitmap, blurred with [radius] and drawn inside the owner's inset bounds.
 */
class BackdropBlur(val owner: LayerHost) {
    var radius = 0f
    var released = false
    var captureTarget: View? = null

    private var boundTarget: View? = null
    private val localBounds = RectF()
    private var hasBounds = false
    private var blurred: Bitmap? = null
    // Maps the blurred bitmap's pixels to layer coordinates.
    private val bitmapToLayer = Matrix()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var capturePosted = false
    private val captureTask = Runnable {
        capturePosted = false
        capture()
    }
    private val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> refresh() }

    /** Listens to the capture target's layout, so the backdrop follows it. */
    fun bindTarget() {
        val t = captureTarget
        if (t === boundTarget) return
        unbindTarget()
        t?.addOnLayoutChangeListener(layoutListener)
        boundTarget = t
    }

    fun unbindTarget() {
        boundTarget?.removeOnLayoutChangeListener(layoutListener)
        boundTarget = null
    }

    /** Reads the owner's inset bounds again and captures anew while attached. */
    fun updateBounds() {
        hasBounds = owner.getLocalBounds(localBounds)
        if (owner.isAttached()) refresh()
    }

    /**
     * Takes the owner's current capture target (the window's once attached), then posts one
     * capture; further calls before it runs are absorbed.
     */
    fun refresh() {
        if (released || radius <= 0f || capturePosted) return
        captureTarget = owner.getBackdropCaptureTarget()
        bindTarget()
        capturePosted = owner.post(captureTask)
    }

    fun release() {
        owner.removeCallback(captureTask)
        capturePosted = false
        unbindTarget()
        captureTarget = null
        blurred?.recycle()
        blurred = null
    }

    fun drawBlur(canvas: Canvas) {
        val b = blurred ?: return
        if (!hasBounds || b.isRecycled) return
        val count = canvas.save()
        canvas.clipRect(localBounds)
        canvas.concat(bitmapToLayer)
        canvas.drawBitmap(b, 0f, 0f, paint)
        canvas.restoreToCount(count)
    }

    private fun capture() {
        val target = captureTarget
        val toTarget = Matrix()
        hasBounds = owner.getLocalBounds(localBounds)
        if (released || radius <= 0f || target == null || !hasBounds || !owner.getWindowMatrix(toTarget)) return
        // The area behind the layer in target coordinates, grown by the radius so the edges blur
        // with what lies around them, and kept inside the target.
        val area = RectF()
        toTarget.mapRect(area, localBounds)
        area.inset(-radius, -radius)
        if (!area.intersect(0f, 0f, target.width.toFloat(), target.height.toFloat())) return
        val left = Math.floor(area.left.toDouble()).toInt()
        val top = Math.floor(area.top.toDouble()).toInt()
        val w = Math.ceil(area.right.toDouble()).toInt() - left
        val h = Math.ceil(area.bottom.toDouble()).toInt() - top
        if (w <= 0 || h <= 0) return
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = BackdropCanvas(bitmap)
        c.translate(-left.toFloat(), -top.toFloat())
        target.draw(c)
        boxBlur(bitmap, radius)
        val toLayer = Matrix()
        if (!toTarget.invert(toLayer)) return
        toLayer.preTranslate(left.toFloat(), top.toFloat())
        bitmapToLayer.set(toLayer)
        blurred?.recycle()
        blurred = bitmap
        owner.invalidateView()
    }

    companion object {
        /**
         * Three box blurs in each direction, close to a Gaussian whose standard deviation is
         * [radius] (as a CSS blur radius): three boxes of half-width r add up to a variance of
         * r * (r + 1), so r is the nearest whole solution of r * (r + 1) = radius². Edge pixels
         * repeat outwards.
         */
        private fun boxBlur(bitmap: Bitmap, radius: Float) {
            val r = Math.round((Math.sqrt(4.0 * radius * radius + 1) - 1) / 2).toInt()
            if (r < 1) return
            val w = bitmap.width
            val h = bitmap.height
            var src = IntArray(w * h)
            var dst = IntArray(w * h)
            bitmap.getPixels(src, 0, w, 0, 0, w, h)
            repeat(3) {
                boxPass(src, dst, w, h, r, 1, w)
                boxPass(dst, src, h, w, r, w, 1)
            }
            bitmap.setPixels(src, 0, w, 0, 0, w, h)
        }

        // Blurs each of `lines` lines of `len` pixels; pixel i of a line is at line * lineStep + i * step.
        private fun boxPass(src: IntArray, dst: IntArray, len: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
            val div = 2 * r + 1
            for (line in 0 until lines) {
                val base = line * lineStep
                var a = 0; var red = 0; var g = 0; var b = 0
                for (k in -r..r) {
                    val p = src[base + k.coerceIn(0, len - 1) * step]
                    a += p ushr 24; red += (p shr 16) and 0xff; g += (p shr 8) and 0xff; b += p and 0xff
                }
                for (i in 0 until len) {
                    dst[base + i * step] = ((a / div) shl 24) or ((red / div) shl 16) or ((g / div) shl 8) or (b / div)
                    val out = src[base + (i - r).coerceIn(0, len - 1) * step]
                    val inp = src[base + (i + r + 1).coerceIn(0, len - 1) * step]
                    a += (inp ushr 24) - (out ushr 24)
                    red += ((inp shr 16) and 0xff) - ((out shr 16) and 0xff)
                    g += ((inp shr 8) and 0xff) - ((out shr 8) and 0xff)
                    b += (inp and 0xff) - (out and 0xff)
                }
            }
        }
    }
}
