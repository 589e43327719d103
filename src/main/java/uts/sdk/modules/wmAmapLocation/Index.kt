/*
 * Provides native Android helpers for the JS side: one-shot location fixes, EXIF date and GPS
 * writing, copying JPEGs into the gallery, drawing a watermark onto a photo, driving the live
 * camera by reflection, a volume-key shutter switch, a download progress notification and cache
 * sweeping. The photo and camera helpers post their result to the "main" dispatcher, and
 * composeWatermark first does its work on the "io" dispatcher. Each camera helper starts from
 * getCameraImplObj, then reads private fields with reflField and calls CameraX methods by name.
 * The volume-key state lives in two top-level vars that enableVolumeShutter sets and clears
 * together. Every cache sweeper ends in sweepDirs, which walks four app directories with walkCache
 * and sums the matched bytes and file counts.
 */
package uts.sdk.modules.wmAmapLocation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.Surface

import androidx.core.app.NotificationCompat
import androidx.exifinterface.media.ExifInterface

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption

import io.dcloud.uts.*
import io.dcloud.uts.IUniActivityCallback
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.console

import java.io.File
import java.io.FileInputStream

// 音量键事件回调实例
var keyCbImpl: VolumeKeyEventCallbackImpl? = null

// 注册的快门回调（音量键事件 → JS 侧）
var volumeKeyCb: ((VolumeKeyResult) -> Unit)? = null

// 下载进度通知
val DL_NOTI_CHANNEL = "wmx_update"
/**
 * A fixed id lets each progress update replace the same notification, and lets
 * cancelDownloadNotification remove it.
 */
val DL_NOTI_ID: Number = 1001

/**
 * Builds a new client on each call and configures it for a single high-accuracy fix with no
 * address lookup and no cache. Any exception during setup, including a null app context hitting
 * the !!, is reported through the callback as a failed LocationResult instead of propagating.
 */
fun startClient(callback: (LocationResult) -> Unit): Unit {
  try {
    val context = UTSAndroid.getAppContext()!!
    val mLocationClient = AMapLocationClient(context)
    // 初始化AMapLocationClientOption对象
    val mLocationOption = AMapLocationClientOption()
    mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
    mLocationOption.setOnceLocationLatest(true)
    // 不返回地址信息
    mLocationOption.setNeedAddress(false)
    mLocationOption.setWifiScan(true)
    // 不允许模拟位置
    mLocationOption.setMockEnable(false)
    // 网络请求超时 10 秒
    mLocationOption.setHttpTimeOut(10000L)
    // 关闭定位缓存
    mLocationOption.setLocationCacheEnable(false)
    // 设置定位监听
    val onceListener = OnceLocationListener(callback)
    // The listener gets the client because the client is otherwise only a local here. The listener
    // is attached before the options are set and before startLocation, so the started client
    // already has both.
    onceListener.setClientRef(mLocationClient)
    mLocationClient.setLocationListener(onceListener)
    // 设置定位参数
    mLocationClient.setLocationOption(mLocationOption)
    // 配置完成后启动定位
    mLocationClient.startLocation()
  }
  catch (e: Exception) {
    callback(
      LocationResult(
        false,
        0,
        0,
        "定位初始化失败: ${e.message}",
        0
      )
    )
    return
  }
}

/**
 * Privacy flags and the key are set on every call, before startClient builds a client. Then the
 * two location permissions are requested at runtime. startClient runs only when all of them are
 * granted, and both the partial-grant branch and the denied callback report the same failure
 * message.
 */
fun getLocationOnce(callback: (LocationResult) -> Unit): Unit {
  val context = UTSAndroid.getAppContext()!!
  // 隐私合规：实例化 client 前须先完成隐私授权
  AMapLocationClient.updatePrivacyShow(context, true, true)
  AMapLocationClient.updatePrivacyAgree(context, true)
  // 设置高德 Key
  AMapLocationClient.setApiKey("YOUR_AMAP_API_KEY")
  UTSAndroid.requestSystemPermission(
    UTSAndroid.getUniActivity()!!,
    _uA(
      "android.permission.ACCESS_FINE_LOCATION",
      "android.permission.ACCESS_COARSE_LOCATION"
    ),
    { allGranted: Boolean, _grantedList: UTSArray<String> ->
      if (!allGranted) {
        // Reached when the grant callback fires but not every permission was granted, for example
        // when only coarse location was allowed.
        callback(
          LocationResult(
            false,
            0,
            0,
            "定位权限被拒绝",
            0
          )
        )
      } else {
        startClient(callback)
      }
    },
    { _allDenied: Boolean, _deniedList: UTSArray<String> ->
      callback(
        LocationResult(
          false,
          0,
          0,
          "定位权限被拒绝",
          0
        )
      )
    }
  )
}

