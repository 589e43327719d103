/*
 * Base class for layers that are drawn straight onto a host view's canvas rather than being views
 * themselves. Each layer keeps its layout size, padding, insets, alpha, visibility, z-index,
 * transform spec and transform origin, and caches its background and content in two lazily created
 * CanvasNode objects. Size, position and visibility changes are batched as dirty bits and flushed
 * once on the UI thread, which rebuilds node bounds, background and content before invalidating
 * the host. At draw time it applies the transform, then an alpha layer, then an optional clip, and
 * paints the backdrop blur, background, content and foreground in that order. An optional
 * BackdropBlur follows the layer's bounds and transform, and the host view it needs is found by
 * walking up the parent chain.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.utils.ThreadManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Subclasses must implement updateContent and may override drawContent, drawForeground and
 * saveClip. All other state changes go through the setters below, so the cached nodes and the blur
 * stay in step.
 */
abstract class BaseLayer: Layer,Drawable.Callback, LayerRenderer,LayerHost {
    internal val className: String = javaClass.getSimpleName()
    private var backgroundNode: CanvasNode? = null
    private var contentNode: CanvasNode? = null

    /**
     * Insets the content node from the layout box, and shrinks the values returned by
     * getContentWidth and getContentHeight.
     */
    protected val padding = Rect(0, 0, 0, 0)

    internal var transformSpec: TransformSpec? = null

    private val transformOrigin = FloatArray(2)
    /**
     * Set once setTransformOrigin is called. From then on, layout changes no longer move the
     * origin back to the centre.
     */
    private var originCustom = false
    private var skewMatrix: Matrix? = null

    // 位标记：1 节点边界，2 背景，4 内容，8 全部节点
    private var dirtyFlags = 0

    /**
     * Does nothing if ALL_NODES is already pending or if this bit is already set, because the
     * pending flush will handle it. ALL_NODES replaces all the other bits, since a full rebuild
     * covers them. For example, with POSITION pending, markDirty(CONTENT) gives POSITION|CONTENT,
     * and the compare-and-set fails because a flush is already queued, so flushDirty still runs
     * only once.
     */
    fun markDirty(type: DirtyType) {
        if((dirtyFlags and DirtyType.ALL_NODES.bit) == 0 && (dirtyFlags and type.bit) == 0){
            if(type== DirtyType.ALL_NODES)
                dirtyFlags = DirtyType.ALL_NODES.bit
            else
                dirtyFlags = dirtyFlags or type.bit
            if(updateScheduled.compareAndSet(false, true)){
                ThreadManager.runOnUI(this::flushDirty)
            }
        }
    }

    private var layoutSize: LayoutSize? = null

    private var insetLeft: Int = 0
    private var insetTop: Int = 0
    private var insetRight: Int = 0
    private var insetBottom: Int = 0

    /**
     * Only true between scheduling flushDirty and its start. This keeps at most one flush queued
     * at a time.
     */
    private val updateScheduled = AtomicBoolean(false)

    /**
     * Reused by draw so that each frame does not allocate a new Matrix.
     */
    private val tempMatrix = Matrix()

    override fun setRealParentView(container: ViewGroup?){
        realParentView = container
    }

    override fun invalidateDrawable(dr: Drawable) {
        // Dropping the recorded background lets the changed drawable be recorded again on the next
        // draw. Invalidation is skipped until a layout size exists.
        backgroundNode?.clear()
        if(layoutSize!=null)
            invalidate()
    }

    override fun scheduleDrawable(
        drawable: Drawable,
        runnable: Runnable,
        time: Long
    ) {


    }

    override fun unscheduleDrawable(drawable: Drawable, runnable: Runnable) {

    }

    internal var background: Drawable? = null

    private var alpha: Float = 1f
    private var visibility:Int = View.VISIBLE
    private var zIndex: Int = 0

    private var backdropBlur: BackdropBlur? = null

    /**
     * Creates the background node on first use, sized to the full layout box with its pivot at the
     * transform origin. It then hands updateBackgroundNode to the node as the block that fills it.
     */
    fun drawBackground(canvasTh: Canvas?) {
        if(background==null){
            return
        }
        var n = backgroundNode
        if(n==null){
            n = CanvasNode("backgroundNode")
            backgroundNode = n
            if (layoutSize != null) {
                n.setBounds(
                    0,
                    0,
                    layoutSize!!.width,
                    layoutSize!!.height
                )
            }
            n.setPivot(transformOrigin[0], transformOrigin[1])
        }
        n.draw(canvasTh) {
            updateBackgroundNode()
        }
    }

