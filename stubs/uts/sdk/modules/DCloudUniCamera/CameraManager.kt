// Stand-in for the host's camera component (a camera device can't be had here): the manager that
// holds the open camera session.
package uts.sdk.modules.DCloudUniCamera

import java.lang.ref.WeakReference

object CameraManager {
  // The open session, held weakly; null (or cleared) while no camera is open.
  var cameraImpl: WeakReference<CameraImpl>? = null
}