// 去掉小数部分的十进制字符串
fun intStr(v: Number): String {
  // Cuts the decimal string at the first '.', so 12.9 gives "12" and -3.7 gives "-3". This
  // truncates toward zero rather than flooring.
  return v.toString(10).indexOf(".").let { idx ->
    if (idx >= 0) v.toString(10).substring(0, idx) else v.toString(10)
  }
}

// v×10000 后四舍五入
fun roundX10000(v: Number): Number {
  val x = v * 10000
  val f = io.dcloud.uts.Math.floor(x)
  // Rounds half up. For x = 12345.6, f = 12345 and the fraction 0.6 is at least 0.5, giving 12346.
  // For x = 12345.4 the result stays 12345.
  return if (x - f >= 0.5) f + 1 else f
}

// ==== EXIF 写入（原生 androidx.exifinterface）====
// 十进制度 → EXIF 度/分/秒 rational 串（度/1,分/1,秒/10000）
fun toDms(v: Number): String {
  var v = v
  // The sign is dropped here, and writeExif records the hemisphere separately in the _REF tags.
  // For example, -0.25 becomes 0.25, then deg 0, minutes 15, sec 0, which gives
  // "0/1,15/1,0/10000".
  if (v < 0) v = -v
  val deg = io.dcloud.uts.Math.floor(v)
  val minutes = (v - deg) * 60
  val min = io.dcloud.uts.Math.floor(minutes)
  val sec = roundX10000((minutes - min) * 60)
  var dDeg = deg
  var dMin = min
  var dSec = sec
  // Seconds are scaled by 10000, so 600000 means a full 60 seconds. For example, a remainder of
  // 59.99996 s becomes 599999.6, which rounds to 600000 and carries into the minutes.
  if (dSec >= 600000) {
    dSec = 0
    dMin = dMin + 1
  }
  // Minutes can reach 60 only through the seconds carry. For example, 59 minutes plus a carry
  // becomes 0 minutes and one more degree.
  if (dMin >= 60) {
    dMin = 0
    dDeg = dDeg + 1
  }
  // Degrees and minutes use denominator 1 and seconds use 10000, so 12.3456 seconds is written as
  // 123456/10000.
  return intStr(dDeg) + "/1," + intStr(dMin) + "/1," + intStr(dSec) + "/10000"
}

fun writeExif(
  filePath: String,
  timeOriginal: String,
  lat: Number,
  lon: Number,
  callback: (ExifResult) -> Unit
): Unit {
  // Both outcomes go through reply, so the callback runs on the main dispatcher whichever thread
  // called writeExif.
  val reply = { r: ExifResult ->
    UTSAndroid.getDispatcher("main").async({ callback(r) })
  }
  try {
    val ei = ExifInterface(filePath)
    ei.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, timeOriginal)
    ei.setAttribute(ExifInterface.TAG_DATETIME, timeOriginal)
    // Only the exact pair (0, 0) skips the GPS tags. A point such as lat 0, lon 100 is still
    // written.
    if (!numberEquals(lat, 0.0) || !numberEquals(lon, 0.0)) {
      ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(lat))
      // Zero counts as N here, and as E below, because the test is >= 0.
      ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
      ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(lon))
      ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lon >= 0) "E" else "W")
    }
    // saveAttributes rewrites the file in place. None of the attributes set above reach the disk
    // until it runs.
    ei.saveAttributes()
    reply(ExifResult(ok = true, errInfo = ""))
  } catch (e: Exception) {
    reply(ExifResult(ok = false, errInfo = "EXIF 写入失败: ${e.message}"))
  }
}