    /**
     * 每个类有独立的绘制内容方法
     */
    abstract fun updateContent()

    /**
     * 直接在CanvasNode中进行绘制
     */
    open fun drawContent(canvasTh: Canvas?) {
        // Uses the lazily created content node and fills it through the subclass's updateContent.
        val n = getContentNode()
        n.draw(canvasTh) {
            updateContent()
        }
    }

    open fun drawForeground(canvasTh: Canvas) {

    }
    /**
     * Returns -1 when no clip was saved. Overrides return the save count, and draw restores to it
     * after painting.
     */
    open fun saveClip(canvas: Canvas): Int {
        return -1
    }

    /**
     * Without a layout size nothing is resized. For example, a 200x100 layout with 10 px padding
     * on all sides gives background bounds (0,0,200,100) and content bounds (10,10,190,90). The
     * pivots and the skew are then refreshed.
     */
    fun updateNodeBounds() {
        val s = layoutSize?:return
        val w = s.width
        val h = s.height
        backgroundNode?.setBounds(0, 0, w, h)
        contentNode?.setBounds(
            padding.left,
            padding.top,
            w - padding.right,
            h - padding.bottom
        )
        updateTransformOrigin()
    }

    /**
     * Clears the node when there is no background, and waits for a layout size before recording.
     * The drawable is resized to the whole layout box every time it is recorded.
     */
    fun updateBackgroundNode() {
        val d = background
        if (d == null) {
            backgroundNode?.clear()
            return
        }
        val s = layoutSize ?: return
        val w = s.width
        val h = s.height
        var n = backgroundNode
        if (n == null) {
            n = CanvasNode("backgroundNode")
            backgroundNode = n
            if (layoutSize != null) {
                n.setBounds(
                    0,
                    0,
                    layoutSize!!.width,
                    layoutSize!!.height
                )
            }
            n.setPivot(transformOrigin[0], transformOrigin[1])
        }
        n.draw { 
            d.setBounds(0, 0, w, h)
            d.draw(this)
        }
    }

    private fun flushDirty() {
        // Cleared before doing any work, so a markDirty call made during this flush can queue
        // another one.
        updateScheduled.set(false)
        if (dirtyFlags == 0) return
        // A full rebuild resizes the nodes before re-recording the background and content, so both
        // are drawn into the current bounds.
        if ((dirtyFlags and DirtyType.ALL_NODES.bit) != 0) {
            updateNodeBounds()
            updateBackgroundNode()
            updateContent()
            dirtyFlags = 0
            invalidate()
            return
        }
        var needInvalidate = false
        // Otherwise each pending bit is handled in the fixed order position, background, content.
        // The host is invalidated once, at the end.
        if ((dirtyFlags and DirtyType.POSITION.bit) != 0) {
            updateNodeBounds()
            needInvalidate = true
        }

        if ((dirtyFlags and DirtyType.BACKGROUND.bit) != 0) {
            updateBackgroundNode()
            needInvalidate = true
        }
        if ((dirtyFlags and DirtyType.CONTENT.bit) != 0) {
            updateContent()
            needInvalidate = true
        }
        dirtyFlags = 0
        if (needInvalidate) invalidate()
    }

    fun updateTransformOrigin(){
        val s = layoutSize
        // Unless a custom origin was set, the origin follows the layout centre: 200x100 gives
        // (100,50). The pivots and the skew matrix are rebuilt from the current value either way.
        if (!originCustom && s != null) {
            transformOrigin[0] = s.width / 2f
            transformOrigin[1] = s.height / 2f
        }
        backgroundNode?.setPivot(transformOrigin[0], transformOrigin[1])
        contentNode?.setPivot(transformOrigin[0], transformOrigin[1])

        val ts = transformSpec
        setSkewOrigin(ts?.skewX ?: 0f, ts?.skewY ?: 0f)
    }


