package io.dcloud.uts.generated

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import io.dcloud.uniappxv.runtime.UniHostActivity
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.DCloudUniCamera.CameraImpl
import uts.sdk.modules.DCloudUniCamera.CameraManager
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.time.Duration

/**
 * The start: the host's part around the app. Creates the host activity (whose onCreate calls
 * StaticUTSAutoRegister.registerAll), then runs the steps of -Dsteps, separated by ';':
 *   MODULE ID [ARGS]   a bridge call; ARGS is a JSON array whose items may also be the bare words
 *                      cb (a callback, waited for), listener (a callback, not waited for), ctx (the
 *                      app context), $N (what step N returned; an instance handle gives the
 *                      instance) or intent(ACTION, DATA)
 *   grant | deny       the user grants or denies the location permission, now and when asked
 *   camera open|close|state   the host's camera session opened, closed or shown
 *   key CODE           a key pressed on the host activity
 *   gallery            what the media store holds (Robolectric's media provider): path, size, md5
 *   file DIR/PATH SIZE a file of SIZE bytes made in the app's DIR (cache, files, extcache, extfiles)
 *   ls                 the files in those four dirs, with sizes
 *   shown              what the user sees: notifications (title, text, progress), activities started
 *   keep TO            the app's cache dir (composed photos) copied to TO
 * -Dwait=MS is how long a callback is waited for (default 30000).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val waitMs = (System.getProperty("wait") ?: "30000").toLong()
    val results = HashMap<Int, Any?>()
    var grantAnswer: Boolean? = null
    var answered: Any? = null
    var session: CameraImpl? = null
    val activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
    val app = activity.application
    val perms = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
    // The user's answer to a permission request, once one is shown.
    val answer = {
      val req = shadowOf(activity).lastRequestedPermission
      if (req != null && req !== answered && grantAnswer != null) {
        answered = req
        val r = if (grantAnswer == true) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { r })
      }
    }
    // Lets the main looper run (and the clock go on) until done() or the wait is over.
    val runUntil = { done: () -> Boolean ->
      val end = System.currentTimeMillis() + waitMs
      while (!done() && System.currentTimeMillis() < end) {
        answer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
      }
    }
    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val dirs = linkedMapOf("cache" to app.cacheDir, "files" to app.filesDir, "extcache" to app.externalCacheDir, "extfiles" to app.getExternalFilesDir(null))
    val steps = split(System.getProperty("steps") ?: "", ';').map { it.trim() }.filter { it.isNotEmpty() }
    for ((i, step) in steps.withIndex()) {
      val n = i + 1
      val words = step.split(Regex("\\s+"), limit = 3)
      println("[$n] $step")
      when (words[0]) {
        "grant", "deny" -> {
          grantAnswer = words[0] == "grant"
          if (grantAnswer == true) shadowOf(app).grantPermissions(*perms) else shadowOf(app).denyPermissions(*perms)
          answer()
        }
        "camera" -> when (words.getOrNull(1)) {
          "open" -> { session = CameraImpl(); CameraManager.cameraImpl = WeakReference(session) }
          "close" -> { session = null; CameraManager.cameraImpl = null }
          else -> println("[$n] camera: " + (session?.let { s ->
            val point = s.camera!!.cameraControl.focusMeteringAction?.point
            "focus=${point?.let { "${it.x},${it.y}" }} exposureIndex=${s.camera!!.cameraInfo.exposureState.exposureCompensationIndex} targetRotation=${s.preview!!.targetRotation}"
          } ?: "none open"))
        }
        "key" -> {
          val consumed = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, words[1].toInt()))
          println("[$n] key ${words[1]} consumed=$consumed")
        }
        "gallery" -> app.contentResolver.query(images, null, null, null, null)!!.use { c ->
          while (c.moveToNext()) {
            val col = { name: String -> c.getString(c.getColumnIndexOrThrow(name)) }
            val bytes = app.contentResolver.openInputStream(ContentUris.withAppendedId(images, c.getLong(c.getColumnIndexOrThrow("_id"))))!!.use { it.readBytes() }
            val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            println("[$n] gallery: ${col("relative_path")}/${col("_display_name")}, ${bytes.size} bytes, md5 $md5")
          }
        }
        "file" -> File(dirs[words[1].substringBefore('/')], words[1].substringAfter('/')).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(words[2].toInt())) }
        "ls" -> for ((name, dir) in dirs) dir!!.walk().filter { it.isFile }.forEach { println("[$n] $name/${it.relativeTo(dir)} ${it.length()}") }
        "shown" -> {
          for (e in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras }) {
            println("[$n] notification: ${e.getCharSequence(Notification.EXTRA_TITLE)} | ${e.getCharSequence(Notification.EXTRA_TEXT)} | ${e.getInt(Notification.EXTRA_PROGRESS)}/${e.getInt(Notification.EXTRA_PROGRESS_MAX)}")
          }
          while (true) shadowOf(app).nextStartedActivity?.let { println("[$n] started: ${it.action} ${it.dataString ?: ""}") } ?: break
        }
        "keep" -> app.cacheDir.copyRecursively(File(words[1]), overwrite = true)
        else -> {
          var received = true
          val args = split(words.getOrElse(2) { "[]" }.trim().removeSurrounding("[", "]"), ',').map { a ->
            val t = a.trim()
            val data = Regex("""intent\((.*?),\s*(.*)\)""").matchEntire(t)
            when {
              t == "cb" || t == "listener" -> UTSCallback { r ->
                received = true
                println("[$n] callback: " + JSON.stringify(if (r.size == 1) r[0] else r.toList()))
              }.also { received = t == "listener" }
              t == "ctx" -> app
              t.startsWith("$") -> results[t.drop(1).toInt()].let { UTSBridge.getJavaScriptClassInstance(it) ?: it }
              data != null -> Intent(data.groupValues[1], Uri.parse(data.groupValues[2]))
              else -> JSONTokener(t).nextValue().takeIf { it != JSONObject.NULL }
            }
          }.toTypedArray<Any?>()
          try {
            val ret = UTSBridge.invokeMethod(words[0], words[1].toDouble().let { if (it % 1 == 0.0) it.toInt() else it }, args)
            results[n] = ret
            if (ret != Unit) println("[$n] returned: " + JSON.stringify(ret))
            runUntil { received }
            if (!received) println("[$n] callback: none within ${waitMs}ms")
          } catch (e: Exception) {
            println("[$n] error: " + if (e is UTSError) "UTSError: ${e.message}" else "$e")
          }
        }
      }
    }
  }

  // Splits at sep outside quotes, brackets and parentheses.
  private fun split(s: String, sep: Char): List<String> {
    val out = ArrayList<String>()
    var depth = 0
    var quoted = false
    var start = 0
    for ((i, c) in s.withIndex()) {
      if (quoted) { if (c == '"' && s[i - 1] != '\\') quoted = false; continue }
      when (c) {
        '"' -> quoted = true
        '[', '{', '(' -> depth++
        ']', '}', ')' -> depth--
        sep -> if (depth == 0) { out.add(s.substring(start, i)); start = i + 1 }
      }
    }
    out.add(s.substring(start))
    return if (out.size == 1 && out[0].isBlank()) emptyList() else out
  }
}