// ==== 保存到系统相册 DCIM/Camera（MediaStore）====
fun saveToGallery(filePath: String, displayName: String, callback: (ExifResult) -> Unit): Unit {
  val reply = { r: ExifResult ->
    UTSAndroid.getDispatcher("main").async({ callback(r) })
  }
  // Creates the MediaStore row first, then streams the file's bytes into it. Any exception,
  // including a null app context, ends in the outer catch as an ok=false reply.
  try {
    val context = UTSAndroid.getAppContext()!!
    val resolver = context.getContentResolver()
    val values = ContentValues()
    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    // RELATIVE_PATH exists only from API 29. Older releases need an absolute DATA path, so the
    // target directory is created first because that path points into it.
    if (android.os.Build.VERSION.SDK_INT >= 29) {
      values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera")
    } else {
      val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera/")
      if (!dir.exists()) { dir.mkdirs() }
      values.put(MediaStore.MediaColumns.DATA, dir.getAbsolutePath() + '/' + displayName)
    }
    // insert can return null instead of throwing, and that case gets its own message.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    if (uri == null) {
      reply(ExifResult(ok = false, errInfo = "相册条目创建失败"))
      return
    }

    // The inner try lets a copy failure delete the row that was already inserted before the error
    // reaches the outer catch.
    try {
      val src: java.io.InputStream = FileInputStream(filePath)
      val dest = resolver.openOutputStream(uri)
      // src is closed by hand here because it is not yet inside a use block.
      if (dest == null) {
        src.close()
        reply(ExifResult(ok = false, errInfo = "相册输出流打开失败"))
        return
      }
      // The nested use blocks close dest and src even on an exception. The loop copies in 16 KB
      // chunks and stops when read returns -1 at end of file.
      src.use { dest.use {
        val buf = ByteArray(16384)
        var len = src.read(buf)
        while (len > 0) {
          dest.write(buf, 0, len)
          len = src.read(buf)
        }
        dest.flush()
      } }
    } catch (e: Exception) {
      // Both streams are closed; the entry is removed so no half-written photo stays in the gallery.
      resolver.delete(uri, null, null)
      // The exception is rethrown so the outer catch turns it into the ok=false reply with its
      // message.
      throw e
    }
    reply(ExifResult(ok = true, errInfo = ""))
  } catch (e: Exception) {
    reply(ExifResult(ok = false, errInfo = "保存到相册失败: ${e.message}"))
  }
}

// ==== 拍摄水印全原生合成（Canvas + measure/baseline）====
// 行盒高 = 字号×1.2；文字在盒内用 FontMetrics 的 ascent/descent 垂直居中。
fun boxH(font: Number): Number {
  // For example, font 40 gives a box height of 48.
  return font * 1.2
}

// 基线 y = 盒顶 + (盒高 - 真实墨高)/2 - ascent（ascent 为负，故 minus）。
fun baselineOf(paint: Paint, boxTop: Number, hBox: Number): Number {
  val fm = Paint.FontMetrics()
  paint.getFontMetrics(fm)
  // For example, with ascent -37, descent 10, box top 100 and box height 48, the ink height is 47,
  // so the baseline is 100 + 0.5 + 37 = 137.5.
  return boxTop + (hBox - (fm.descent - fm.ascent)) / 2 - fm.ascent
}

/**
 * Decoding, drawing and JPEG encoding run on the io dispatcher. Only the finished ComposeResult is
 * handed to the callback on main.
 */
fun composeWatermark(srcPath: String, specJson: String, callback: (ComposeResult) -> Unit): Unit {
  UTSAndroid.getDispatcher("io").async(
    {
      val result = doComposeWatermark(srcPath, specJson)
      UTSAndroid.getDispatcher("main").async({ callback(result) })
    }
  )
}

/**
 * Works in this order: parse the spec, read the bounds, read the EXIF orientation, decode the full
 * image and rotate it if needed. It then lays out the left block from the bottom up, draws it, and
 * writes a JPEG into the cache directory. Exceptions inside the try become ok=false with a
 * message.
 */
