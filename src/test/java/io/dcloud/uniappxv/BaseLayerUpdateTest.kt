/*
 * Checks how a TestLayer batches dirty marks into flushes posted on the main looper. Several marks
 * in one frame give a single posted task, one content update and one host invalidation. A mark
 * after a flush posts again, and a pure move leaves the content recording as it was. runPosted
 * drains the looper one task at a time and returns how many tasks ran.
 */
package io.dcloud.uniappxv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class BaseLayerUpdateTest {
  private val host = TestHost(RuntimeEnvironment.getApplication()).also { layoutHost(it) }
  private val layer = host.add(TestLayer(), LayoutSize(0, 0, 100, 50))

  private fun runPosted(): Int {
    var n = 0
    val looper = shadowOf(Looper.getMainLooper())
    while (!looper.isIdle) { looper.runOneTask(); n++ }
    return n
  }

  @Test
  fun marksInOneFrameGiveOneFlush() {
    // Render and drain first, so the counters start from a state with nothing pending.
    render(host)
    runPosted()
    val updates = layer.contentUpdates
    val invalidations = host.invalidations
    layer.color = Color.GREEN
    layer.markDirty(DirtyType.CONTENT)
    layer.markDirty(DirtyType.BACKGROUND)
    layer.setLayoutSize(LayoutSize(0, 0, 150, 60))
    layer.markDirty(DirtyType.CONTENT)
    // A mark does not update the content at once; the update waits for the posted task.
    assertEquals(updates, layer.contentUpdates)
    assertEquals(1, runPosted())
    assertEquals(updates + 1, layer.contentUpdates)
    assertEquals(invalidations + 1, host.invalidations)
    // The content was re-recorded at the new size.
    assertEquals(Color.GREEN, render(host).getPixel(140, 55))
  }

  @Test
  fun laterMarksPostAgainAndMovesOnlyPlaceNodes() {
    val background = ColorDrawable(Color.RED)
    layer.setBackground(background)
    render(host)
    layer.markDirty(DirtyType.CONTENT)
    // Each mark made after a flush posts its own task.
    assertEquals(1, runPosted())
    layer.markDirty(DirtyType.CONTENT)
    assertEquals(1, runPosted())
    val updates = layer.contentUpdates

    // A pure move flushes node bounds only; the recordings are kept.
    layer.setLayoutSize(LayoutSize(20, 10, 100, 50))
    assertEquals(1, runPosted())
    // The content update count is unchanged after the move, yet the layer now at (20, 10) draws
    // blue at (110, 55).
    assertEquals(updates, layer.contentUpdates)
    assertEquals(Color.BLUE, render(host).getPixel(110, 55))

    // A background that invalidates itself is recorded again at the next draw.
    layer.setPadding(5, 5, 5, 5)
    background.color = Color.YELLOW
    assertEquals(Color.YELLOW, render(host).getPixel(22, 12))
  }
}
