/*
 * Drawing side of a layer: setters set its look, transform and backdrop blur, invalidate asks for
 * a redraw, and draw paints the layer onto the given canvas.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.Drawable

/**
 * How a layer draws: background, padding, alpha, transform and backdrop blur.
 */
interface LayerRenderer {
    fun draw(canvas: Canvas)
    fun invalidate()

    fun setBackground(drawable: Drawable?)
    fun setPadding(paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int)
    fun getAlpha(): Float
    fun setAlpha(value: Float)

    fun getTransform(): TransformSpec
    fun setTransform(spec: TransformSpec)
    fun getTransformSpec(): TransformSpec
    fun setTransformSpec(spec: TransformSpec)
    /**
     * TransformUtils.applyTransform reads entries 0 and 1 as origin x and y, and takes 0 for a
     * missing entry.
     */
    fun getTransformOrigin(): FloatArray
    fun setTransformOrigin(originArray: FloatArray)
    fun getSkewMatrix(): Matrix?
    fun setSkewMatrix(matrix: Matrix?)

    fun setBackdropBlurRadius(radius: Float)
    fun refreshBackdrop()
    fun clearBackdrop()
    fun releaseBackdropBlur()
}
