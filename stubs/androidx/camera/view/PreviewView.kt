// Stand-in for the host's camera device (CameraX's PreviewView): gives metering points in its own
// coordinates.
package androidx.camera.view

import androidx.camera.core.MeteringPointFactory

class PreviewView {
  val meteringPointFactory = MeteringPointFactory()
}
