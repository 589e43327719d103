// Stand-in for the runtime host: the activity the host runs in.
package io.dcloud.uniappxv.runtime

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.generated.StaticUTSAutoRegister

class UniHostActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The host's pages fill the window: no action bar.
    setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar)
    super.onCreate(savedInstanceState)
    UTSAndroid.setUniActivity(this)
    StaticUTSAutoRegister.registerAll()
  }

  // Every registered key event callback sees the key; it is consumed if one set a true result.
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    var consumed = false
    for (callback in UTSAndroid.activityCallbacks) {
      if (callback is UniActivityKeyEventCallback) {
        val params = UniActivityParams()
        callback.onPreKeyDown(params, keyCode, event)
        if (params.returnResult == true) consumed = true
      }
    }
    return consumed || super.onKeyDown(keyCode, event)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    UTSAndroid.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onDestroy() {
    if (UTSAndroid.getUniActivity() === this) UTSAndroid.setUniActivity(null)
    super.onDestroy()
  }
}
