// Stand-in for the host's camera device (CameraX's Preview use case): keeps the target rotation.
package androidx.camera.core

class Preview {
  var targetRotation: Int = 0
}
