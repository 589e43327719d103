package io.dcloud.uniappxv.utils

import android.content.res.Resources

// Converts between native px and dip by the display density.
object ValueHelper {
    private fun density(): Float = Resources.getSystem().displayMetrics.density

    fun value2dip(px: Number): Float = px.toFloat() / density()

    fun value2px(dip: Number): Float = dip.toFloat() * density()
}
