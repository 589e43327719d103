/*
 * Calls the location module's methods by numeric id through UTSBridge, as the host does, and
 * checks each job's visible effect. These are permission answers, EXIF tags, a gallery row, a
 * composed watermark, camera controls, volume-key capture, a progress notification, a view intent,
 * cache sweeps and an APK-sweep receiver. call passes the arguments as one array. await adds a
 * callback and pumps the main looper until the callback answers or sixty seconds of wall time
 * pass, returning null on timeout. Native graphics mode makes bitmap encoding, decoding and pixel
 * reads real, and camera tests set and clear the shared CameraManager.cameraImpl themselves.
 */
package uts.sdk.modules.wmAmapLocation

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.Surface
import androidx.exifinterface.media.ExifInterface
import io.dcloud.uniappxv.runtime.UniHostActivity
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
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
import java.time.Duration

// The module's jobs, called through UTSBridge as the host calls them after registerAll.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class WmAmapLocationBridgeTest {
  private lateinit var activity: Activity
  private lateinit var ctx: Context
  /**
   * Both location permissions, granted together once the denial path has been checked.
   */
  private val perms = arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")

  @Before
  fun start() {
    // The host activity's onCreate calls StaticUTSAutoRegister.registerAll().
    activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
    ctx = activity.applicationContext
  }

  /**
   * Method ids are positional; 18 is past the last one, as bridgeErrors shows.
   */
  private fun call(id: Int, vararg args: Any?): Any? = UTSBridge.invokeMethod("wm-amap-location", id, arrayOf(*args))

  // Calls id with args and a callback, then lets the main looper (and the clock) run until it answers.
  private fun await(id: Int, vararg args: Any?): Any? {
    var res: Any? = null
    call(id, *args, UTSCallback { res = it[0] })
    val end = System.currentTimeMillis() + 60000
    // Each round advances the fake clock 100 ms for posted work, and the short real sleep gives
    // background threads time.
    while (res == null && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      Thread.sleep(5)
    }
    return res
  }

  /**
   * A 400x300 JPEG of one dark colour, so later checks can tell drawn white from the photo.
   */
  private fun photo(name: String): File {
    val f = File(ctx.cacheDir, name)
    val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    bmp.eraseColor(Color.rgb(30, 60, 90))
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return f
  }

  @Test
  fun locationDeniedThenAmapError() {
    var res: LocationResult? = null
    call(0, UTSCallback { res = it[0] as LocationResult })
    val req = shadowOf(activity).lastRequestedPermission
    // One DENIED result per requested permission; the callback has answered by the next line.
    activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
    assertEquals(false, res!!.ok)
    assertEquals("定位权限被拒绝", res!!.msg)
    // Granted: the AMap client runs and, with no network here, answers with its own error code.
    shadowOf(activity.application).grantPermissions(*perms)
    // Only after a grant does the request reach the location client.
    val loc = await(0) as LocationResult
    assertFalse(loc.ok)
    assertTrue(loc.msg, Regex("""定位失败: .+\(\d+\)""").matches(loc.msg))
  }

  @Test
  fun writeExifTagsReadBack() {
    val f = photo("exif.jpg")
    // A negative longitude puts its sign in the ref tag as W.
    val res = await(1, f.path, "2024:05:06 07:08:09", 39.9075, -116.3975) as ExifResult
    assertTrue(res.errInfo, res.ok)
    val ei = ExifInterface(f.path)
    assertEquals("2024:05:06 07:08:09", ei.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
    assertEquals("2024:05:06 07:08:09", ei.getAttribute(ExifInterface.TAG_DATETIME))
    // 39.9075 is 39° 54′ 27.0″; seconds are stored times 10000 as 270000/10000.
    assertEquals("39/1,54/1,270000/10000", ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
    assertEquals("N", ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
    // 116.3975 is 116° 23′ 51″.
    assertEquals("116/1,23/1,510000/10000", ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE))
    assertEquals("W", ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
    // 0,0 is no fix: no GPS tags; a missing file fails.
    val g = photo("nofix.jpg")
    // 0,0 counts as no fix.
    assertTrue((await(1, g.path, "2024:05:06 07:08:09", 0, 0) as ExifResult).ok)
    assertEquals(null, ExifInterface(g.path).getAttribute(ExifInterface.TAG_GPS_LATITUDE))
    assertFalse((await(1, File(ctx.cacheDir, "none.jpg").path, "x", 1, 1) as ExifResult).ok)
  }

  @Test
  fun saveToGalleryCopiesBytes() {
    val f = photo("g.jpg")
    // The second argument is the display name of the new gallery entry.
    val res = await(2, f.path, "wm_1.jpg") as ExifResult
    assertTrue(res.errInfo, res.ok)
    // Robolectric's media provider stands in for the system's.
    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // Found by display name; the row sits under DCIM/Camera and its bytes equal the source file's.
    ctx.contentResolver.query(images, null, "_display_name=?", arrayOf("wm_1.jpg"), null)!!.use { c ->
      assertTrue(c.moveToFirst())
      assertEquals("DCIM/Camera", c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH)))
      val uri = ContentUris.withAppendedId(images, c.getLong(c.getColumnIndexOrThrow("_id")))
      assertTrue(ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.contentEquals(f.readBytes()))
    }
  }

  @Test
  fun composeWatermarkDrawsOnPhoto() {
    val f = photo("shot.jpg")
    // Pixel layout of the text block: sizes, gaps, padding, plus the shadow radius and offset.
    val spec = """{"infoW":400,"infoH":300,"timeText":"12:34","timeFont":40,"dateText":"2024-05-06","dateFont":16,
      "weekText":"星期一","weekFont":16,"locLines":["北京市东城区"],"locFont":18,"barW":4,"barH":40,"gapLine":8,
      "gapWeek":4,"gapLoc":6,"locGap":4,"padLeft":20,"padBottom":20,"shadowR":2,"shadowDx":1,"shadowDy":1}"""
    val res = await(3, f.path, spec) as ComposeResult
    assertTrue(res.errInfo, res.ok)
    val out = File(res.path)
    assertEquals(ctx.cacheDir, out.parentFile)
    assertTrue(out.name.startsWith("wm_compose_") && out.name.endsWith(".jpg"))
    val bmp = BitmapFactory.decodeFile(res.path)
    assertEquals(400, bmp.width)
    assertEquals(300, bmp.height)
    // White text and bar in the lower left; the top right keeps the photo's colour.
    var white = 0
    // Counts bright pixels in x 20..199, y 180..279, where padLeft 20 and padBottom 20 place the
    // text.
    for (x in 20 until 200) for (y in 180 until 280) if (Color.red(bmp.getPixel(x, y)) > 200) white++
    assertTrue("white pixels: $white", white > 100)
    // The top-right pixel keeps the photo's red of 30, below 60.
    assertTrue(Color.red(bmp.getPixel(390, 10)) < 60)
    assertEquals("spec 解析失败（非法 JSON）", (await(3, f.path, "{") as ComposeResult).errInfo)
    val text = File(ctx.cacheDir, "note.txt").apply { writeText("not a photo") }
    // A text file fails at image decode.
    val bad = await(3, text.path, spec) as ComposeResult
    assertFalse(bad.ok)
    assertTrue(bad.errInfo, bad.errInfo.startsWith("照片解码失败"))
  }

  @Test
  fun cameraControlNeedsSession() {
    // With no session, ids 4 to 7 each answer not ready.
    CameraManager.cameraImpl = null
    assertEquals("相机未就绪", (await(4, 10, 20) as BoolResult).errInfo)
    assertEquals("相机未就绪", (await(5) as ExposureInfo).errInfo)
    assertEquals("相机未就绪", (await(6, 1) as BoolResult).errInfo)
    assertEquals("相机未就绪", (await(7, 90) as BoolResult).errInfo)
    // The host opens its camera: the calls reach the session, and a later read shows them.
    val session = CameraImpl()
    // The module reaches the session through this weak reference; the test keeps it alive by
    // holding session.
    CameraManager.cameraImpl = WeakReference(session)
    assertTrue((await(4, 120.5, 80) as BoolResult).ok)
    // The focus point reaches the camera control unchanged, as floats.
    val point = session.camera!!.cameraControl.focusMeteringAction!!.point
    assertEquals(120.5f, point.x)
    assertEquals(80f, point.y)
    assertTrue((await(6, -3) as BoolResult).ok)
    val info = await(5) as ExposureInfo
    assertTrue(info.errInfo, info.ok)
    // Range -12 to 12 in steps of 1/6, with the index -3 just set.
    assertEquals(listOf(-12.0, 12.0, 1.0 / 6, -3.0), listOf(info.min, info.max, info.step, info.input).map { it.toDouble() })
    assertTrue((await(7, -90) as BoolResult).ok)
    // -90 gives ROTATION_270.
    assertEquals(Surface.ROTATION_270, session.preview!!.targetRotation)
    assertTrue((await(7, 45) as BoolResult).ok)
    // 45 gives ROTATION_0.
    assertEquals(Surface.ROTATION_0, session.preview!!.targetRotation)
    // Cleared so later tests see no session.
    CameraManager.cameraImpl = null
  }

  @Test
  fun volumeShutterConsumesKeysUntilDisabled() {
    val keys = ArrayList<Number>()
    val cb = UTSCallback { keys.add((it[0] as VolumeKeyResult).keyCode) }
    // true turns capture on: volume keys are consumed and their codes go to cb.
    call(8, true, cb)
    assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
    assertEquals(listOf(KeyEvent.KEYCODE_VOLUME_DOWN), keys.map { it.toInt() })
    // false releases the keys: dispatch returns false and the callback gets nothing more.
    call(8, false, cb)
    assertFalse(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    assertEquals(1, keys.size)
  }

  @Test
  fun downloadNotificationShownReplacedCancelled() {
    val nm = shadowOf(ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    // Both calls share notification id 1001, so the second replaces the first.
    call(9, 42.7, "42%")
    call(9, 80, "80%")
    assertEquals(1, nm.allNotifications.size)
    val n = nm.getNotification(1001)
    assertEquals(80, n.extras.getInt(Notification.EXTRA_PROGRESS))
    assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
    assertEquals("80%", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals("wmx_update", n.channelId)
    // id 10 cancels it.
    call(10)
    assertEquals(0, nm.allNotifications.size)
  }

  @Test
  fun openExternalUrlStartsView() {
    // true when an activity takes the view intent.
    assertEquals(true, call(11, "https://example.com/a"))
    val intent = shadowOf(activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse("https://example.com/a"), intent.data)
    // Nothing can show it: false.
    shadowOf(activity.application).checkActivities(true)
    assertEquals(false, call(11, "https://example.com/b"))
  }

  /**
   * Creates the parent dirs and a file of size zero bytes.
   */
  private fun file(dir: File?, path: String, size: Int) = File(dir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)) }

  @Test
  fun sweepsCountAndDelete() {
    val apk = file(ctx.cacheDir, "a.apk", 10)
    file(ctx.filesDir, "b.tmp", 20)
    file(ctx.externalCacheDir, "wm_compose_1.jpg", 30)
    val shot = file(ctx.getExternalFilesDir(null), "wm_shot_1.jpg", 40)
    val keep = file(ctx.cacheDir, "keep.txt", 50)
    file(ctx.cacheDir, "uni-download/pkg.bin", 60)
    file(ctx.cacheDir, "d1/d2/d3/c.apk", 70)
    val deep = file(ctx.cacheDir, "d1/d2/d3/d4/e.apk", 80)
    // Bytes and count: 10 + 20 + 30 + 60 + 70 = 190 over 5 files; keep.txt, wm_shot_1.jpg and the
    // deeper e.apk are not matched, and false only counts.
    assertEquals("190,5", call(12, false))
    assertTrue(apk.exists())
    // id 15 deletes the same set.
    assertEquals("190,5", call(15))
    assertFalse(apk.exists())
    // id 13 takes only wm_shot_1.jpg under external files: 40 bytes, 1 file.
    assertEquals("40,1", call(13))
    assertFalse(shot.exists())
    assertEquals("0,0", call(12, true))
    // e.apk, four directories below cache, is past the sweep's reach, one level deeper than c.apk.
    assertTrue(keep.exists() && deep.exists())
  }

  @Test
  fun deleteFileQuietOnlyFiles() {
    val f = file(ctx.cacheDir, "x.bin", 1)
    // true only when a file was deleted; a second call, a directory or an empty path give false.
    assertEquals(true, call(14, f.path))
    assertFalse(f.exists())
    assertEquals(false, call(14, f.path))
    assertEquals(false, call(14, ctx.cacheDir.path))
    assertEquals(false, call(14, ""))
  }

  @Test
  fun apkSweepReceiverOnOwnPackageOnly() {
    // id 16 builds the receiver, and the bridge's handle is turned back into the object.
    val receiver = UTSBridge.getJavaScriptClassInstance(call(16))
    val apk = file(ctx.cacheDir, "update.apk", 5)
    // Another package's install leaves the APK.
    call(17, receiver, ctx, Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")))
    assertTrue(apk.exists())
    // This app's own package replaced: cached APKs are swept.
    call(17, receiver, ctx, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.chaihu.watermarkx")))
    assertFalse(apk.exists())
  }

  @Test
  fun bridgeErrors() {
    // The UTSError message, or null when the call succeeds.
    fun error(id: Int, vararg args: Any?) = try { call(id, *args); null } catch (e: UTSError) { e.message }
    // A wrong argument count is reported with the count received.
    assertEquals("startupSweep parameters length error, got 1 parameters", error(13, true))
    assertEquals("ApkSweepReceiver.onReceive parameters length error, got 1 parameters", error(17, null, null))
    assertEquals("methodId 18 not found in module wm-amap-location", error(18))
  }
}
