// Stand-in for the host's camera device (CameraX's Camera): keeps what it is told, so a later read
// shows it.
package androidx.camera.core

import android.util.Range
import android.util.Rational

class Camera {
  // Exposure compensation of -2..+2 EV in steps of 1/6 EV.
  val cameraInfo = CameraInfo(ExposureState(Range(-12, 12), Rational(1, 6)))
  val cameraControl = CameraControl(cameraInfo.exposureState)
}

class CameraInfo(val exposureState: ExposureState)

class ExposureState(val exposureCompensationRange: Range<Int>, val exposureCompensationStep: Rational) {
  var exposureCompensationIndex: Int = 0
    internal set
}

class CameraControl(private val exposureState: ExposureState) {
  // The last focus/metering request.
  var focusMeteringAction: FocusMeteringAction? = null
    private set

  fun startFocusAndMetering(action: FocusMeteringAction) {
    focusMeteringAction = action
  }

  // The index counts steps of exposureCompensationStep; it is clamped to the range.
  fun setExposureCompensationIndex(index: Int) {
    exposureState.exposureCompensationIndex = exposureState.exposureCompensationRange.clamp(index)
  }
}
