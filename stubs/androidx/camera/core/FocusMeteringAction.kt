// Stand-in for the host's camera device (CameraX's metering points and focus action).
package androidx.camera.core

// A point in the preview's coordinates.
class MeteringPoint(val x: Float, val y: Float)

class MeteringPointFactory {
  fun createPoint(x: Float, y: Float): MeteringPoint = MeteringPoint(x, y)
}

class FocusMeteringAction(val point: MeteringPoint) {
  class Builder(private val point: MeteringPoint) {
    fun build(): FocusMeteringAction = FocusMeteringAction(point)
  }
}