    override fun isAttached(): Boolean {
        // False whenever no host view can be found.
        return findHostView()?.isAttachedToWindow == true
    }

    override fun post(runnable: Runnable): Boolean {
        return findHostView()?.post(runnable)==true
    }

    override fun setInsets(left: Int, top: Int, right: Int, bottom: Int) {
        // Unchanged insets are ignored. Otherwise the blur bounds are recomputed, because
        // getLocalBounds depends on the insets.
        if (insetLeft == left &&
            insetTop == top &&
            insetRight == right &&
            insetBottom == bottom
        ) {
            return
        }
        insetLeft = left
        insetTop = top
        insetRight = right
        insetBottom = bottom
        backdropBlur?.updateBounds()
    }

    override fun getLocalBounds(outBounds: RectF): Boolean {
        // The layout box minus the insets. For example, width 100 with left inset 60 and right
        // inset 50 gives left 60 and right 50, so the method returns false even though outBounds
        // is still written.
        val s = layoutSize ?: return false
        val left = insetLeft
        val top = insetTop
        val right = s.width - insetRight
        val bottom = s.height - insetBottom
        outBounds.set(
            left.toFloat(),
            top.toFloat(),
            right.toFloat(),
            bottom.toFloat()
        )
        return right > left && bottom > top
    }

    override fun getBoundsPoints(outPoints: FloatArray): Boolean {
        val d = findBoundsDrawable()
        if (d == null) {
            // With no bounds-providing drawable, the output is zeroed and false is returned.
            outPoints.fill(0f)
            return false
        }
        return d.getBoundsPoints(outPoints)
    }

    override fun getWindowMatrix(outMatrix: Matrix): Boolean {
        val hostView = findHostView() ?: return false
        if (!hostView.isAttachedToWindow) return false
        // Fails when the host or capture target is missing or detached.
        val target = BackdropTargets.findCaptureTarget(hostView) ?: return false
        if (!target.isAttachedToWindow) return false

        val selfMatrix = TransformUtils.toMatrix(this)
        if (target === hostView) {
            // When the host is itself the capture target, the layer's own matrix is the whole
            // answer.
            outMatrix.set(selfMatrix)
            return true
        }

        val tmp = Matrix()
        if (!ViewMatrixHelper.getMatrixBetween(hostView, target, tmp)) {
            return false
        }
        // setConcat(tmp, selfMatrix) applies the layer transform first and then the host-to-target
        // mapping.
        outMatrix.setConcat(tmp, selfMatrix)
        return true
    }

    override fun setBackdropBlurRadius(radius: Float) {
        // A zero or negative radius releases the blur entirely and repaints without it.
        if (radius <= 0f) {
            releaseBackdropBlur()
            invalidate()
            return
        }
        // The blur is created on first use. Its settings are reapplied only when the radius
        // changed or the blur was marked released.
        val blur = backdropBlur ?: BackdropBlur(this).also { backdropBlur = it }
        val clamped = radius.coerceAtLeast(0f)
        if (blur.radius != clamped || blur.released) {
            blur.radius = clamped
            if (clamped == 0f) {
                blur.release()
                blur.owner.invalidateView()
            } else {
                blur.released = false
                val target = blur.owner.getBackdropCaptureTarget()
                // When the capture target has changed, the blur is unbound from the old view
                // before it is bound to the new one.
                if (blur.captureTarget !== target) {
                    blur.unbindTarget()
                    blur.captureTarget = target
                    blur.bindTarget()
                } else {
                    blur.bindTarget()
                }
                blur.updateBounds()
            }
        }
        // The blur is refreshed only while the host is attached to a window.
        if (isAttached()) {
            blur.refresh()
        }
    }

    override fun clearBackdrop() {
        backdropBlur?.release()
    }

    /**
     * Releases the blur and detaches from both parents. It unhooks the drawable callback so the
     * background no longer reaches this layer, and drops the cached nodes and the transform.
     */
    override fun destroy() {
        releaseBackdropBlur()
        setParentView(null)
        setRealParentView(null)
        background?.setCallback(null)
        backgroundNode?.clear()
        contentNode?.clear()
        backgroundNode = null
        contentNode = null
        transformSpec = null
    }

