/*
 * Checks the textarea's pure helpers without a view: the adjust-position planner, colour and pixel
 * parsing, truthiness and conversion between logical and native pixels. plan builds parent
 * snapshots nearest first, fixes the window at 800 and the caret height at 40, and flattens the
 * result into shouldAdjust, the parent plans and rootTranslateY, so one string states the whole
 * plan. It runs at xhdpi so fallbacks that use the density see 2.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uts.UTSArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class UniAndroidTextareaRulesTest {
  /**
   * One scrollable ancestor: index counts from the nearest, scrollTop is its offset, and it can
   * scroll up to scrollHeight - height.
   */
  private fun parent(index: Int, scrollTop: Number, height: Number, scrollHeight: Number) =
    UniAndroidAdjustPositionParentSnapshot().apply {
      this.index = index
      this.scrollTop = scrollTop
      this.height = height
      this.scrollHeight = scrollHeight
    }

  private fun plan(
    keyboard: Number, rectY: Number, spacing: Number, parents: List<UniAndroidAdjustPositionParentSnapshot>,
    allowRoot: Boolean = true, allowRootAfterParent: Boolean = true, maxDistance: Number = 1000
  ): String {
    val snapshots = UTSArray<UniAndroidAdjustPositionParentSnapshot>()
    parents.forEach { snapshots.push(it) }
    // 800 is the window height and 40 the height added to rectY; the three flags and limits come
    // last.
    val plan = createAndroidAdjustPositionPlan(800, keyboard, rectY, 40, spacing, snapshots, allowRoot, allowRootAfterParent, maxDistance)
    return "${plan.shouldAdjust} ${summarizeAndroidParentPlans(plan.parentPlans)} ${plan.rootTranslateY.toDouble()}"
  }

  @Test
  fun adjustPlan() {
    // Window 800, keyboard 300: the cursor (rectY + 40 + spacing) must end at 500.
    assertEquals("false  0.0", plan(300, 400, 0, listOf()))
    // Cursor bottom 640 against the 500 limit: 140 to make up, all by the page-body when no parent
    // can scroll.
    assertEquals("true  140.0", plan(300, 600, 0, listOf()))
    // Parents nearest first, each within its scroll range, then the page-body.
    val parents = listOf(parent(0, 10, 200, 270), parent(1, 0, 800, 850))
    // 140 needed: #0 goes from 10 to 70 (270 - 200), giving 60; #1 goes from 0 to 50, giving 50;
    // the page-body moves the other 30.
    assertEquals("true #0(top=70);#1(top=50) 30.0", plan(300, 600, 0, parents))
    // Without the root after a parent, the remaining 30 is not made up.
    assertEquals("true #0(top=70);#1(top=50) 0.0", plan(300, 600, 0, parents, allowRootAfterParent = false))
    // With no parent moved, the root still takes all 140.
    assertEquals("true  140.0", plan(300, 600, 0, listOf(), allowRootAfterParent = false))
    assertEquals("false  0.0", plan(300, 600, 0, listOf(), allowRoot = false))
    // With maxDistance 60, only #0's 60 px is planned.
    assertEquals("true #0(top=70) 0.0", plan(300, 600, 0, parents, maxDistance = 60))
    // The restore plan (keyboard 0, spacing 0): what the cursor needs with no keyboard.
    assertEquals("true #0(top=50) 0.0", plan(0, 800, 0, parents, allowRoot = false))
  }

  @Test
  fun colourAndPixelParsing() {
    // Three-digit hex doubles each digit and gets full alpha.
    assertEquals(0xff112233.toInt(), parseAndroidColorValue("#123"))
    assertEquals(0xff3393e2.toInt(), parseAndroidColorValue(" #3393E2 "))
    // Eight-digit hex reads as RRGGBBAA and becomes ARGB, with 80 as the top byte.
    assertEquals(0x80112233.toInt(), parseAndroidColorValue("#11223380"))
    assertEquals(0xff010203.toInt(), parseAndroidColorValue("rgb(1, 2, 3)"))
    // Alpha 0.5 becomes 0x80.
    assertEquals(0x80010203.toInt(), parseAndroidColorValue("rgba(1,2,3,0.5)"))
    assertEquals(0xffff0000.toInt(), parseAndroidColorValue("red"))
    // Each bad string, including channel 256 and alpha 2, gives null; the string doubles as the
    // failure message.
    for (bad in listOf("", "#12", "#12345g", "rgb(1,2)", "rgb(256,0,0)", "rgba(1,2,3,2)", "nope")) {
      assertNull(bad, parseAndroidColorValue(bad))
    }
    assertEquals(120.0, parsePixelStyleValue("120px"))
    // Only px values parse.
    assertNull(parsePixelStyleValue("12em"))
  }

  @Test
  fun booleansAndPixelConversion() {
    // The empty string counts as true; false, the strings false and 0, zero, NaN and null count as
    // false.
    assertTrue(toBoolean(true) && toBoolean("") && toBoolean(1))
    assertFalse(toBoolean(false) || toBoolean("false") || toBoolean("0") || toBoolean(0) || toBoolean(Double.NaN) || toBoolean(null))
    // The ratio of the window heights, or the density (2) until both are known.
    assertEquals(30.0, convertAndroidLogicalToNativePx(10, 1500, 500).toDouble(), 0.0)
    assertEquals(10.0, convertAndroidNativePxToLogicalPx(30, 1500, 500).toDouble(), 0.0)
    // With either height 0, the density 2 is used: 10 becomes 20 and 30 becomes 15.
    assertEquals(20.0, convertAndroidLogicalToNativePx(10, 0, 500).toDouble(), 0.0)
    assertEquals(15.0, convertAndroidNativePxToLogicalPx(30, 1500, 0).toDouble(), 0.0)
  }
}
