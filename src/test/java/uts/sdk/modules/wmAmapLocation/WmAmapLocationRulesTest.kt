package uts.sdk.modules.wmAmapLocation

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules the jobs rest on that a job test does not reach.
@RunWith(RobolectricTestRunner::class)
class WmAmapLocationRulesTest {
  @Test
  fun toDmsCarriesAtSixty() {
    assertEquals("30/1,30/1,0/10000", toDms(30.5))
    // 59.99996″ rounds to 60″: a minute more; 60′ is a degree more.
    assertEquals("30/1,0/1,0/10000", toDms(29.99999999))
    assertEquals("12/1,35/1,0/10000", toDms(12.58333333))
  }

  @Test
  fun roundX10000AndIntStr() {
    // Half rounds up (2.5 → 3, not to even).
    assertEquals(listOf(0.0, 3.0), listOf(0.00004, 0.00025).map { roundX10000(it).toDouble() })
    assertEquals("510000", intStr(510000.0))
    assertEquals("-3", intStr(-3.7))
  }

  @Test
  fun cacheMatchRules() {
    assertEquals(
      listOf(true, true, true, false, true, false),
      listOf("a.apk", "b.tmp", "wm_compose_1.jpg", "wm_shot_1.jpg", "wm_shot_1.jpg", "a.apk.bak")
        .mapIndexed { i, n -> cacheMatch(n, i == 4) }
    )
  }
}