    override fun releaseBackdropBlur() {
        // Marking the blur released with radius 0 before releasing it, and then dropping the
        // reference, means the next setBackdropBlurRadius builds a fresh BackdropBlur.
        backdropBlur?.run {
            released = true
            radius = 0f
            release()
        }
        backdropBlur = null
    }

    override fun draw(canvas: Canvas) {
        // When drawn into a BackdropCanvas while this layer owns a backdrop blur, nothing is
        // painted, so the layer's own pixels stay out of that canvas.
        if (canvas is BackdropCanvas && backdropBlur != null) {
            return
        }

        // Nothing is drawn without a positive size, while this layer is not VISIBLE, without a
        // visible real parent, or at zero alpha.
        val ls = layoutSize ?: return
        if(ls.height <= 0 || ls.width <= 0){
            return
        }
        if(visibility != View.VISIBLE){
            return
        }
        if(getRealParentView()==null || getRealParentView()?.visibility != View.VISIBLE){
            return
        }

        if (alpha <= 0f) {
            return
        }

        // 仅在变换不是单位变换时才保存画布并应用变换矩阵
        val ts = transformSpec
        val transformSaveCount: Int
        // Every component is checked against its identity value. Only a non-identity spec costs a
        // save and a concat, built from the origin by TransformUtils.
        if (ts == null || ts.translateX == 0f && ts.translateY == 0f && ts.scaleX == 1f && ts.scaleY == 1f &&
            ts.rotate == 0f && ts.rotateX == 0f && ts.rotateY == 0f && ts.translateZ == 0f &&
            ts.skewX == 0f && ts.skewY == 0f
        ) {
            transformSaveCount = -1
        } else {
            transformSaveCount = canvas.save()
            tempMatrix.reset()
            TransformUtils.applyTransform(tempMatrix, getTransformSpec(), transformOrigin)
            canvas.concat(tempMatrix)
        }
        var alphaSaveCount = -1
        val currentAlpha = alpha
        if (currentAlpha < 1f) {
            // Alpha is scaled to 0–255 and truncated. For example, 0.5 gives 127.
            alphaSaveCount = canvas.saveLayerAlpha(null, (currentAlpha * 255).toInt())
        }
        val contentClip = saveClip(canvas)
        try {
            backdropBlur?.drawBlur(canvas)
            drawBackground(canvas)
            drawContent(canvas)
            drawForeground(canvas)
        }finally {
            if (contentClip != -1) {
                canvas.restoreToCount(contentClip)
            }
            if (alphaSaveCount != -1) {
                canvas.restoreToCount(alphaSaveCount)
            }
            if (transformSaveCount != -1) {
                canvas.restoreToCount(transformSaveCount)
            }
        }
    }

    open fun onInvalidated() {
        invalidate()
    }

    override fun onVisibilityChanged(value: Int) {
        // Becoming visible again forces a full rebuild of the bounds, background and content.
        if (value == View.VISIBLE) {
            markDirty(DirtyType.ALL_NODES)
        }
    }

    fun getContentNode(): CanvasNode {
            // Created on first use with the padded bounds and the current pivot, so subclasses can
            // always draw into it.
            var n = contentNode
            if (n == null) {
                n = CanvasNode("contentNode")
                contentNode = n
                if (layoutSize != null) {
                    n.setBounds(
                        padding.left,
                        padding.top,
                        layoutSize!!.width - padding.right,
                        layoutSize!!.height - padding.bottom
                    )
                }
                n.setPivot(transformOrigin[0], transformOrigin[1])
            }
            return n
    }

    override fun setPadding(
        paddingLeft: Int,
        paddingTop: Int,
        paddingRight: Int,
        paddingBottom: Int
    ) {
        // Only a real change resizes the nodes. Invalidation waits until a layout size exists.
        if(padding.left != paddingLeft || padding.top != paddingTop || padding.right != paddingRight || padding.bottom != paddingBottom) {
            padding.set(paddingLeft, paddingTop, paddingRight, paddingBottom)
            updateNodeBounds()
            if (layoutSize != null)
                invalidate()
        }
    }

    fun getContentHeight(): Int {
        val vPad = padding.top + padding.bottom
        val h = layoutSize?.height
        // Padding larger than the height gives 0, never a negative value. For example, height 100
        // with padding 60 + 50 gives 0.
        return if (h!= null && h > vPad) (h - vPad) else 0
    }

