// Stand-in for the runtime host: a key event callback registered on the host activity.
package io.dcloud.uniappxv.runtime

import android.view.KeyEvent
import io.dcloud.uts.IUniActivityCallback

abstract class UniActivityKeyEventCallback : IUniActivityCallback {
  // Called before the activity handles a key press; setting a return result consumes the key.
  open fun onPreKeyDown(params: UniActivityParams, keyCode: Int, event: KeyEvent?) {
  }
}