fun doComposeWatermark(srcPath: String, specJson: String): ComposeResult {
  val spec = JSON.parse<ComposeSpec>(specJson)
  // A null spec is rejected before the try, so its message differs from the generic compose
  // failure.
  if (spec == null) {
    return ComposeResult(ok = false, errInfo = "spec 解析失败（非法 JSON）", path = "")
  }
  try {
    // 1. 有界解码拿像素尺寸 → 判是否需软件旋转（与 spec 记录尺寸对照）
    val bopt = BitmapFactory.Options()
    // This fills outWidth and outHeight without allocating pixels. A missing or unreadable file
    // leaves them non-positive, and the next check catches that.
    bopt.inJustDecodeBounds = true
    BitmapFactory.decodeFile(srcPath, bopt)
    if (bopt.outWidth <= 0 || bopt.outHeight <= 0) {
      return ComposeResult(
        ok = false,
        errInfo = "照片解码失败(${bopt.outWidth}x${bopt.outHeight})",
        path = ""
      )
    }
    // A file without an orientation tag defaults to NORMAL. NORMAL and the flipped or transposed
    // orientations all map to an angle of 0.
    val exif = ExifInterface(srcPath)
    val orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    val angle: Int =
      if (orient == ExifInterface.ORIENTATION_ROTATE_90) {
        90
      } else if (orient == ExifInterface.ORIENTATION_ROTATE_180) {
        180
      } else if (orient == ExifInterface.ORIENTATION_ROTATE_270) {
        270
      } else {
        0
      }
    // 仅当 EXIF 为 90/270 且像素宽高与 spec 记录的宽高互换时才软件旋转
    val rotated = (angle == 90 || angle == 270)
      && numberEquals(bopt.outWidth, spec.infoH) && numberEquals(bopt.outHeight, spec.infoW)
    // 2. 全量解码（mutable ARGB_8888）→ 必要时矩阵旋转摆正
    val dopt = BitmapFactory.Options()
    // The bitmap is mutable so the Canvas below can draw straight into it.
    dopt.inMutable = true
    dopt.inPreferredConfig = Bitmap.Config.ARGB_8888
    var bmp: Bitmap? = BitmapFactory.decodeFile(srcPath, dopt)
    if (bmp == null) {
      return ComposeResult(ok = false, errInfo = "照片解码返回空", path = "")
    }
    if (rotated) {
      val m = Matrix()
      m.postRotate(angle.toFloat())
      val rotatedBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true)
      // The source is recycled right after the rotated copy exists, so only one full-size bitmap
      // stays referenced.
      bmp.recycle()
      bmp = rotatedBmp
    }

    val canvas = Canvas(bmp)
    // Layout uses the final, possibly rotated height, so the block sits at the bottom of the
    // upright image.
    val h = bmp.getHeight()
    // 3. 左块逐元素顶向排布 → 须先 measure 算总高再底对齐入场
    val hTime = boxH(spec.timeFont)
    val hDate = boxH(spec.dateFont)
    val hWeek = boxH(spec.weekFont)
    // 时间块高 = max(时间行高, 色条高, 日期+间距+星期 整块高)
    val heightTimeBlock = io.dcloud.uts.Math.max(
      io.dcloud.uts.Math.max(hTime, spec.barH),
      hDate + spec.gapWeek + hWeek
    )
    val hLoc = boxH(spec.locFont)
    var heightLoc: Number = 0
    // With no address lines heightLoc stays 0, but gapLoc is still added to totalH.
    if (spec.locLines.length > 0) {
      heightLoc = hLoc * spec.locLines.length + spec.locGap * (spec.locLines.length - 1)
    }
    val totalH = heightTimeBlock + spec.gapLoc + heightLoc
    // Continuing the example: two lines at locFont 30 (hLoc 36) with locGap 6 give heightLoc 78.
    // With gapLoc 10, totalH is 160. For h 4000 and padBottom 80, yTop is 3760, and the last
    // address box ends at 3920, which is h minus padBottom.
    var yTop = h - spec.padBottom - totalH
    // 4. 左块 x 恒为 padLeft
    val x0 = spec.padLeft
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 时间（白粗）
    paint.setColor(Color.WHITE)
    paint.setTextSize(spec.timeFont.toFloat())
    paint.setFakeBoldText(true)
    // The time box is centred vertically in the block; in the example its offset is (72 - 72) / 2
    // = 0. Fake bold gives extra weight without a bold typeface.
    canvas.drawText(spec.timeText, x0.toFloat(), baselineOf(paint, yTop + (heightTimeBlock - hTime) / 2, hTime).toFloat(), paint)
    // The width is measured with the same size and bold setting used to draw, so the bar starts
    // right after the text's advance.
    val timeW = paint.measureText(spec.timeText)

    // 分隔色条（白；宽高取自 spec）
    val barPaint = Paint()
    barPaint.setColor(Color.WHITE)
    // The same gapLine separates the time from the bar and the bar from the date column.
    val barX = x0 + timeW + spec.gapLine
    val barY = yTop + (heightTimeBlock - spec.barH) / 2
    canvas.drawRect(RectF(barX.toFloat(), barY.toFloat(), (barX + spec.barW).toFloat(), (barY + spec.barH).toFloat()), barPaint)

    // 日期 / 星期（列内居中）
    val tx = barX + spec.barW + spec.gapLine
    // The date and week lines are centred together as one stack, not each on its own.
    val dateBlockTop = yTop + (heightTimeBlock - (hDate + spec.gapWeek + hWeek)) / 2
    paint.setTextSize(spec.dateFont.toFloat())
    // Bold must be switched off because the paint, still white, is reused from the time text.
    paint.setFakeBoldText(false)
    canvas.drawText(spec.dateText, tx.toFloat(), baselineOf(paint, dateBlockTop, hDate).toFloat(), paint)
    paint.setTextSize(spec.weekFont.toFloat())
    canvas.drawText(spec.weekText, tx.toFloat(), baselineOf(paint, dateBlockTop + hDate + spec.gapWeek, hWeek).toFloat(), paint)

    // 地址块（左对齐）
    paint.setTextSize(spec.locFont.toFloat())
    // Address line i is placed in the box starting at locY + i × (hLoc + locGap), drawn at the
    // date's non-bold white style and the address font size.
    var locY = yTop + heightTimeBlock + spec.gapLoc
    var i = 0
    while (i < spec.locLines.length) {
      canvas.drawText(spec.locLines[i], x0.toFloat(), baselineOf(paint, locY + i * (hLoc + spec.locGap), hLoc).toFloat(), paint)
      i++
    }

    // 5. 合成结果落缓存 JPEG 并返回路径
    // wm_compose_ 前缀供 cacheMatch 清理识别
    val dirC = UTSAndroid.getAppContext()!!.getCacheDir()
    // The millisecond timestamp gives each compose its own file name in the cache directory.
    val outPath = dirC.getAbsolutePath() + "/wm_compose_" + System.currentTimeMillis() + ".jpg"
    val fos = java.io.FileOutputStream(outPath)
    try {
      fos.use {
        // JPEG quality is 95. The use block closes the stream first, and the finally then recycles
        // the bitmap whether or not writing succeeded.
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos)
        fos.flush()
      }
    } finally {
      bmp.recycle()
    }
    return ComposeResult(ok = true, errInfo = "", path = outPath)
  } catch (e: Exception) {
    return ComposeResult(ok = false, errInfo = "水印合成失败: ${e.message}", path = "")
  }
}

