package uts.sdk.modules.DCloudUniForm

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import io.dcloud.uts.toString

import kotlin.math.max
import kotlin.math.min

/**
 * A scrollable parent as read before an adjustment, in logical px. index is its place in the
 * helper's parent list, nearest first.
 */
internal open class UniAndroidAdjustPositionParentSnapshot : UTSObject() {
    @JsonNotNull
    var index: Number = 0
    @JsonNotNull
    var y: Number = 0
    @JsonNotNull
    var height: Number = 0
    @JsonNotNull
    var scrollTop: Number = 0
    @JsonNotNull
    var scrollLeft: Number = 0
    @JsonNotNull
    var scrollHeight: Number = 0
}

/**
 * The scrollTop (logical px) the parent at index is to be scrolled to.
 */
internal open class UniAndroidAdjustPositionParentPlan(
    @JsonNotNull
    var index: Number,
    @JsonNotNull
    var scrollTop: Number,
) : UTSObject()

/**
 * rootTranslateY is how far (logical px) the page-body moves up.
 */
internal open class UniAndroidAdjustPositionPlan(
    @JsonNotNull
    var shouldAdjust: Boolean,
    @JsonNotNull
    var parentPlans: UTSArray<UniAndroidAdjustPositionParentPlan>,
    @JsonNotNull
    var rootTranslateY: Number,
) : UTSObject()

/**
 * Logical px throughout. The cursor bottom plus the spacing (rectY + cursorBottomOffset +
 * cursorSpacing) must end at or above the keyboard top (windowHeight - keyboardHeight). The
 * distance missing, capped at maxAdjustDistance, is taken first by the parents, nearest first, each
 * scrolled down as far as its remaining scroll range allows; what is left moves the page-body up,
 * when allowRootTranslate is set and, if a parent scrolled, allowRootTranslateAfterParentScroll too.
 * For example, window 800, keyboard 300, rectY 600, offset 40, spacing 0 and one parent with 60 left
 * to scroll: the parent scrolls 60 and the page-body moves 80. With keyboard 0 and spacing 0 the same
 * rules give the restore plan: parents scroll only as far as the cursor needs with no keyboard, and
 * none when it already shows.
 */
internal fun createAndroidAdjustPositionPlan(
    windowHeight: Number,
    keyboardHeight: Number,
    rectY: Number,
    cursorBottomOffset: Number,
    cursorSpacing: Number,
    parentSnapshots: UTSArray<UniAndroidAdjustPositionParentSnapshot>,
    allowRootTranslate: Boolean,
    allowRootTranslateAfterParentScroll: Boolean,
    maxAdjustDistance: Number
): UniAndroidAdjustPositionPlan {
    val keyboardTop = windowHeight.toDouble() - keyboardHeight.toDouble()
    val targetBottom = rectY.toDouble() + cursorBottomOffset.toDouble() + cursorSpacing.toDouble()
    var remaining = min(max(0.0, targetBottom - keyboardTop), max(0.0, maxAdjustDistance.toDouble()))
    val parentPlans = UTSArray<UniAndroidAdjustPositionParentPlan>()
    for (snapshot in parentSnapshots) {
        if (remaining <= 0) {
            break
        }
        val scrollRange = max(0.0, snapshot.scrollHeight.toDouble() - snapshot.height.toDouble() - snapshot.scrollTop.toDouble())
        val distance = min(remaining, scrollRange)
        if (distance > 0) {
            parentPlans.push(UniAndroidAdjustPositionParentPlan(snapshot.index, snapshot.scrollTop.toDouble() + distance))
            remaining -= distance
        }
    }
    var rootTranslateY = 0.0
    if (remaining > 0 && allowRootTranslate && (parentPlans.isEmpty() || allowRootTranslateAfterParentScroll)) {
        rootTranslateY = remaining
    }
    return UniAndroidAdjustPositionPlan(parentPlans.isNotEmpty() || rootTranslateY > 0, parentPlans, rootTranslateY)
}

/**
 * For the trace: "#index(y=..,height=..,top=..,left=..,scrollHeight=..)" per parent, joined by ";".
 */
internal fun summarizeAndroidParentSnapshots(snapshots: UTSArray<UniAndroidAdjustPositionParentSnapshot>): String {
    return snapshots.joinToString(";") {
        "#${it.index.toString(10)}(y=${it.y.toString(10)},height=${it.height.toString(10)},top=${it.scrollTop.toString(10)},left=${it.scrollLeft.toString(10)},scrollHeight=${it.scrollHeight.toString(10)})"
    }
}

/**
 * For the trace: "#index(top=..)" per plan, joined by ";".
 */
internal fun summarizeAndroidParentPlans(plans: UTSArray<UniAndroidAdjustPositionParentPlan>): String {
    return plans.joinToString(";") { "#${it.index.toString(10)}(top=${it.scrollTop.toString(10)})" }
}