    fun getContentWidth(): Int {
        val hPad = padding.left + padding.right
        val w = layoutSize?.width
        return if (w!= null && w > hPad) (w - hPad) else 0
    }

    override fun setAlpha(value: Float) {
        // Out-of-range input is clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        val nv = value.coerceIn(0f, 1f)
        if(alpha == nv) {
            return
        }
        alpha = nv
        invalidate()
    }

    override fun getAlpha(): Float {
        return alpha
    }

    override fun setVisibility(value: Int) {
        if(visibility == value){
            return
        }
        visibility = value
        invalidate()
    }

    override fun getVisibility(): Int {
        // INVISIBLE is reported as GONE, and so is VISIBLE when the real parent is missing or
        // hidden.
        return if(visibility == View.VISIBLE && getRealParentView() != null && getRealParentView()?.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    override fun setTransformSpec(spec: TransformSpec) {
        // Only stores the spec. Unlike setTransform, it does not rebuild the skew, update the blur
        // or repaint.
        transformSpec = spec
    }

    override fun setTransform(spec: TransformSpec) {
        transformSpec = spec
        setSkewOrigin(spec.skewX, spec.skewY)
        backdropBlur?.updateBounds()
        invalidate()
    }

    override fun setTransformOrigin(originArray: FloatArray) {
        // Missing entries default to 0. Marking the origin custom stops later layout changes from
        // re-centring it.
        transformOrigin[0] = if (originArray.size > 0) originArray[0] else 0f
        transformOrigin[1] = if (originArray.size > 1) originArray[1] else 0f
        originCustom = true
        updateTransformOrigin()
        backdropBlur?.updateBounds()
        invalidate()
    }

    override fun setSkewMatrix(matrix: Matrix?) {
        skewMatrix = matrix
    }

    override fun setZIndex(index: Int) {
        if(zIndex != index){
            zIndex = index
            // The parent re-sorts its layers so drawing order follows the new index.
            getParentView()?.sortLayers()
            invalidate()
        }
    }

    override fun getZIndex(): Int {
        return zIndex
    }

    override fun onViewVisibilityChanged(changedView: View, value: Int) {
        if (value == View.VISIBLE) {
            markDirty(DirtyType.ALL_NODES)
        }
    }

    override fun getBackdropCaptureTarget(): View? {
        val hostView = findHostView() ?: return null
        return BackdropTargets.findCaptureTarget(hostView)
    }

    fun findHostView(): ViewGroup? {
        // A direct real parent wins. Otherwise each NativeHost ancestor is tried in turn: its own
        // Android view if it is a real native view, or else its real parent container. Null is
        // returned when the chain runs out.
        getRealParentView()?.let { return it }
        var current: NativeHost? = getParentView()
        while (current != null) {
            if (current.isRealNativeView()) {
                return current.getAndroidView()
            }
            val container = current.getRealParentView()
            if (container != null) {
                return container
            }
            current = current.getParentView()
        }
        return null
    }

    fun findBoundsDrawable(): BoundsDrawable? {
        val root = background ?: return null
        // The background itself counts, or else the first BoundsDrawable child of a LayerDrawable.
        // A single-layer LayerDrawable is not searched.
        if (root is BoundsDrawable) {
            return root
        }
        if (root is LayerDrawable && root.numberOfLayers > 1) {
            var i = 0
            val n = root.numberOfLayers
            while (i < n) {
                val child = root.getDrawable(i)
                if (child is BoundsDrawable) {
                    return child
                }
                i++
            }
        }
        return null
    }

    override fun setBackground(drawable: Drawable?) {
        // Re-setting the same instance is a no-op. The old drawable's callback is detached and the
        // new one's attached, so only the current background reaches invalidateDrawable.
        if (drawable === background) return
        background?.callback = null
        background = drawable
        drawable?.callback = this
        backgroundNode?.clear()
        if (layoutSize != null) {
            invalidate()
        }
    }

    override fun setLayoutSize(size: LayoutSize) {
        val old = layoutSize
        layoutSize = size
        // The first size fixes the origin, the node bounds and pivots, and the skew, and repaints
        // if a parent is set. Later sizes are routed through the dirty flags instead.
        if(old == null){
            val w = size.width
            val h = size.height
            if (!originCustom) {
                transformOrigin[0] = w / 2f
                transformOrigin[1] = h / 2f
            }
            val backgroundNodeLocal = backgroundNode
            if (backgroundNodeLocal != null) {
                backgroundNodeLocal.setBounds(0, 0, w, h)
                backgroundNodeLocal.setPivot(transformOrigin[0], transformOrigin[1])
            }
            val contentNodeLocal = contentNode
                if (contentNodeLocal != null) {
                    contentNodeLocal.setBounds(
                        padding.left,
                        padding.top,
                        w - padding.right,
                        h - padding.bottom
                    )
                    contentNodeLocal.setPivot(transformOrigin[0], transformOrigin[1])
                }
            transformSpec?.let {
                if (it.skewX != 0f || it.skewY != 0f) {
                    setSkewOrigin(it.skewX, it.skewY)
                } else skewMatrix = null
            } ?: run { skewMatrix = null }
            if(getParentView() != null || getRealParentView() != null){
                invalidate()
            }
        } else {
            // A new width or height forces a full rebuild. A move alone only refreshes bounds, and
            // an equal size marks nothing.
            if (old.width != size.width || old.height != size.height) {
                markDirty(DirtyType.ALL_NODES)
            } else if (old.x != size.x || old.y != size.y) {
                markDirty(DirtyType.POSITION)
            }
        }
        // The blur bounds follow any size that differs from the previous one by !=.
        if (old == null || old != size) {
            backdropBlur?.updateBounds()
        }
    }

    override fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    override fun isFixed(): Boolean {
        return fixed
    }
    private var fixed: Boolean = false

    private  var realParentView: ViewGroup? = null


    fun setSkewOrigin(skewX: Float, skewY: Float) {
        // Zero skew on both axes means no skew matrix is kept.
        if(skewX==0f && skewY==0f){
            skewMatrix = null
            return
        }
        if(skewMatrix==null) {
            skewMatrix = Matrix()
        }
        // The matrix moves the origin to 0,0, skews by the tangent of each angle in degrees, and
        // moves back. With origin (100,50) and skewX 45, tan is 1, so point (100,150) maps to
        // (200,150).
        val originX: Float = transformOrigin[0]
        val originY: Float = transformOrigin[1]
        skewMatrix?.reset()
        skewMatrix?.preTranslate(-originX, -originY)
        val sx: Float = Math.tan(Math.toRadians(skewX.toDouble())).toFloat()
        val sy: Float = Math.tan(Math.toRadians(skewY.toDouble())).toFloat()
        skewMatrix?.postSkew(sx, sy)
        skewMatrix?.postTranslate(originX, originY)
    }




    override fun getLayoutSize(): LayoutSize? {
        return layoutSize
    }

    override fun getRealParentView(): ViewGroup? {
        return realParentView
    }

    override fun removeCallback(runnable: Runnable) {
        findHostView()?.removeCallbacks(runnable)
    }

    override fun invalidate() {
        // A NativeHost parent repaints its layers. Any other view is simply invalidated. Without a
        // real parent nothing happens.
        getRealParentView()?.let {
            if (it is NativeHost) {
                it.invalidateLayers()
            } else {
                it.invalidate()
            }
        }
    }

    override fun invalidateView() {
        invalidate()
    }

    override fun refreshBackdrop() {
        backdropBlur?.refresh()
    }

    override fun getTransform(): TransformSpec {
        return getTransformSpec()
    }

    override fun getTransformSpec(): TransformSpec {
        // A default spec is created and stored on first read, so callers never get null.
        return transformSpec ?: TransformSpec().also { transformSpec = it }
    }

    override fun getSkewMatrix(): Matrix? {
        return skewMatrix
    }

    override fun isRealNativeView(): Boolean {
        // A layer is never itself a native view. findHostView therefore keeps walking past it when
        // it appears in a parent chain.
        return false
    }

    fun getAndroidView(): ViewGroup? {
        return null
    }

    override fun getTransformOrigin(): FloatArray {
        // Returns a copy, so callers cannot change the origin without going through
        // setTransformOrigin.
        return transformOrigin.copyOf()
    }
}
