/*
 * Keeps a focused native input element visible above the Android soft keyboard by scrolling its
 * scrollable ancestors and translating the page-body view upward, then undoing both afterwards.
 * State that must survive switching between elements is kept in the companion and shared by every
 * instance: the owning helper, the page-body view with its original translationY, and one restore
 * record per scrolled parent. Callers first call prepareForEditing, which makes this instance the
 * owner and bumps a generation counter. adjustForKeyboardHeight then measures the covered area,
 * builds plans with createAndroidAdjustPositionPlan, applies them and stores a resetPosition
 * closure. Keyboard animation callbacks scale the translation by progress, and the reset methods
 * and destroy put parents and page-body back, with most entry points ignored unless this instance
 * owns the session and the generation matches.
 */
package uts.sdk.modules.DCloudUniForm

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent

import androidx.core.view.ScrollingView

import io.dcloud.uniappxv.runtime.DOMRect
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase
import io.dcloud.uts.unaryMinus

/**
 * resolveCursorBottomOffset receives the target rect height and the visible page-body height in
 * logical units, and returns how far below the rect top the cursor bottom lies;
 * adjustForKeyboardHeight clamps the result to [0, rect height].
 */
class UniAndroidAdjustPositionHelper(
    private val element: UniNativeViewElement,
    private var resolveCursorBottomOffset: (rectHeight: Number, visibleHeight: Number) -> Number
) {
    /**
     * Shared by all helpers on purpose, so a second input on the same page-body can take over the
     * first one's translation and restore records instead of snapping back to the origin.
     */
    companion object {
        /**
         * The single session owner; ownsSession compares against it, prepareForEditing sets it and
         * destroy clears it only if it still points at that instance.
         */
        private var activeHelper: UniAndroidAdjustPositionHelper? = null
        private var sessionPageBodyView: View? = null
        /**
         * Page-body translationY captured before any adjustment; every applied translation is this
         * value plus an offset, and every restore returns to it.
         */
        private var sessionPageBodyOriginTranslationY: Number = 0
        /**
         * Holds one record per parent for the whole session, so repeated adjustments keep the
         * first restore target; emptied only by clearSharedSessionState.
         */
        private var sessionParentRestores = Map<UniElement, UniAndroidAdjustPositionParentRestore>()
    }
    /**
     * Passed unchanged to createAndroidAdjustPositionPlan for the main plan only; the restore plan
     * always receives false.
     */
    private var allowRootTranslateAfterParentScroll: Boolean = false
    /**
     * Distance taken back off each computed plan: first from parent scrolls, last parent first,
     * then from the page-body translation.
     */
    private var adjustDistanceReduction: Number = 0
    fun setCursorBottomOffsetResolver(resolveCursorBottomOffset: (rectHeight: Number, visibleHeight: Number) -> Number) {
        this.resolveCursorBottomOffset = resolveCursorBottomOffset
    }
    fun setAdjustDistanceReduction(value: Number) {
        // Negative values become 0, so the reduction can never enlarge an adjustment.
        adjustDistanceReduction = Math.max(0, value)
    }
    private var systemAnimationActive: Boolean = false
    /**
     * Full upward page-body offset in native pixels (zero or negative), relative to the origin;
     * the value applied at progress 1.
     */
    private var pageBodyShownTranslationY: Number = 0
    /**
     * Multiplies pageBodyShownTranslationY while a system animation is active; set to 0 when an
     * animation starts and when the session ends.
     */
    private var systemAnimationProgress: Number = 1
    // 系统键盘动画状态；animationSessionGeneration 记录动画所属的会话世代。
    private var animationSessionGeneration: Number = -1

    fun setAllowRootTranslateAfterParentScroll(value: Boolean) {
        allowRootTranslateAfterParentScroll = value
    }

    fun setTraceCategory(value: String) {
        traceCategory = value
    }

    /**
     * Sends the message to the textarea logger when the category is exactly "textarea", and to the
     * input logger otherwise.
     */
    private fun trace(message: String) {
        val tag = element.tagName
        if (traceCategory == "textarea") {
            logAndroidTextareaAdjust("helper tag=$tag $message")
            return
        }
        logAndroidInputAdjust("helper tag=$tag $message")
    }

    /**
     * Set by resetSessionPosition; if it is still set when the keyboard height turns positive
     * again, the running animation state is dropped instead of carried to the new generation.
     */
    private var pendingSessionReset: Boolean = false
    // 每轮键盘调整会话的世代号，用于丢弃过期的调整和重置调用。
    private var sessionGeneration: Number = 0
    private var traceCategory: String = ""
    /**
     * Rebuilt on each adjustment with the nearest ancestor first; plan and snapshot indexes refer
     * to positions in this array, and the resetPosition closure looks parents up here when it
     * runs.
     */
    private var scrollAbleParents: UTSArray<UniElement> = UTSArray()
    /**
     * No-op until an adjustment that scrolls anything replaces it with a closure that scrolls the
     * parents back.
     */
    private var resetPosition: () -> Unit = fun() {
    }
    /**
     * On-screen translation just before the adjustment's own reset, used as the start value of the
     * tween so the page-body moves from where it was rather than jumping.
     */
    private var pageBodyStartTranslationY: Number = 0
    /**
     * Turning the flag on is accepted whenever this helper owns the session; turning it off only
     * when the animation belongs to the current generation, so a late end signal from an older
     * session cannot stop a newer one.
     */
    fun setSystemAnimationActive(value: Boolean) {
        if (!ownsSession()) {
            return
        }
        if (value || numberEquals(animationSessionGeneration, sessionGeneration)) {
            systemAnimationActive = value
            if (value) {
                pendingSessionReset = false
                animationSessionGeneration = sessionGeneration
                // Starting at 0 keeps the page-body at its origin until the first progress value
                // arrives.
                systemAnimationProgress = 0
            }
        }
    }
    /**
     * Progress is stored even while no animation is active, because a later adjustment during an
     * animation multiplies by it.
     */
    fun setSystemAnimationProgress(progress: Number) {
        if (!ownsSession()) {
            return
        }
        if (!numberEquals(animationSessionGeneration, sessionGeneration)) {
            return
        }
        systemAnimationProgress = progress
        if (!systemAnimationActive) {
            return
        }
        var pageBodyView = sessionPageBodyView
        if (pageBodyView !== null) {
            pageBodyView.animate().cancel()
            // Example: origin 0, shown offset -300 px, progress 0.5 gives translationY -150;
            // cancelling first stops a running tween from overwriting the value.
            pageBodyView.translationY = (sessionPageBodyOriginTranslationY + pageBodyShownTranslationY * systemAnimationProgress).toFloat()
        }
    }

    /**
     * Drops the closure without running it; clearSharedSessionState then scrolls back every parent
     * still where it was left and snaps the page-body to its origin.
     */
    fun finalizeSystemAnimation() {
        if (!ownsSession()) {
            return
        }
        if (!numberEquals(animationSessionGeneration, sessionGeneration)) {
            return
        }
        clearLocalResetPosition()
        clearSharedSessionState()
    }

    /**
     * Inside apply the receiver is the previous owner, so unqualified members below refer to that
     * helper, while session fields come from the shared companion.
     */
    fun prepareForEditing(keyboardHeight: Number) {
        val pageBodyView = resolvePageBodyView()
        activeHelper?.apply {
            // page-body 已变化时结束上一会话。
            if (sessionPageBodyView !== pageBodyView) {
                // The previous helper is still activeHelper at this point, so its own ownership
                // check passes and it can tear down the session tied to the old page-body.
                forceResetSessionPosition(sessionGeneration)
            } else if (activeHelper !== this@UniAndroidAdjustPositionHelper) {
                // 同一 page-body 上跨组件切换时接管对方已经算好的目标，不回弹原点。
                this@UniAndroidAdjustPositionHelper.pageBodyShownTranslationY = pageBodyShownTranslationY
                // Drops only the previous helper's closure, so it will not scroll parents back
                // later; the shared restore records stay for this helper to reuse.
                clearLocalResetPosition()
            }
            systemAnimationActive = false
        }
        activeHelper = this
        // Any adjust or reset call still carrying an older generation is ignored from now on.
        sessionGeneration += 1
        pendingSessionReset = false
        systemAnimationActive = false
        pageBodyView?.animate()?.cancel()
        // 首次 prepare 时锁住干净 page-body 快照；后续 prepare 不能采集上一次键盘调整后的 translation。
        captureSessionPageBodyIfNeeded()
        // With no keyboard height, the session is reset at once; systemAnimationActive was just
        // cleared, so shared state is always cleared here, which bumps the generation again.
        if (keyboardHeight <= 0) {
            resetSessionPosition()
        }
    }

    /**
     * Callers keep this value and pass it back to adjustForKeyboardHeight or resetSessionPosition
     * so delayed calls from an older session are dropped.
     */
    fun getSessionGeneration(): Number {
        return sessionGeneration
    }

    private fun ownsSession(): Boolean {
        return activeHelper === this
    }

    /**
     * The new generation invalidates queued calls from before the keyboard reappeared; a running
     * animation is re-tagged so its progress keeps applying, unless a reset was pending.
     */
    fun keyboardHeightBecamePositive() {
        if (!ownsSession()) {
            return
        }
        sessionGeneration += 1
        val generation = sessionGeneration
        if (pendingSessionReset) {
            systemAnimationActive = false
        } else if (systemAnimationActive) {
            // 系统动画进行中时让动画进度跟随新世代。
            animationSessionGeneration = generation
        }
        pendingSessionReset = false
    }

    /**
     * The default generation is always current, so only calls that pass an explicit older value
     * are discarded.
     */
    fun adjustForKeyboardHeight(
        keyboardHeight: Number,
        cursorSpacing: Number,
        sessionGeneration: Number = this.sessionGeneration,
        animated: Boolean = true
    ) {
        if (!ownsSession()) {
            return
        }
        if (!numberEquals(sessionGeneration, this.sessionGeneration)) {
            return
        }
        captureSessionPageBodyIfNeeded()
        var pageBodyView = sessionPageBodyView
        // Float from the view or a Double 0.0; read before the restore below so the tween can
        // start from the visible position.
        pageBodyStartTranslationY = if (pageBodyView !== null) pageBodyView.translationY else 0.0
        // 调整前先恢复上一次调整。
        resetElementPosition(false)
        restoreSessionPageBodyTranslation()
        pageBodyShownTranslationY = 0

        // For a zero or negative height nothing more happens: parents and page-body are already
        // restored and no new closure is stored.
        if (keyboardHeight > 0) {
            val logicalWindowHeight = element.uniPage.height
            val pageBodyTop = element.uniPage.pageBody.top
            val pageBodyBottom = element.uniPage.pageBody.bottom
            val pageBodyHeight = element.uniPage.pageBody.height
            // Logical fallbacks, used only when there is no page-body view to measure.
            var adjustWindowHeight: Number = pageBodyHeight
            var adjustKeyboardHeight: Number = keyboardHeight
            if (pageBodyView !== null) {
                // 按 pageBody 在系统可见区域中的位置计算被键盘遮挡的高度。
                val pageBodyLocation = intArrayOf(0, 0)
                val visibleFrame = Rect()
                pageBodyView.getLocationOnScreen(pageBodyLocation)
                pageBodyView.getWindowVisibleDisplayFrame(visibleFrame)
                val adjustedPageBodyTop = run {
                    // Android R+ 下扣除根 decorView 的屏幕偏移，再加上当前窗口 bounds 的 top。
                    if (Build.VERSION.SDK_INT >= 30) {
                        pageBodyView.rootView?.let { rootView ->
                            if (rootView === element.androidActivity?.window?.decorView) {
                                val rootLocation = intArrayOf(0, 0)
                                rootView.getLocationOnScreen(rootLocation)
                                val metricsBounds = element.androidActivity?.windowManager?.currentWindowMetrics?.bounds
                                if (metricsBounds !== null) {
                                    pageBodyLocation[1] -= rootLocation[1]
                                    pageBodyLocation[1] += metricsBounds.top
                                }
                            }
                        }
                    }
                    pageBodyLocation[1]
                }
                val pageBodyHeightInt = pageBodyView.height
                // 可见区域内的 pageBody 高度限制在 [0, pageBodyHeightInt] 区间。
                val clampedTop = Math.max(0, Math.min(pageBodyHeightInt, visibleFrame.bottom - adjustedPageBodyTop))
                val overlap = pageBodyHeightInt - clampedTop
                adjustWindowHeight = ValueHelper.value2dip(pageBodyHeightInt)
                adjustKeyboardHeight = ValueHelper.value2dip(overlap)
            }
            val elementRect = element.boundingClientRect
            var rect = resolveAdjustTargetRect(elementRect)
            // Visible page-body height in logical units, never negative.
            val adjustPageBodyHeight = Math.max(0, adjustWindowHeight - adjustKeyboardHeight)
            val cursorBottomOffset = resolveCursorBottomOffset(rect.height, adjustPageBodyHeight)
            // 把 cursorBottomOffset 限制在目标区域高度以内。
            val rectHeightInt = Math.max(0, rect.height)
            // Example: rect height 40 with offset 55 gives 40, with -3 gives 0; for a zero-height
            // rect only the lower bound applies.
            val cursorBottomOffsetInt = if (rectHeightInt > 0) Math.min(Math.max(0, cursorBottomOffset), rectHeightInt) else Math.max(0, cursorBottomOffset)
            val availableKeyboardHeight = Math.max(0, adjustWindowHeight - adjustKeyboardHeight - cursorBottomOffsetInt)
            // Example: window 800, keyboard 300, cursor offset 40 leaves 460, so a cursorSpacing
            // of 600 is cut to 460.
            val safeCursorSpacing = Math.min(Math.max(0, cursorSpacing), availableKeyboardHeight)
            // 光标底部或加上 cursorSpacing 后超出可见区域时，page 也作为可滚动父级。
            val shouldAdjustElementRect = cursorBottomOffsetInt > adjustPageBodyHeight || (safeCursorSpacing > 0 && rect.y + cursorBottomOffsetInt + safeCursorSpacing > adjustWindowHeight)

            collectScrollAbleParents(shouldAdjustElementRect)
            // 目标区域与可见区域有交集时才允许平移 page-body。
            val elementRectY = rect.y + rect.height
            // The page-body may move only when the target has height and overlaps the range 0 to
            // adjustWindowHeight vertically.
            val shouldAllowRootTranslate = rect.height > 0 && rect.y < adjustWindowHeight && elementRectY > 0
            val nativeWindowHeight = resolveNativeWindowHeight()
            // Native pixels per logical unit; logical scroll and translation values are multiplied
            // by it before reaching views.
            val displayDensity = ValueHelper.value2px(1)
            // 以下换算为原生像素，仅用于日志。
            val nativeRectY = convertAndroidLogicalToNativePx(
                rect.y,
                nativeWindowHeight,
                logicalWindowHeight
            )
            val nativeRectHeight = convertAndroidLogicalToNativePx(
                rect.height,
                nativeWindowHeight,
                logicalWindowHeight
            )
            val nativeKeyboardHeight = convertAndroidLogicalToNativePx(
                keyboardHeight,
                nativeWindowHeight,
                logicalWindowHeight
            )
            val nativeCursorBottomOffset = convertAndroidLogicalToNativePx(
                cursorBottomOffsetInt,
                nativeWindowHeight,
                logicalWindowHeight
            )
            val nativeCursorSpacing = convertAndroidLogicalToNativePx(
                safeCursorSpacing,
                nativeWindowHeight,
                logicalWindowHeight
            )
            val shouldAllowRootTranslateNative = nativeRectHeight > 0 && nativeRectY < nativeWindowHeight && nativeRectY + nativeRectHeight > 0
            // Each snapshot is taken before anything scrolls, and its index links plans back to
            // scrollAbleParents.
            val parentSnapshots = UTSArray<UniAndroidAdjustPositionParentSnapshot>()
            var parentSnapshotIndex = 0
            while (parentSnapshotIndex < scrollAbleParents.length) {
                val parent = scrollAbleParents[parentSnapshotIndex]
                val parentRect = parent.boundingClientRect
                parentSnapshots.push(
                    UniAndroidAdjustPositionParentSnapshot().apply {
                        index = parentSnapshotIndex
                        y = parentRect.y
                        height = parentRect.height
                        scrollTop = parent.scrollTop
                        scrollLeft = parent.scrollLeft
                        scrollHeight = parent.scrollHeight
                    }
                )
                parentSnapshotIndex += 1
            }
            // Upper bound for the total adjustment. Example: rect.y 600, offset 40, visible 460
            // gives 600; with offset 500 it gives 640.
            val maxAdjustDistance = Math.max(0, rect.y + Math.max(0, cursorBottomOffsetInt - adjustPageBodyHeight))
            val adjustPlan = createAndroidAdjustPositionPlan(
                adjustWindowHeight,
                adjustKeyboardHeight,
                rect.y,
                cursorBottomOffsetInt,
                safeCursorSpacing,
                parentSnapshots,
                shouldAllowRootTranslate,
                allowRootTranslateAfterParentScroll,
                maxAdjustDistance
            )
            // Same geometry with no keyboard, no spacing and no page-body translation; its parent
            // scrollTops become the positions restored later, through resolveRestoreScrollTop.
            val restoreAdjustPlan = createAndroidAdjustPositionPlan(
                adjustWindowHeight,
                0,
                rect.y,
                cursorBottomOffsetInt,
                0,
                parentSnapshots,
                false,
                false,
                maxAdjustDistance
            )
            // 从最后一个父容器计划开始依次扣减调整距离，剩余部分再从 page-body 平移中扣减。
            var pendingReduction = adjustDistanceReduction
            // Plans are changed in place. Example: reduction 30, last parent scrolls 20 past its
            // snapshot and becomes 0 with 10 left; the previous parent's 50 becomes 40. A plan
            // that scrolls up counts as distance 0 and is pinned to its snapshot position.
            if (pendingReduction > 0 && adjustPlan.shouldAdjust) {
                var consumeIndex = adjustPlan.parentPlans.length - 1
                while (consumeIndex >= 0 && pendingReduction > 0) {
                    val plan = adjustPlan.parentPlans[consumeIndex]
                    val snapshot = parentSnapshots[plan.index]
                    val distance = Math.max(0, plan.scrollTop.minus(snapshot.scrollTop))
                    val reducedDistance = Math.max(0, distance.minus(pendingReduction))
                    pendingReduction = pendingReduction.minus(distance.minus(reducedDistance))
                    plan.scrollTop = snapshot.scrollTop.plus(reducedDistance)
                    consumeIndex -= 1
                }
                // Only what the parents could not absorb reduces the translation; e.g. 10 left and
                // rootTranslateY 100 gives 90.
                if (pendingReduction > 0 && adjustPlan.rootTranslateY > 0) {
                    val reducedRootTranslateY = Math.max(0, adjustPlan.rootTranslateY.minus(pendingReduction))
                    pendingReduction = pendingReduction.minus(adjustPlan.rootTranslateY.minus(reducedRootTranslateY))
                    adjustPlan.rootTranslateY = reducedRootTranslateY
                }
            }

            trace("adjust logicalWindowHeight=${logicalWindowHeight.toString(10)} pageBodyTop=$pageBodyTop pageBodyBottom=$pageBodyBottom pageBodyHeight=$pageBodyHeight adjustWindowHeight=${adjustWindowHeight.toString(10)} keyboardHeight=${keyboardHeight.toString(10)} elementRectY=${elementRect.y.toString(10)} elementRectHeight=${elementRect.height.toString(10)} rectY=${rect.y.toString(10)} rectHeight=${rect.height.toString(10)} cursorBottomOffset=${cursorBottomOffsetInt.toString(10)} cursorSpacing=${safeCursorSpacing.toString(10)} allowRootTranslate=$shouldAllowRootTranslate nativeWindowHeight=${nativeWindowHeight.toString(10)} rectYPx=${nativeRectY.toString(10)} rectHeightPx=${nativeRectHeight.toString(10)} keyboardHeightPx=${nativeKeyboardHeight.toString(10)} cursorBottomOffsetPx=${nativeCursorBottomOffset.toString(10)} cursorSpacingPx=${nativeCursorSpacing.toString(10)} allowRootTranslateNative=$shouldAllowRootTranslateNative maxAdjustDistance=${maxAdjustDistance.toString(10)} adjustDistanceReduction=${adjustDistanceReduction.toString(10)} remainingReduction=${pendingReduction.toString(10)} parents=${summarizeAndroidParentSnapshots(parentSnapshots)} plans=${summarizeAndroidParentPlans(adjustPlan.parentPlans)} restorePlans=${summarizeAndroidParentPlans(restoreAdjustPlan.parentPlans)} rootTranslateY=${adjustPlan.rootTranslateY.toString(10)} shouldAdjust=${adjustPlan.shouldAdjust}")

            if (adjustPlan.shouldAdjust) {
                var planIndex = 0
                while (planIndex < adjustPlan.parentPlans.length) {
                    val parentPlan = adjustPlan.parentPlans[planIndex]
                    val parent = scrollAbleParents[parentPlan.index]
                    // Scroll values on elements are logical; multiplying by density gives the
                    // native target handed to scrollTo.
                    val nativeScrollLeft = parent.scrollLeft * displayDensity
                    val logicalScrollTop = parentPlan.scrollTop
                    val nativeScrollTop = logicalScrollTop * displayDensity
                    // A restore record is made only the first time a parent is scrolled in the
                    // session, so later adjustments do not overwrite the original position.
                    var parentRestore = sessionParentRestores.get(parent)
                    var restoreInvalid = false
                    if (parentRestore !== null) {
                        restoreInvalid = !matchesExpectedParentScroll(parent, parentRestore)
                    }
                    if (parentRestore === null || restoreInvalid) {
                        val parentSnapshot = parentSnapshots[parentPlan.index]
                        // If the parent moved since the record was made, its current snapshot
                        // position becomes the restore target; otherwise the restore plan's
                        // position for this parent is used.
                        val restoreLogicalScrollTop = if (restoreInvalid) parentSnapshot.scrollTop else resolveRestoreScrollTop(parentPlan.index, parentSnapshot, restoreAdjustPlan)
                        parentRestore = UniAndroidAdjustPositionParentRestore(
                            scrollLeft = parentSnapshot.scrollLeft * displayDensity,
                            scrollTop = restoreLogicalScrollTop * displayDensity,
                            expectedScrollLeft = parentSnapshot.scrollLeft,
                            expectedScrollTop = parentSnapshot.scrollTop,
                            pendingScrollLeft = null,
                            pendingScrollTop = null
                        )
                        sessionParentRestores.set(parent, parentRestore)
                    }
                    trace("applyParentScroll index=${parentPlan.index.toString(10)} logicalTop=${parentPlan.scrollTop.toString(10)} nativeTop=${nativeScrollTop.toString(10)}")
                    scrollParentTo(parent, parentRestore, nativeScrollLeft, nativeScrollTop)
                    planIndex += 1
                }

                // The final positions measured here are only logged.
                val finalElementRect = element.boundingClientRect
                val finalRect = resolveAdjustTargetRect(finalElementRect)
                var parentSummary = ""
                var parentSummaryIndex = 0
                while (parentSummaryIndex < scrollAbleParents.length) {
                    val parent = scrollAbleParents[parentSummaryIndex]
                    if (parentSummaryIndex > 0) {
                        parentSummary += ";"
                    }
                    parentSummary += "#${parentSummaryIndex.toString(10)}(top=${parent.scrollTop.toString(10)},left=${parent.scrollLeft.toString(10)})"
                    parentSummaryIndex += 1
                }
                trace("postAdjust elementRectY=${finalElementRect.y.toString(10)} elementRectHeight=${finalElementRect.height.toString(10)} targetRectY=${finalRect.y.toString(10)} targetRectHeight=${finalRect.height.toString(10)} parents=$parentSummary")

                // Example: rootTranslateY 120 with density 3 gives a shown offset of -360 px,
                // moving the page-body up.
                if (adjustPlan.rootTranslateY > 0) {
                    pageBodyView = sessionPageBodyView
                    val nativeRootTranslateY = adjustPlan.rootTranslateY * displayDensity
                    pageBodyShownTranslationY = nativeRootTranslateY.unaryMinus()
                    // 系统键盘动画进行中时按当前动画进度设置 page-body 平移。
                    if (systemAnimationActive) {
                        pageBodyView?.animate()?.cancel()
                        pageBodyView?.translationY = (sessionPageBodyOriginTranslationY + pageBodyShownTranslationY * systemAnimationProgress).toFloat()
                    } else if (animated) {
                        animateAndroidAdjustPageBody(
                            pageBodyView,
                            pageBodyStartTranslationY,
                            sessionPageBodyOriginTranslationY + pageBodyShownTranslationY
                        )
                    } else {
                        pageBodyView?.animate()?.cancel()
                        pageBodyView?.translationY = (sessionPageBodyOriginTranslationY + pageBodyShownTranslationY).toFloat()
                    }
                    trace("applyPageBodyTranslation logical=${adjustPlan.rootTranslateY.toString(10)} native=${nativeRootTranslateY.toString(10)}")
                }

                // Captures this adjustment's plans and snapshots; the closure runs from
                // resetElementPosition, including at the start of the next adjustment.
                resetPosition = {
                    var resetPlanIndex = 0
                    while (resetPlanIndex < adjustPlan.parentPlans.length) {
                        val parentPlan = adjustPlan.parentPlans[resetPlanIndex]
                        val parent = scrollAbleParents[parentPlan.index]
                        val parentRestore = sessionParentRestores.get(parent)
                        if (parentRestore === null) {
                            resetPlanIndex += 1
                            continue
                        }
                        // Another party scrolled the parent; its current position is adopted as
                        // the new restore target and it is left where it is.
                        if (!matchesExpectedParentScroll(parent, parentRestore))
                        {
                            // 父容器已不在预期位置：以当前位置作为新的恢复目标，本次不滚动。
                            parentRestore.expectedScrollLeft = parent.scrollLeft
                            parentRestore.expectedScrollTop = parent.scrollTop
                            parentRestore.scrollLeft = parentRestore.expectedScrollLeft * displayDensity
                            parentRestore.scrollTop = parentRestore.expectedScrollTop * displayDensity
                            parentRestore.pendingScrollLeft = null
                            parentRestore.pendingScrollTop = null
                            resetPlanIndex += 1
                            continue
                        }
                        val parentSnapshot = parentSnapshots[parentPlan.index]
                        val parentRestoreScrollTop = resolveRestoreScrollTop(parentPlan.index, parentSnapshot, restoreAdjustPlan)
                        scrollParentTo(parent, parentRestore, parentSnapshot.scrollLeft * displayDensity, parentRestoreScrollTop * displayDensity)
                        resetPlanIndex += 1
                    }
                }
            }
        }
    }

    // 滚动父容器并记录滚动后的位置；滚动未生效时记录换算后的目标位置，留待之后确认。
    private fun scrollParentTo(
        parent: UniElement,
        parentRestore: UniAndroidAdjustPositionParentRestore,
        scrollLeft: Number,
        scrollTop: Number
    ) {
        val beforeScrollLeft = parent.scrollLeft
        val beforeScrollTop = parent.scrollTop
        // The actual position is read back after the call because the container may clamp the
        // target or not move at all.
        parent.scrollTo(scrollLeft, scrollTop, 0)
        parentRestore.expectedScrollLeft = parent.scrollLeft
        parentRestore.expectedScrollTop = parent.scrollTop

        val expectedDipLeft = ValueHelper.value2dip(scrollLeft.toInt())
        val expectedDipTop = ValueHelper.value2dip(scrollTop.toInt())
        val unchanged = numberEquals(parentRestore.expectedScrollLeft, beforeScrollLeft) && numberEquals(parentRestore.expectedScrollTop, beforeScrollTop)
        // Example: target 900 px at density 3 is 300; if the parent stays at 120, 300 is kept as
        // pending so a later check can accept it once the scroll lands. If the parent moved at
        // all, nothing is kept pending.
        val storePending = unchanged && (!numberEquals(parentRestore.expectedScrollLeft, expectedDipLeft) || !numberEquals(parentRestore.expectedScrollTop, expectedDipTop))
        parentRestore.pendingScrollLeft = if (storePending) expectedDipLeft else null
        parentRestore.pendingScrollTop = if (storePending) expectedDipTop else null
    }

    // 父容器当前滚动位置仍是预期位置（或限制在可滚动范围内的待确认位置）时返回 true。
    private fun matchesExpectedParentScroll(parent: UniElement, parentRestore: UniAndroidAdjustPositionParentRestore): Boolean {
        val currentScrollLeft = parent.scrollLeft
        val currentScrollTop = parent.scrollTop
        if (numberEquals(currentScrollLeft, parentRestore.expectedScrollLeft) && numberEquals(currentScrollTop, parentRestore.expectedScrollTop)) {
            return true
        }
        val pendingScrollLeft = parentRestore.pendingScrollLeft
        val pendingScrollTop = parentRestore.pendingScrollTop
        if (pendingScrollLeft === null || pendingScrollTop === null) {
            return false
        }
        // The pending target was reached after all, so it is promoted to the expected position.
        if (numberEquals(currentScrollLeft, pendingScrollLeft) && numberEquals(currentScrollTop, pendingScrollTop)) {
            parentRestore.expectedScrollLeft = currentScrollLeft
            parentRestore.expectedScrollTop = currentScrollTop
            parentRestore.pendingScrollLeft = null
            parentRestore.pendingScrollTop = null
            return true
        }
        // A wrapper view that does not scroll itself is replaced by a direct child ScrollingView
        // whose ranges in logical units equal the element's scrollWidth and scrollHeight; with no
        // match the check fails.
        var parentView = parent.androidView
        if (parentView is ViewGroup && parentView !is ScrollingView) {
            var directScrollable: View? = null
            for (childIndex in 0 until parentView.childCount) {
                val child = parentView.getChildAt(childIndex)
                if (child !is ScrollingView) {
                    continue
                }
                // 取滚动范围与父元素滚动尺寸一致的子 ScrollingView。
                if (numberEquals(ValueHelper.value2dip(child.computeHorizontalScrollRange()), parent.scrollWidth) && numberEquals(ValueHelper.value2dip(child.computeVerticalScrollRange()), parent.scrollHeight)) {
                    directScrollable = child
                    break
                }
            }
            parentView = directScrollable
        }
        if (parentView !is ScrollingView) {
            return false
        }
        val scrollable = parentView as ScrollingView
        val mappedContentWidth = parentView.width - parentView.paddingLeft - parentView.paddingRight
        val mappedContentHeight = parentView.height - parentView.paddingTop - parentView.paddingBottom
        // Largest reachable offsets. Example: vertical range 1500 px, content height 1200 px gives
        // 300 px, 100 at density 3, so a pending 300 counts as matched when the parent rests at
        // 100.
        val logicalBoundMaxLeft = ValueHelper.value2dip(Math.max(0, scrollable.computeHorizontalScrollRange() - mappedContentWidth))
        val logicalBoundMaxTop = ValueHelper.value2dip(Math.max(0, scrollable.computeVerticalScrollRange() - mappedContentHeight))
        val adjustedPendingScrollLeft = Math.max(0, Math.min(pendingScrollLeft, logicalBoundMaxLeft))
        val adjustedPendingScrollTop = Math.max(0, Math.min(pendingScrollTop, logicalBoundMaxTop))
        if (numberEquals(currentScrollLeft, adjustedPendingScrollLeft) && numberEquals(currentScrollTop, adjustedPendingScrollTop)) {
            return true
        }
        return false
    }

    /**
     * Linear search by parent index; a parent missing from the restore plan returns to its
     * snapshot position from before the adjustment.
     */
    private fun resolveRestoreScrollTop(
        parentIndex: Number,
        parentSnapshot: UniAndroidAdjustPositionParentSnapshot,
        restoreAdjustPlan: UniAndroidAdjustPositionPlan
    ): Number {
        var restorePlanIndex = 0
        while (restorePlanIndex < restoreAdjustPlan.parentPlans.length) {
            val restoreParentPlan = restoreAdjustPlan.parentPlans[restorePlanIndex]
            if (numberEquals(restoreParentPlan.index, parentIndex)) {
                return restoreParentPlan.scrollTop
            }
            restorePlanIndex += 1
        }
        return parentSnapshot.scrollTop
    }

    /**
     * endAdjustment true ends the animation state for good; adjustForKeyboardHeight passes false
     * so a running system animation keeps its generation and progress.
     */
    fun resetElementPosition(endAdjustment: Boolean = true) {
        if (!ownsSession()) {
            return
        }
        if (endAdjustment) {
            pageBodyShownTranslationY = 0
            systemAnimationActive = false
            systemAnimationProgress = 0
            animationSessionGeneration = -1
        }
        resetPosition()
        // 恢复后丢弃本次调整保存的恢复函数。
        clearLocalResetPosition()
        val pageBodyView = sessionPageBodyView
        // With no system animation, the page-body is tweened from its current translation back to
        // the origin.
        if (!systemAnimationActive) {
            animateAndroidAdjustPageBody(
                pageBodyView,
                if (pageBodyView !== null) pageBodyView.translationY else 0.0,
                sessionPageBodyOriginTranslationY
            )
            return
        }
        // 系统键盘动画进行中时取消补间，按当前动画进度设置 page-body 平移。
        pageBodyView?.animate()?.cancel()
        pageBodyView?.translationY = (sessionPageBodyOriginTranslationY + pageBodyShownTranslationY * systemAnimationProgress).toFloat()
    }

    fun forceResetSessionPosition(sessionGeneration: Number) {
        if (!ownsSession()) {
            return
        }
        if (!numberEquals(sessionGeneration, this.sessionGeneration)) {
            return
        }
        // Clearing the flag first makes resetSessionPosition clear shared state now instead of
        // waiting for the animation to end.
        systemAnimationActive = false
        resetSessionPosition()
    }

    /**
     * While a system animation runs, shared state is kept and pendingSessionReset marks the reset;
     * finalizeSystemAnimation or a later reset does the clearing.
     */
    fun resetSessionPosition(sessionGeneration: Number = this.sessionGeneration) {
        if (!ownsSession()) {
            return
        }
        if (!numberEquals(sessionGeneration, this.sessionGeneration)) {
            return
        }
        pendingSessionReset = true
        clearLocalResetPosition()
        if (!systemAnimationActive) {
            clearSharedSessionState()
        }
    }

    /**
     * The reset runs while this helper may still own the session, and ownership is released only
     * after; the generation bump drops any call still in flight for this instance.
     */
    fun destroy() {
        systemAnimationActive = false
        resetSessionPosition()
        if (activeHelper === this) {
            activeHelper = null
        }
        sessionGeneration += 1
        clearLocalResetPosition()
        scrollAbleParents.length = 0
    }

    private fun clearLocalResetPosition() {
        resetPosition = fun() {
        }
    }

    /**
     * Captures only when no view is held, so the origin is the translation from before any
     * adjustment; a different page-body first ends the old session, restoring the old view.
     */
    private fun captureSessionPageBodyIfNeeded() {
        if (!ownsSession()) {
            return
        }
        val pageBodyView = resolvePageBodyView()
        if (sessionPageBodyView !== null && sessionPageBodyView !== pageBodyView) {
            clearSharedSessionState()
        }
        if (sessionPageBodyView === null) {
            sessionPageBodyView = pageBodyView
            sessionPageBodyOriginTranslationY = if (pageBodyView !== null) pageBodyView.translationY else 0
        }
    }

    /**
     * The box rect comes from resolveInputBoxRect; a box taller than the element is only logged.
     */
    private fun resolveAdjustTargetRect(elementRect: DOMRect): DOMRect {
        val rect = resolveInputBoxRect(element, elementRect)
        if (rect.height > elementRect.height) {
            trace("resolveAdjustTargetRect tag=${element.tagName} elementY=${elementRect.y.toString(10)} elementHeight=${elementRect.height.toString(10)} boxY=${rect.y.toString(10)} boxHeight=${rect.height.toString(10)}")
        }
        return rect
    }

    /**
     * Decor view height in native pixels, or 0 without an activity; used only for the logged
     * conversions.
     */
    private fun resolveNativeWindowHeight(): Number {
        val activity = element.androidActivity
        if (activity === null) {
            return 0
        }
        return activity.window.decorView.height
    }

    /**
     * Snaps directly to the origin and cancels any tween, unlike resetElementPosition, which
     * animates.
     */
    private fun restoreSessionPageBodyTranslation() {
        if (!ownsSession()) {
            return
        }
        val pageBodyView = sessionPageBodyView
        if (pageBodyView !== null) {
            pageBodyView.animate().cancel()
            pageBodyView.translationY = sessionPageBodyOriginTranslationY.toFloat()
        }
    }

    /**
     * Each parent is scrolled back only if it still sits where this code left it, so a position
     * the user chose is kept; the generation bump then invalidates calls from the ended session.
     */
    private fun clearSharedSessionState() {
        if (!ownsSession()) {
            return
        }
        // The Map callback receives the value first, then the key.
        sessionParentRestores.forEach { parentRestore, parent ->
            if (matchesExpectedParentScroll(parent, parentRestore)) {
                parent.scrollTo(parentRestore.scrollLeft, parentRestore.scrollTop, 0)
            }
        }
        sessionParentRestores.clear()
        restoreSessionPageBodyTranslation()
        sessionPageBodyView = null
        sessionPageBodyOriginTranslationY = 0
        sessionGeneration += 1
        pageBodyShownTranslationY = 0
        pendingSessionReset = false
        systemAnimationActive = false
        systemAnimationProgress = 0
        animationSessionGeneration = -1
    }

    /**
     * Follows parentElement to the topmost element and treats its Android view as the page-body.
     */
    private fun resolvePageBodyView(): View? {
        var firstChild: UniElement? = this.element
        while (firstChild?.parentElement !== null) {
            firstChild = firstChild?.parentElement
        }
        return firstChild?.androidView
    }

    /**
     * Walks outward from the nearest parent; an element is added only if its Android view is
     * actually an ancestor of this element's view, so elements whose views are not ancestors are
     * skipped.
     */
    private fun collectScrollAbleParents(includePage: Boolean = false) {
        scrollAbleParents.length = 0
        var ancestor = this.element.parentElement
        while (ancestor !== null) {
            if (isScrollAbleTagName(ancestor.tagName) || (includePage && ancestor.tagName.toUpperCase() == "PAGE")) {
                // 只收集 android 视图层级上确实包含当前元素的祖先。
                val ancestorView = ancestor.androidView
                var child: ViewParent? = this.element.androidView?.parent
                while (child is View) {
                    if (child === ancestorView) {
                        scrollAbleParents.push(ancestor)
                        break
                    }
                    child = child.parent
                }
            }
            ancestor = ancestor.parentElement
        }
    }
}