// ==== 日志（经 console 输出，带 tag 前缀）====
fun logI(tag: String, msg: String): Unit {
  console.log("[" + tag + "] " + msg)
}

fun logW(tag: String, msg: String): Unit {
  // Differs from logI only by the [W] marker; both go to console.log.
  console.log("[" + tag + "][W] " + msg)
}

// ==== 相机控制（反射直调）====
// 反射：私有字段取值
fun reflField(obj: Any, clsName: String, fieldName: String): Any? {
  // clsName must name the class that declares the field, because getDeclaredField does not search
  // superclasses. Any failure is logged and returns null, so callers need only a null check.
  try {
    val cls = Class.forName(clsName)
    val f = cls.getDeclaredField(fieldName)
    f.setAccessible(true)
    return f.get(obj)
  } catch (e: Exception) {
    logW("CAMCTL", "反射字段 ${clsName}.${fieldName} 失败: ${e.message}")
    return null
  }
}

// 反射：取当前活跃 CameraImpl（唯一相机会话）
fun getCameraImplObj(): Any? {
  // Reads the singleton through its static INSTANCE field and then its cameraImpl field, which is
  // unwrapped with WeakReference.get. The result is null if the field is null or the referent has
  // been collected.
  try {
    val mgrCls = Class.forName("uts.sdk.modules.DCloudUniCamera.CameraManager")
    val instF = mgrCls.getDeclaredField("INSTANCE")
    instF.setAccessible(true)
    val mgr = instF.get(null)
    val wrF = mgrCls.getDeclaredField("cameraImpl")
    wrF.setAccessible(true)
    val wr = wrF.get(mgr) ?: return null
    val getM = Class.forName("java.lang.ref.WeakReference").getMethod("get")
    return getM.invoke(wr)
  } catch (e: Exception) {
    logW("CAMCTL", "取相机会话失败: ${e.message}")
    return null
  }
}

/**
 * x and y go to the PreviewView's own MeteringPointFactory, which maps view coordinates to the
 * camera. ok=true means startFocusAndMetering was invoked; the future it returns is not awaited,
 * so focus may still fail later.
 */
