package io.dcloud.uniappxv

import android.graphics.Matrix

object TransformUtils {
    // Distance of the eye from the layer plane for rotateX/rotateY/translateZ, in px.
    private const val PERSPECTIVE = 576f

    /**
     * Concatenates [spec] around [origin] onto [matrix]. A point is skewed, scaled, rotated, turned
     * in 3D (projected from PERSPECTIVE) and translated, all relative to the origin.
     */
    fun applyTransform(matrix: Matrix, spec: TransformSpec, origin: FloatArray) {
        val ox = origin.getOrElse(0) { 0f }
        val oy = origin.getOrElse(1) { 0f }
        matrix.preTranslate(ox + spec.translateX, oy + spec.translateY)
        if (spec.rotateX != 0f || spec.rotateY != 0f || spec.translateZ != 0f) {
            val a = Math.toRadians(spec.rotateX.toDouble())
            val b = Math.toRadians(spec.rotateY.toDouble())
            val sa = Math.sin(a).toFloat()
            val ca = Math.cos(a).toFloat()
            val sb = Math.sin(b).toFloat()
            val cb = Math.cos(b).toFloat()
            // Rotation rotateX · rotateY with y down and z towards the eye; the plane point (x, y, 0)
            // lands at depth z = -ca·sb·x + sa·y + translateZ and is projected by 1 / (1 - z / d).
            val p = Matrix()
            p.setValues(floatArrayOf(
                cb, 0f, 0f,
                sa * sb, ca, 0f,
                ca * sb / PERSPECTIVE, -sa / PERSPECTIVE, 1f - spec.translateZ / PERSPECTIVE
            ))
            matrix.preConcat(p)
        }
        matrix.preRotate(spec.rotate)
        matrix.preScale(spec.scaleX, spec.scaleY)
        matrix.preSkew(tan(spec.skewX), tan(spec.skewY))
        matrix.preTranslate(-ox, -oy)
    }

    /** Maps the layer's own coordinates to its host view: its position, then its transform. */
    fun toMatrix(layer: BaseLayer): Matrix {
        val m = Matrix()
        val s = layer.getLayoutSize()
        if (s != null) m.setTranslate(s.x.toFloat(), s.y.toFloat())
        applyTransform(m, layer.getTransformSpec(), layer.getTransformOrigin())
        return m
    }

    private fun tan(degrees: Float): Float = Math.tan(Math.toRadians(degrees.toDouble())).toFloat()
}
