package io.dcloud.uniappxv

/**
 * A drawable that can tell the outline points of what it draws.
 */
interface BoundsDrawable {
    fun getBoundsPoints(outPoints: FloatArray): Boolean
}
