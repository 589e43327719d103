// Stand-in for the host's camera component (a camera device can't be had here): one open camera
// session with its camera, preview view and preview use case.
package uts.sdk.modules.DCloudUniCamera

import androidx.camera.core.Camera
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView

class CameraImpl {
  val camera: Camera? = Camera()
  val previewView: PreviewView? = PreviewView()
  val preview: Preview? = Preview()
}
