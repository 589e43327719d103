// Stand-in for the runtime host: its Android side (context, activity, permissions, dispatchers,
// activity callbacks).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

// Callbacks a module registers on the host activity (see UTSAndroid.onActivityCallback).
interface IUniActivityCallback

// Runs tasks on one thread: "main" posts to the main looper, "io" to a background thread.
class UTSTaskDispatcher internal constructor(private val run: (Runnable) -> Unit) {
  fun async(task: (Any?) -> Unit, param: Any? = null) {
    run(Runnable { task(param) })
  }
}

object UTSAndroid {
  private var appContext: Context? = null
  private var uniActivity: Activity? = null
  private val mainDispatcher = UTSTaskDispatcher { Handler(Looper.getMainLooper()).post(it) }
  private val ioExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "uts-io").apply { isDaemon = true } }
  private val ioDispatcher = UTSTaskDispatcher { ioExecutor.execute(it) }
  internal val activityCallbacks = CopyOnWriteArrayList<IUniActivityCallback>()

  private class PermissionRequest(
    val permissions: UTSArray<String>,
    val success: (Boolean, UTSArray<String>) -> Unit,
    val fail: (Boolean, UTSArray<String>) -> Unit
  )
  private val permissionRequests = HashMap<Int, PermissionRequest>()
  private var nextRequestCode = 0x5500

  fun getAppContext(): Context? = appContext

  fun getUniActivity(): Activity? = uniActivity

  // Host hook: the host activity hands itself over when created and null when destroyed.
  fun setUniActivity(activity: Activity?) {
    uniActivity = activity
    if (activity != null) appContext = activity.applicationContext
  }

  fun getDispatcher(name: String): UTSTaskDispatcher = when (name) {
    "main" -> mainDispatcher
    "io" -> ioDispatcher
    else -> throw UTSError("unknown dispatcher $name")
  }

  // Answers at once when all are granted; otherwise asks the system and answers when the host
  // activity forwards the result: success(allGranted, granted) if any is granted, else
  // fail(true, denied).
  fun requestSystemPermission(
    activity: Activity,
    permissions: UTSArray<String>,
    success: (Boolean, UTSArray<String>) -> Unit,
    fail: (Boolean, UTSArray<String>) -> Unit
  ) {
    if (permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
      success(true, _uA(*permissions.toTypedArray()))
      return
    }
    val code = nextRequestCode++
    permissionRequests[code] = PermissionRequest(permissions, success, fail)
    activity.requestPermissions(permissions.toTypedArray(), code)
  }

  // Host hook: called from the host activity's onRequestPermissionsResult.
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    val request = permissionRequests.remove(requestCode) ?: return
    val granted = UTSArray<String>()
    val denied = UTSArray<String>()
    for (p in request.permissions) {
      val i = permissions.indexOf(p)
      if (i >= 0 && i < grantResults.size && grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(p) else denied.add(p)
    }
    if (granted.size > 0) request.success(denied.size == 0, granted) else request.fail(true, denied)
  }

  fun onActivityCallback(callback: IUniActivityCallback) {
    activityCallbacks.add(callback)
  }

  fun offActivityCallback(callback: IUniActivityCallback) {
    activityCallbacks.remove(callback)
  }

  // Called by an instance as it is destroyed: the host drops its handle to it.
  fun destroyInstance(instance: Any) {
    UTSBridge.releaseInstance(instance)
  }
}