fun focusAt(x: Number, y: Number, callback: (BoolResult) -> Unit): Unit {
  val reply = { r: BoolResult -> UTSAndroid.getDispatcher("main").async({ callback(r) }) }
  try {
    val impl = getCameraImplObj()
    if (impl == null) { reply(BoolResult(ok = false, errInfo = "相机未就绪")); return }
    val camCls = "uts.sdk.modules.DCloudUniCamera.CameraImpl"
    val cam = reflField(impl, camCls, "camera")
    val pv = reflField(impl, camCls, "previewView")
    if (cam == null || pv == null) { reply(BoolResult(ok = false, errInfo = "相机对象不可用")); return }
    // Each ?: run { reply; return } returns from focusAt itself, so every null step sends exactly
    // one failure reply.
    val factory = Class.forName("androidx.camera.view.PreviewView").getMethod("getMeteringPointFactory").invoke(pv)
      ?: run { reply(BoolResult(ok = false, errInfo = "MeteringPointFactory 不可用")); return }
    val point = Class.forName("androidx.camera.core.MeteringPointFactory")
      .getMethod("createPoint", Float::class.javaPrimitiveType, Float::class.javaPrimitiveType)
      .invoke(factory, x.toFloat(), y.toFloat())
      ?: run { reply(BoolResult(ok = false, errInfo = "测光点创建失败")); return }
    // Reflection names nested classes with $, hence FocusMeteringAction$Builder.
    val builderCls = Class.forName("androidx.camera.core.FocusMeteringAction\$Builder")
    val ctor = builderCls.getConstructor(Class.forName("androidx.camera.core.MeteringPoint"))
    val builder = ctor.newInstance(point)
    val action = builderCls.getMethod("build").invoke(builder)
    val control = Class.forName("androidx.camera.core.Camera").getMethod("getCameraControl").invoke(cam)
    if (control == null || action == null) { reply(BoolResult(ok = false, errInfo = "CameraControl 不可用")); return }
    Class.forName("androidx.camera.core.CameraControl").getMethod("startFocusAndMetering",
      Class.forName("androidx.camera.core.FocusMeteringAction")).invoke(control, action)
    // The coordinates are rounded only for the log text.
    logI("CAMCTL", "对焦(${io.dcloud.uts.Math.round(x).toString(10)},${io.dcloud.uts.Math.round(y).toString(10)})")
    reply(BoolResult(ok = true, errInfo = ""))
  } catch (e: Exception) {
    reply(BoolResult(ok = false, errInfo = "对焦失败: ${e.message}"))
  }
}

/**
 * Reflection returns boxed objects, so each value goes through toString and parseFloat. The range
 * bounds and the index are step counts, and the Rational step is converted to a double. For
 * example, range [-12, 12] with step 1/6 gives min -12, max 12 and step about 0.1667.
 */
fun getExposureInfo(callback: (ExposureInfo) -> Unit): Unit {
  val reply = { r: ExposureInfo -> UTSAndroid.getDispatcher("main").async({ callback(r) }) }
  try {
    val impl = getCameraImplObj()
    if (impl == null) { reply(ExposureInfo(ok = false, errInfo = "相机未就绪", min = 0, max = 0, step = 0, input = 0)); return }
    val cam = reflField(impl, "uts.sdk.modules.DCloudUniCamera.CameraImpl", "camera")
    if (cam == null) { reply(ExposureInfo(ok = false, errInfo = "相机对象不可用", min = 0, max = 0, step = 0, input = 0)); return }
    val info = Class.forName("androidx.camera.core.Camera").getMethod("getCameraInfo").invoke(cam)
    val expState = Class.forName("androidx.camera.core.CameraInfo").getMethod("getExposureState").invoke(info)
    val exCls = Class.forName("androidx.camera.core.ExposureState")
    val range = exCls.getMethod("getExposureCompensationRange").invoke(expState)
    val rangeCls = Class.forName("android.util.Range")
    val minV = parseFloat(rangeCls.getMethod("getLower").invoke(range).toString())
    val maxV = parseFloat(rangeCls.getMethod("getUpper").invoke(range).toString())
    val stepRat = exCls.getMethod("getExposureCompensationStep").invoke(expState)
    val stepV = parseFloat(
      Class.forName("android.util.Rational").getMethod("doubleValue").invoke(stepRat).toString()
    )
    val inputV = parseFloat(
      exCls.getMethod("getExposureCompensationIndex").invoke(expState).toString()
    )
    reply(ExposureInfo(ok = true, errInfo = "", min = minV, max = maxV, step = stepV, `input` = inputV))
  } catch (e: Exception) {
    reply(ExposureInfo(ok = false, errInfo = "曝光信息获取失败: ${e.message}", min = 0, max = 0, step = 0, input = 0))
  }
}

/**
 * index counts compensation steps, not EV, and the valid steps are the min..max reported by
 * getExposureInfo. toInt truncates, so 2.7 becomes 2. ok=true means the call was issued; its
 * future is not awaited.
 */
