/*
 * Renders a TestLayer inside a TestHost with Robolectric's native graphics and checks single
 * pixels of the bitmap. The first test covers background, padding, alpha and a scale-and-move
 * transform. The second covers the cases that draw nothing: invisible, negative alpha, no real
 * parent view and zero width. In each, the layer's content is expected to draw blue.
 */
package io.dcloud.uniappxv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class BaseLayerDrawTest {
  private val host = TestHost(RuntimeEnvironment.getApplication())

  /**
   * A layer at (20, 30) that is 100 by 50 spans x 20..120 and y 30..80; with 10 px of padding, its
   * content covers x 30..110 and y 40..70.
   */
  private fun layer(): TestLayer = run { layoutHost(host); host.add(TestLayer(), LayoutSize(20, 30, 100, 50)) }.apply {
    setBackground(ColorDrawable(Color.RED))
    setPadding(10, 10, 10, 10)
  }

  @Test
  fun drawsBackgroundAndPaddedContentWithAlphaAndTransform() {
    val l = layer()
    var b = render(host)
    assertEquals(Color.RED, b.getPixel(25, 35))    // padding shows the background
    assertEquals(Color.BLUE, b.getPixel(30, 40))   // content starts at the padding
    assertEquals(Color.BLUE, b.getPixel(109, 69))
    assertEquals(Color.RED, b.getPixel(115, 75))
    assertEquals(0, b.getPixel(19, 29))            // nothing outside the layer
    assertEquals(0, b.getPixel(120, 80))

    l.setAlpha(0.5f)
    b = render(host)
    // With alpha 0.5, the blue content's alpha lands on 127 of 255, while its blue channel stays
    // full.
    assertEquals(127, Color.alpha(b.getPixel(60, 50)))
    assertEquals(255, Color.blue(b.getPixel(60, 50)))

    // Width scaled by 2 about the centre and moved 30 right: x 0..200, padding 20 wide.
    l.setAlpha(1f)
    l.setTransform(TransformSpec(translateX = 30f, scaleX = 2f))
    b = render(host)
    assertEquals(Color.RED, b.getPixel(10, 55))
    assertEquals(Color.BLUE, b.getPixel(25, 55))
    assertEquals(Color.BLUE, b.getPixel(175, 55))
    assertEquals(Color.RED, b.getPixel(190, 55))
    // At y 35 the top padding is still red, and y 85 stays empty, because the scale acts on width
    // only.
    assertEquals(Color.RED, b.getPixel(100, 35))
    assertEquals(0, b.getPixel(100, 85))
  }

  @Test
  fun drawsNothingHiddenEmptyOrWithoutParentView() {
    val l = layer()
    l.setVisibility(View.INVISIBLE)
    // A layer set to INVISIBLE reports GONE.
    assertEquals(View.GONE, l.getVisibility())
    assertEquals(0, render(host).getPixel(60, 50))
    l.setVisibility(View.VISIBLE)
    l.setAlpha(-1f)
    assertEquals(0, render(host).getPixel(60, 50))
    l.setAlpha(1f)
    // Without a real parent view, the layer draws nothing and reports GONE.
    l.setRealParentView(null)
    assertEquals(0, render(host).getPixel(60, 50))
    assertEquals(View.GONE, l.getVisibility())

    // A layer of zero width draws nothing, even with a red background.
    host.add(TestLayer(), LayoutSize(0, 0, 0, 50)).setBackground(ColorDrawable(Color.RED))
    assertEquals(0, render(host).getPixel(0, 0))
  }
}
