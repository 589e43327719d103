package io.dcloud.uniappxv

/** A layer transform; angles in degrees. The defaults are the identity. */
class TransformSpec(
    var translateX: Float = 0f,
    var translateY: Float = 0f,
    var translateZ: Float = 0f,
    var scaleX: Float = 1f,
    var scaleY: Float = 1f,
    var rotate: Float = 0f,
    var rotateX: Float = 0f,
    var rotateY: Float = 0f,
    var skewX: Float = 0f,
    var skewY: Float = 0f
)

/** What a layer must update before its next draw. */
enum class DirtyType(val bit: Int) {
    POSITION(1),
    BACKGROUND(2),
    CONTENT(4),
    ALL_NODES(8)
}

/** Position in the host view (which draws the layer translated by x, y) and size, in px. */
data class LayoutSize(val x: Int, val y: Int, val width: Int, val height: Int)