fun setExposure(index: Number, callback: (BoolResult) -> Unit): Unit {
  val reply = { r: BoolResult -> UTSAndroid.getDispatcher("main").async({ callback(r) }) }
  try {
    val impl = getCameraImplObj()
    if (impl == null) { reply(BoolResult(ok = false, errInfo = "相机未就绪")); return }
    val cam = reflField(impl, "uts.sdk.modules.DCloudUniCamera.CameraImpl", "camera")
    if (cam == null) { reply(BoolResult(ok = false, errInfo = "相机对象不可用")); return }
    val control = Class.forName("androidx.camera.core.Camera").getMethod("getCameraControl").invoke(cam)
      ?: run { reply(BoolResult(ok = false, errInfo = "曝光控制不可用")); return }
    Class.forName("androidx.camera.core.CameraControl")
      .getMethod("setExposureCompensationIndex", Int::class.javaPrimitiveType)
      .invoke(control, index.toInt())
    reply(BoolResult(ok = true, errInfo = ""))
  } catch (e: Exception) {
    reply(BoolResult(ok = false, errInfo = "曝光设置失败: ${e.message}"))
  }
}

fun setPreviewRotation(deg: Number, callback: (BoolResult) -> Unit): Unit {
  // 在主线程设置预览方向
  UTSAndroid.getDispatcher("main").async({
    // The whole body runs on main, so the callback is called directly. Every failure is collected
    // into errInfo and reported by one callback, with ok true exactly when errInfo stayed empty.
    var errInfo = ""
    try {
      val impl = getCameraImplObj()
      if (impl == null) {
        errInfo = "相机未就绪"
      } else {
        val pv = reflField(impl, "uts.sdk.modules.DCloudUniCamera.CameraImpl", "preview")
        if (pv == null) {
          errInfo = "Preview 不可用"
        } else {
          // -90 → Surface.ROTATION_270，90 → Surface.ROTATION_90，其余 Surface.ROTATION_0
          val rot = deg.toInt()
          // Every other value, such as 180 or 270, falls through to ROTATION_0.
          val surfaceRot = if (rot == -90) Surface.ROTATION_270 else if (rot == 90) Surface.ROTATION_90 else Surface.ROTATION_0
          Class.forName("androidx.camera.core.Preview").getMethod("setTargetRotation", Int::class.javaPrimitiveType)
            .invoke(pv, surfaceRot)
          logI("CAMCTL", "预览 targetRotation=${surfaceRot}")
        }
      }
    } catch (e: Exception) {
      errInfo = "预览方向设置失败: ${e.message}"
    }
    if (errInfo.length > 0) { logW("CAMCTL", errInfo) }
    callback(BoolResult(ok = errInfo.length == 0, errInfo = errInfo))
  })
}

// 音量键快门：注册/注销 Activity 回调，按键事件经 volumeKeyCb 回传
fun enableVolumeShutter(enable: Boolean, onKey: (VolumeKeyResult) -> Unit): Unit {
  // Enabling again only swaps volumeKeyCb and keeps the single registered
  // VolumeKeyEventCallbackImpl, so repeated enables never register duplicates. Disabling twice is
  // harmless because the null check skips offActivityCallback.
  if (enable) {
    volumeKeyCb = onKey
    if (keyCbImpl == null) {
      keyCbImpl = VolumeKeyEventCallbackImpl()
      UTSAndroid.onActivityCallback(keyCbImpl as IUniActivityCallback)
    }
    logI("CAMCTL", "音量键快门已开启")
  } else {
    // 注销回调并释放引用
    val i = keyCbImpl
    if (i != null) {
      UTSAndroid.offActivityCallback(i)
      keyCbImpl = null
    }
    volumeKeyCb = null
    logI("CAMCTL", "音量键快门已关闭")
  }
}

// ==== 下载进度通知（原生 NotificationManager）====
fun dlNotificationManager(): NotificationManager? {
  // Returns null only when there is no app context. The cast expects the lookup to yield a
  // NotificationManager.
  val context = UTSAndroid.getAppContext() ?: return null
  return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

fun updateDownloadNotification(percent: Number, text: String): Unit {
  // Does nothing without a context, or when notifications are disabled for the app. On API 26+ the
  // channel is created on every call, and reusing the same id does not add a second channel.
  val nm = dlNotificationManager() ?: return
  if (!nm.areNotificationsEnabled()) return
  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    nm.createNotificationChannel(
      NotificationChannel(DL_NOTI_CHANNEL, "更新下载", NotificationManager.IMPORTANCE_LOW)
    )
  }
  val context = UTSAndroid.getAppContext()!!
  val builder = NotificationCompat.Builder(context, DL_NOTI_CHANNEL)
  builder.setSmallIcon(context.getApplicationInfo().icon)
  builder.setContentTitle("正在下载更新")
  builder.setContentText(text)
  // The maximum is fixed at 100, so percent is expected in 0..100. For example, 42.9 shows as 42.
  builder.setProgress(100, percent.toInt(), false)
  // The ongoing flag keeps the notification from being swiped away until
  // cancelDownloadNotification. onlyAlertOnce keeps repeated progress updates silent.
  builder.setOngoing(true)
  builder.setOnlyAlertOnce(true)
  nm.notify(DL_NOTI_ID.toInt(), builder.build())
}

