package io.dcloud.uniappxv

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class BackdropBlurTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val root = FrameLayout(activity)
  private val host = TestHost(activity)
  // No background and a transparent content: all the layer shows is its backdrop.
  private val layer = TestLayer(Color.TRANSPARENT)

  init {
    // Red on the left half, blue on the right, the host with the layer over the middle.
    val stripes = LinearLayout(activity)
    stripes.addView(colorView(activity, Color.RED), LinearLayout.LayoutParams(100, 200))
    stripes.addView(colorView(activity, Color.BLUE), LinearLayout.LayoutParams(100, 200))
    root.addView(stripes)
    root.addView(host, LayoutParams(200, 200))
    activity.setContentView(root, LayoutParams(200, 200))
    host.add(layer, LayoutSize(50, 50, 100, 100))
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun drawn(x: Int, y: Int): Int {
    shadowOf(Looper.getMainLooper()).idle()
    return render(root).getPixel(x, y)
  }

  @Test
  fun blursWhatLiesBehindInsideTheLayer() {
    // The radius is set while the host is out of the window; attached, it blurs what the window
    // shows.
    root.removeView(host)
    layer.setBackdropBlurRadius(10f)
    root.addView(host, LayoutParams(200, 200))
    val middle = drawn(100, 100)
    assertTrue(Color.red(middle) in 90..170 && Color.blue(middle) in 90..170)
    assertTrue(Color.blue(drawn(95, 100)) in 30..127)   // red side, still tinted blue
    assertTrue(Color.blue(drawn(85, 100)) in 10..40)    // 1.5 radii off: the radius is the deviation
    assertEquals(Color.RED, drawn(95, 40))              // above the layer: untouched
    assertEquals(Color.BLUE, drawn(100, 160))           // below it
    // The host scrolled 40 px right: the layer lies over 90..190, the edge at 100 blurred there.
    host.scrollTo(-40, 0)
    layer.refreshBackdrop()
    val edge = drawn(100, 100)
    assertTrue(Color.red(edge) in 90..170 && Color.blue(edge) in 90..170)
  }

  @Test
  fun radiusZeroReleasesAndInsetsBoundTheBlur() {
    layer.setBackdropBlurRadius(10f)
    layer.setInsets(0, 20, 0, 0)
    assertEquals(Color.RED, drawn(98, 60))
    assertTrue(Color.blue(drawn(98, 80)) > 30)
    layer.setBackdropBlurRadius(0f)
    assertEquals(Color.RED, drawn(98, 80))
    // A fresh blur follows a move of the layer.
    layer.setBackdropBlurRadius(10f)
    layer.setLayoutSize(LayoutSize(0, 50, 100, 100))
    assertTrue(Color.blue(drawn(98, 130)) > 30)
    assertEquals(Color.BLUE, drawn(110, 130))
  }
}
