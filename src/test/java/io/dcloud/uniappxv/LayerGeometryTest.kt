package io.dcloud.uniappxv

import android.app.Activity
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.widget.FrameLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LayerGeometryTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = TestHost(activity)
  private val layer = host.add(TestLayer(), LayoutSize(10, 20, 100, 50))

  private fun mapped(m: Matrix, x: Float, y: Float) = floatArrayOf(x, y).also { m.mapPoints(it) }

  @Test
  fun boundsWindowMatrixAndZOrder() {
    val out = RectF()
    layer.setInsets(10, 10, 10, 10)
    assertTrue(layer.getLocalBounds(out))
    assertEquals(RectF(10f, 10f, 90f, 40f), out)

    // The host sits 30, 40 into the page; the layer adds its own place and transform.
    val page = FrameLayout(activity)
    page.addView(host, FrameLayout.LayoutParams(200, 200).apply { leftMargin = 30; topMargin = 40 })
    activity.setContentView(page)
    shadowOf(Looper.getMainLooper()).idle()
    layer.setTransform(TransformSpec(translateX = 5f))
    val m = Matrix()
    assertTrue(layer.getWindowMatrix(m))
    val loc = IntArray(2).also { host.getLocationInWindow(it) }
    assertArrayEquals(floatArrayOf(loc[0] + 15f, loc[1] + 20f), mapped(m, 0f, 0f), 0.01f)

    // Raising the z-index re-sorts the host, so the blue layer now draws over the green one.
    val green = host.add(TestLayer(Color.GREEN), LayoutSize(10, 20, 100, 50))
    green.setZIndex(0)
    assertEquals(0, host.sorts)
    assertEquals(Color.GREEN, render(host).getPixel(50, 40))
    layer.setZIndex(1)
    assertEquals(1, host.sorts)
    assertEquals(Color.BLUE, render(host).getPixel(50, 40))
  }

  @Test
  fun geometryRules() {
    val out = RectF()
    layer.setInsets(60, 0, 40, 0)
    assertFalse(layer.getLocalBounds(out))
    assertFalse(layer.getWindowMatrix(Matrix()))   // not attached

    // Bounds points come from a BoundsDrawable background, or a layer of a LayerDrawable.
    val points = FloatArray(2) { 7f }
    layer.setBackground(ColorDrawable(Color.RED))
    assertFalse(layer.getBoundsPoints(points))
    assertArrayEquals(floatArrayOf(0f, 0f), points, 0f)
    val outline = object : ColorDrawable(), BoundsDrawable {
      override fun getBoundsPoints(outPoints: FloatArray): Boolean { outPoints[0] = 3f; outPoints[1] = 4f; return true }
    }
    layer.setBackground(LayerDrawable(arrayOf<Drawable>(ColorDrawable(), outline)))
    assertTrue(layer.getBoundsPoints(points))
    assertArrayEquals(floatArrayOf(3f, 4f), points, 0f)

    // Skew pivots on the origin: the centre (50, 25) stays, a point 10 below it moves 10 right.
    val m = Matrix()
    TransformUtils.applyTransform(m, TransformSpec(skewX = 45f), layer.getTransformOrigin())
    assertArrayEquals(floatArrayOf(50f, 25f), mapped(m, 50f, 25f), 0.01f)
    assertArrayEquals(floatArrayOf(60f, 35f), mapped(m, 50f, 35f), 0.01f)
    // rotateY 60 turns the right edge away: both edges close in, the far one looks shorter.
    m.reset()
    TransformUtils.applyTransform(m, TransformSpec(rotateY = 60f), floatArrayOf(0f, 0f))
    val far = mapped(m, 100f, 100f)
    val near = mapped(m, -100f, 100f)
    assertTrue(far[0] in 30f..50f && near[0] in -100f..-50f && far[1] < 100f && near[1] > 100f)
    // A custom origin is kept when the size changes.
    layer.setTransformOrigin(floatArrayOf(0f, 0f))
    layer.setLayoutSize(LayoutSize(10, 20, 300, 300))
    shadowOf(Looper.getMainLooper()).idle()
    assertArrayEquals(floatArrayOf(0f, 0f), layer.getTransformOrigin(), 0f)
  }
}
