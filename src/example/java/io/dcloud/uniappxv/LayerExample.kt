/*
 * Renders a layer over a striped backdrop into a PNG. The root holds four 75 px stripes with a
 * 300×300 TestHost above them. A Card joins the host's layer list and gets both parent views, then
 * its layout, look, transform, insets and blur radius. The main looper is then idled so work
 * posted by these setters runs before the root is drawn into a bitmap.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Draws a card layer, in the tests' host view, with a backdrop blur over coloured stripes and writes a PNG to -Dout.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LayerExample {
  // A concrete layer: a title and a dot in its content box.
  class Card : BaseLayer() {
    private var parent: NativeHost? = null
    override fun getParentView() = parent
    override fun setParentView(parent: NativeHost?) { this.parent = parent }
    /**
     * Coordinates are from the content node's top-left: the circle of radius 20 at (20, 20) fills
     * 0 to 40, and the text starts at x 56, 16 px past it, with its baseline at y 32.
     */
    override fun updateContent() {
      val paint = Paint(Paint.ANTI_ALIAS_FLAG)
      getContentNode().draw {
        paint.color = Color.WHITE
        drawCircle(20f, 20f, 20f, paint)
        paint.color = Color.BLACK
        paint.textSize = 28f
        drawText("Layer", 56f, 32f, paint)
      }
    }
  }

  @Test
  fun draw() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val root = FrameLayout(activity)
    val stripes = LinearLayout(activity)
    for (c in intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE)) {
      stripes.addView(View(activity).apply { setBackgroundColor(c) }, LinearLayout.LayoutParams(75, 300))
    }
    root.addView(stripes)
    val host = TestHost(activity)
    // Added after the stripes, so the host and its layers draw over them.
    root.addView(host, FrameLayout.LayoutParams(300, 300))
    activity.setContentView(root, FrameLayout.LayoutParams(300, 300))

    val card = Card()
    host.layers.add(card)
    card.setParentView(host)
    card.setRealParentView(host)
    // Before its transform the card spans x 50 to 250 and y 90 to 210 of the host.
    card.setLayoutSize(LayoutSize(50, 90, 200, 120))
    card.setBackground(GradientDrawable().apply { setColor(0x55FFFFFF); cornerRadius = 16f; setStroke(2, Color.WHITE) })
    card.setPadding(20, 20, 20, 20)
    card.setAlpha(0.9f)
    card.setTransform(TransformSpec(rotate = -8f, scaleX = 1.1f, scaleY = 1.1f))
    // An inset of 4 on each side leaves a 192×112 backdrop area inside the 200×120 card.
    card.setInsets(4, 4, 4, 4)
    card.setBackdropBlurRadius(12f)
    shadowOf(Looper.getMainLooper()).idle()

    val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    // Without -Dout the PNG goes to layer.png in the working directory.
    val out = File(System.getProperty("out") ?: "layer.png")
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("wrote ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
  }
}