fun cancelDownloadNotification(): Unit {
  val nm = dlNotificationManager() ?: return
  nm.cancel(DL_NOTI_ID.toInt())
}

fun openExternalUrl(url: String): Boolean {
  val context = UTSAndroid.getAppContext() ?: return false
  try {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setData(Uri.parse(url))
    // NEW_TASK is needed because the activity is started from the application context, not from an
    // activity. Any throwable, for example when no app handles the URL, returns false.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
    return true
  } catch (e: Throwable) {
    return false
  }
}

// cacheMatch：.apk / .tmp / wm_compose_ 前缀恒匹配；withShots 时另匹配 wm_shot_ 前缀
fun cacheMatch(name: String, withShots: Boolean): Boolean {
  // These checks are case-sensitive, so "A.APK" does not match.
  if (name.endsWith(".apk")) return true
  if (name.endsWith(".tmp")) return true
  if (name.startsWith("wm_compose_")) return true
  if (withShots && name.startsWith("wm_shot_")) return true
  return false
}

// walkCache：最多递归 4 层；匹配文件累计 acc[0] 字节数、acc[1] 个数；del 时删除
fun walkCache(f: File?, del: Boolean, acc: UTSArray<Number>, depth: Number, withShots: Boolean, force: Boolean): Unit {
  // Roots start at depth 0, so cacheDir/a/b/c/x.tmp sits at depth 4 and is counted, while anything
  // one level deeper is skipped. A null root, such as a missing external directory, is skipped.
  if (f == null || depth > 4 || !f.exists()) { return }
  if (f.isDirectory()) {
    // listFiles returns null when the directory cannot be read, and such a directory is skipped.
    f.listFiles()?.let { files ->
      // 进入 uni-download 目录后其下全部文件强制匹配
      val fforce = force || f.name == "uni-download"
      for (ch in files) {
        walkCache(ch, del, acc, depth + 1, withShots, fforce)
      }
    }
  } else {
    // 非强制时只统计 cacheMatch 命中的文件
    if (!force && !cacheMatch(f.name, withShots)) { return }
    // Size and count are added before the delete attempt and whatever its outcome, so the totals
    // describe matched files.
    acc[0] = acc[0] + f.length()
    acc[1] = acc[1] + 1
    if (del) { try { f.delete() } catch (_e: Throwable) {} }
  }
}

// sweepDirs：遍历 cacheDir + externalCacheDir + filesDir + externalFilesDir → 返回 "字节数,个数"；del=true 时删除
fun sweepDirs(del: Boolean, withShots: Boolean): String {
  val context = UTSAndroid.getAppContext() ?: return "0,0"
  // acc is shared by all four walks, so the totals are summed across the directories.
  val acc = _uA<Number>(0, 0)
  walkCache(context.getCacheDir(), del, acc, 0, withShots, false)
  walkCache(context.getExternalCacheDir(), del, acc, 0, withShots, false)
  walkCache(context.getFilesDir(), del, acc, 0, withShots, false)
  walkCache(context.getExternalFilesDir(null), del, acc, 0, withShots, false)
  // For example, three matched files totalling 2048 bytes give "2048,3".
  return acc[0].toString(10) + "," + acc[1].toString(10)
}

// apkCacheSweep：不含 wm_shot_；del=false 时只统计不删
fun apkCacheSweep(del: Boolean): String {
  return sweepDirs(del, false)
}
// startupSweep：启动时真删，含 wm_shot_
fun startupSweep(): String {
  return sweepDirs(true, true)
}
// deleteFileQuiet：路径删文件（仅文件，不删目录）→ 返回是否成功
fun deleteFileQuiet(path: String): Boolean {
  // An empty path returns false without touching the file system, and a path naming a directory
  // also returns false.
  if (path.length == 0) { return false }
  try {
    val f = File(path)
    return f.exists() && !f.isDirectory() && f.delete()
  } catch (e: Throwable) {
    return false
  }
}

// 安装前清理：真删匹配的缓存文件，不含 wm_shot_
fun apkSweepOnInstall(): String {
  return sweepDirs(true, false)
}
