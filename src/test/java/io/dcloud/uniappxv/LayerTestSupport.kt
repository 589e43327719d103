/*
 * Gives layer tests a host view and a concrete layer to drive BaseLayer through, plus helpers that
 * lay out a view and draw it into a bitmap. TestHost keeps the layers it is given in a list, hands
 * each one its parents and size through add, and in dispatchDraw paints them after its child
 * views, each shifted to its layout x and y. It counts invalidateLayers and sortLayers calls so
 * tests can check how often a layer asks for them. layoutHost gives a view exact sizes that match
 * render's default bitmap.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

// A host view as a library caller writes it: draws its layers by z-index, each at its x, y.
class TestHost(context: Context) : FrameLayout(context), NativeHost {
  val layers = mutableListOf<BaseLayer>()
  var invalidations = 0
  var sorts = 0

  init { setWillNotDraw(false) }

  /**
   * Appends the layer last, so it draws on top until sortLayers reorders, and makes this host both
   * parent and real parent before the size is set.
   */
  fun add(layer: TestLayer, size: LayoutSize): TestLayer {
    layers.add(layer)
    layer.setParentView(this)
    layer.setRealParentView(this)
    layer.setLayoutSize(size)
    return layer
  }

  override fun dispatchDraw(canvas: Canvas) {
    super.dispatchDraw(canvas)
    for (l in layers) {
      // A layer with no layout size yet is skipped.
      val s = l.getLayoutSize() ?: continue
      // Restoring to the saved count undoes the translate, so a layer at (10, 20) does not shift
      // the next layer drawn.
      val count = canvas.save()
      canvas.translate(s.x.toFloat(), s.y.toFloat())
      l.draw(canvas)
      canvas.restoreToCount(count)
    }
  }

  override fun isRealNativeView() = true
  override fun getAndroidView(): ViewGroup = this
  override fun getRealParentView(): ViewGroup? = parent as? ViewGroup
  override fun getParentView(): NativeHost? = null
  override fun invalidateLayers() { invalidations++; invalidate() }
  /**
   * sortBy is stable, so layers with equal z-index keep the order they were added in.
   */
  override fun sortLayers() { sorts++; layers.sortBy { it.getZIndex() } }
}

// A concrete layer: its content is a rectangle of one colour filling the content node.
class TestLayer(var color: Int = Color.BLUE) : BaseLayer() {
  private var parent: NativeHost? = null
  var contentUpdates = 0

  override fun getParentView() = parent
  override fun setParentView(parent: NativeHost?) { this.parent = parent }

  override fun updateContent() {
    contentUpdates++
    getContentNode().draw { drawColor(color) }
  }
}

/**
 * Draws the whole view, with layers over its children, into a new ARGB bitmap of the given size.
 */
fun render(view: View, width: Int = 200, height: Int = 200): Bitmap {
  val b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  view.draw(Canvas(b))
  return b
}

fun layoutHost(host: View, width: Int = 200, height: Int = 200) {
  host.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
  host.layout(0, 0, width, height)
}

fun colorView(context: Context, color: Int) = View(context).apply { setBackgroundColor(color) }

