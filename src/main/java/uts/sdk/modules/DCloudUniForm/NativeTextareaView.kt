/*
 * Hosts a native multi-line EditText for a textarea element: it turns property and style updates
 * into Android view settings and sends input, focus, blur, change, confirm, linechange and
 * keyboardheightchange events back to the element. The constructor registers this view with the
 * nearest UniTextareaElement ancestor, creates the adjust-position helper, builds the editor in
 * bindView and installs a measure callback, so page layout asks resolveMeasuredTextareaHeight for
 * the height. Keyboard heights arrive through the UniAndroidKeyboardManager client callbacks, and
 * while the editor is focused with adjustPosition on they drive the helper. Text, font and size
 * changes all funnel into refreshTextareaHeightForTextLayoutChange, which a
 * beginUpdateBatch/endUpdateBatch pair can defer to a single run. destroy detaches listeners,
 * posted callbacks and the manager, and sets a flag that every posted runnable checks.
 */
package uts.sdk.modules.DCloudUniForm

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.runtime.UniNativeMeasureSpecification
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.runtime.UniNativeViewEvent
import io.dcloud.uniappxv.runtime.UniPagePerformanceTiming
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.isNaN
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toString

import java.lang.ref.WeakReference

/**
 * Implements UniAndroidKeyboardClient, so the overrides below are called by the shared keyboard
 * manager acquired in ensureKeyboardLayoutObserver, and only while this instance stays registered
 * with it.
 */
open class NativeTextareaView : UniAndroidKeyboardClient {
	private var element: UniNativeViewElement
	private var editText: UniAndroidTextareaEditText? = null
	/**
	 * -1 means no limit; any value >= 0 installs a LengthFilter in updateMaxLength, and
	 * afterTextChanged also trims longer text.
	 */
	private var maxLength: Number = -1
	private var adjustPosition: Boolean = true
	/**
	 * Last height reported by the keyboard manager; throughout the class a value > 0 is treated as
	 * the keyboard being visible.
	 */
	private var keyboardHeight: Number = 0
	/**
	 * -1 means no pending start; the same holds for pendingSelectionEnd below. Values are used
	 * once by applySelectionRequest and then reset.
	 */
	private var pendingSelectionStart: Number = -1
	private var pendingSelectionEnd: Number = -1
	/**
	 * -2 means no cursor request, -1 asks applySelectionRequest to move the caret to the end of
	 * the text, and values >= 0 are clamped to the text length.
	 */
	private var pendingCursorPosition: Number = -2
	/**
	 * True while one applySelectionRequest is already posted, so several selection updates in one
	 * pass share a single run.
	 */
	private var pendingSelectionApply: Boolean = false
	private var cursorSpacing: Number = 0
	private var autoHeight: Boolean = false
	/**
	 * Until the first updateAutoHeight call, refreshTextareaHeightForTextLayoutChange does
	 * nothing.
	 */
	private var hasReceivedAutoHeightProp: Boolean = false
	/**
	 * While true, typeface and height work is only recorded in the two flags below and is run once
	 * by endUpdateBatch.
	 */
	private var isBatchUpdating: Boolean = false
	private var pendingBatchTypefaceApply: Boolean = false
	private var pendingBatchHeightRefresh: Boolean = false
	/**
	 * minHeight and maxHeight are logical px parsed from style strings; -1 means unset.
	 */
	private var minHeight: Number = -1
	private var maxHeight: Number = -1
	/**
	 * Native px; 0 or less means default line spacing in applyLineHeight.
	 */
	private var lineHeight: Number = 0
	/**
	 * Raw style string, kept both for the equality shortcut and so an em line height can be
	 * recomputed when the font size changes.
	 */
	private var lineHeightStyleValue: String? = null
	/**
	 * Native px; the view receives it as a ratio of the text size.
	 */
	private var letterSpacing: Number = 0
	private var letterSpacingStyleValue: String? = null
	private var directionValue: String = "ltr"
	private var textAlignValue: String? = null
	private var defaultCursorColor = "#3393E2"
	private var cursorColorValue = ""
	private var cursorDrawable: GradientDrawable? = null
	/**
	 * Bumped by each showKeyboard call and by each blur request; a posted showKeyboard runnable
	 * acts only if the revision still matches its own.
	 */
	private var focusRequestRevision: Number = 0
	private var isFocusing: Boolean = false
	private var holdKeyboard: Boolean = false
	/**
	 * Text captured on focus gain; on blur a different text also dispatches a change event.
	 */
	private var beginEditValue = ""
	/**
	 * Set when focus arrives before any keyboard height; cleared once a positive height arrives,
	 * after the 180 ms fallback, on blur, or on destroy.
	 */
	private var pendingFocusDispatch: Boolean = false
	private var fontSizeStyleValue: String? = null
	private var fontWeightStyleValue: String? = null
	private var fontStyleStyleValue: String? = null
	private var fontFamilyStyleValue: String? = null
	private var destroyed: Boolean = false
	private var rootView: View? = null
	private var keyboardManager: UniAndroidKeyboardManager? = null
	private var heightChangeListener: View.OnLayoutChangeListener? = null
	/**
	 * The latest scheduled cursor-visibility runnable; older runnables compare their identity with
	 * it and do nothing.
	 */
	internal var heightAdjustRunnable: Runnable? = null
	/**
	 * Id of the one-shot page layout callback; non-null means one is already registered and no
	 * second one is added.
	 */
	private var heightLayoutCallbackId: Number? = null
	private var adjustPositionHelper: UniAndroidAdjustPositionHelper? = null
	/**
	 * Returned by blurAndroidEditor and passed back on the next blur, then removed in destroy.
	 */
	private var blurFocusSink: View? = null
	private fun trace(message: String) {
		logAndroidTextareaAdjust("native " + message)
	}

	/**
	 * Prefers the cached observer root view height, then the activity's decor view height, else 0.
	 * Together with getKeyboardLogicalWindowHeight it supplies the native and logical window
	 * heights handed to the px conversion helpers.
	 */
	private fun resolveNativeWindowHeight(): Number {
		val rootView = this.rootView
		if (rootView != null) {
			return rootView.getHeight()
		}
		val activity = this.element.getAndroidActivity() ?: return 0
		return activity.getWindow().getDecorView().getHeight()
	}

	/**
	 * The logical window height is the height of the element's page.
	 */
	override fun getKeyboardLogicalWindowHeight(): Number {
		return this.element.getUniPage().getHeight()
	}

	/**
	 * The three animation callbacks forward the system keyboard animation to the helper; a shown
	 * keyboard ends by clearing the active flag, a hidden one ends with finalizeSystemAnimation.
	 */
	override fun onKeyboardAnimationBegin() {
		this.adjustPositionHelper?.setSystemAnimationActive(true)
	}

	override fun onKeyboardAnimationProgress(progress: Number) {
		this.adjustPositionHelper?.setSystemAnimationProgress(progress)
	}

	override fun onKeyboardAnimationEnd(hidden: Boolean) {
		val helper = this.adjustPositionHelper
		if (!hidden) {
			helper?.setSystemAnimationActive(false)
			return
		}
		helper?.finalizeSystemAnimation()
	}

	/**
	 * Order matters: the height is stored first, the helper is told when it turns positive, a
	 * waiting focus event is flushed, the height event is dispatched, and only then is the
	 * position either reset or adjusted.
	 */
	override fun onKeyboardHeightChangedFromManager(height: Number, duration: Number) {
		this.keyboardHeight = height
		val helper = this.adjustPositionHelper
		if (height > 0) {
			helper?.keyboardHeightBecamePositive()
		}
		// Captured once, so the immediate reset, the delayed forced reset and the adjust call all
		// receive the same generation; -1 when there is no helper.
		val sessionGeneration = helper?.getSessionGeneration() ?: -1
		// The focus event is held back until a positive height exists so that it carries the
		// keyboard height.
		if (this.pendingFocusDispatch && height > 0) {
			this.pendingFocusDispatch = false
			this.dispatchFocus(height, this.editText?.getText()?.toString() ?: "")
		}
		this.dispatchKeyboardHeightChange(height, duration)
		if (height <= 0) {
			helper?.resetSessionPosition(sessionGeneration)
			// Force the reset if the keyboard is still hidden after the delay
			setTimeout(fun() {
				// Reads the field, not the captured height, so a keyboard shown again within the
				// 800 ms skips the forced reset.
				if (this.keyboardHeight <= 0) {
					helper?.forceResetSessionPosition(sessionGeneration)
				}
			}, 800)
			return
		}
		// Positive heights move the element only while this editor is focused and adjustPosition
		// is on.
		if (this.adjustPosition && this.isFocusing) {
			trace("keyboardManager invokingAdjust keyboardHeight=" + height.toString(10) + " cursorSpacing=" + this.cursorSpacing.toString(10))
			helper?.adjustForKeyboardHeight(height, this.cursorSpacing, sessionGeneration)
			trace("keyboardManager invokedAdjust keyboardHeight=" + height.toString(10) + " cursorSpacing=" + this.cursorSpacing.toString(10))
		}
	}

	/**
	 * Installed as the helper's cursor bottom offset resolver. When the whole element fits in
	 * availableHeight it returns the element height; otherwise it returns the bottom of the
	 * caret's line measured from the input box top, within [0, elementHeight]. Example:
	 * elementHeight 300 and availableHeight 200, element 20 below the box, caret line bottom
	 * converting to 80 gives 100.
	 */
	private fun resolveCursorBottomOffset(elementHeight: Number, availableHeight: Number): Number {
		val targetBottomOffset = Math.max(0, elementHeight)
		if (targetBottomOffset <= availableHeight) {
			return targetBottomOffset
		}
		val editText = this.editText ?: run {
			trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " targetBottomOffset=" + targetBottomOffset.toString(10) + " reason=noEditText")
			return targetBottomOffset
		}
		val layout = editText.getLayout() ?: run {
			trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " targetBottomOffset=" + targetBottomOffset.toString(10) + " reason=noLayout")
			return targetBottomOffset
		}
		// The selection end locates the caret; when there is no selection (-1) the text length is
		// used instead.
		var selectionStart = editText.getSelectionEnd()
		if (selectionStart < 0) {
			selectionStart = editText.getText()?.length ?: 0
		}
		val line = layout.getLineForOffset(selectionStart)
		val lineBottom = layout.getLineBottom(line)
		val contentTop = editText.getTotalPaddingTop()
		val scrollY = editText.getScrollY()
		val elementRect = this.element.getBoundingClientRect()
		val inputBoxRect = resolveInputBoxRect(this.element, elementRect)
		// contentTop + lineBottom - scrollY is the caret line bottom in native px inside the view;
		// value2dip converts it, and the element's offset from the input box is added.
		val cursorBottomOffset = (elementRect.getY() - inputBoxRect.getY()) + ValueHelper.value2dip(contentTop + lineBottom - scrollY)
		// A caret line scrolled above the top yields 0, and a result above the element height is
		// capped at it.
		val returnValue = if (cursorBottomOffset > 0) {
			Math.min(cursorBottomOffset, targetBottomOffset)
		} else {
			0
		}
		trace("resolveCursorBottomOffset elementHeight=" + elementHeight.toString(10) + " selectionStart=" + selectionStart + " line=" + line + " lineBottom=" + lineBottom + " paddingTop=" + contentTop + " scrollY=" + scrollY + " cursorBottomOffset=" + returnValue.toString(10) + " targetBottomOffset=" + targetBottomOffset.toString(10) + " returnValue=" + returnValue.toString(10))
		return returnValue
	}

	/**
	 * Walks up to the first UniTextareaElement ancestor and gives it a weak reference to this
	 * view, which does not keep the view alive; destroy clears it again.
	 */
	constructor(element: UniNativeViewElement) {
		this.element = element
		var parent = element.getParentElement()
		while (parent != null) {
			if (parent is UniTextareaElement) {
				parent.setTextareaView(WeakReference<NativeTextareaView>(this))
				break
			}
			parent = parent.getParentElement()
		}
		// The clamp passed to the helper keeps the top at 0 or above and ignores the limit
		// argument.
		this.adjustPositionHelper = UniAndroidAdjustPositionHelper(this.element, fun(top: Number, limit: Number): Number {
			return Math.max(0, top)
		})
		this.adjustPositionHelper?.setAllowRootTranslateAfterParentScroll(true)
		this.adjustPositionHelper?.setTraceCategory("textarea")
		// If the element has no activity, bindView returns early and editText stays null, so every
		// update method below returns without effect.
		this.bindView()
		// Layout gets back the width it offered and the height chosen by
		// resolveMeasuredTextareaHeight.
		this.element.setMeasureCallback(fun(res: UniNativeMeasureSpecification): UniLayoutSize {
			val height = this.resolveMeasuredTextareaHeight(res)
			return UniLayoutSize(res.width, height.toFloat())
		})
	}

	/**
	 * Builds and configures the editor, then attaches listeners before binding it to the element
	 * and starting the height and keyboard observers.
	 */
	private fun bindView() {
		val activity = this.element.getAndroidActivity() ?: return
		this.editText = UniAndroidTextareaEditText(activity)
		val edit = this.editText!!
		edit.setBackgroundColor(Color.TRANSPARENT)
		// The cursor drawable is created once here; applyCursorColorIfNeeded later recolors the
		// same drawable.
		this.cursorDrawable = createAndroidCursorDrawable(edit, Color.parseColor(this.defaultCursorColor))
		applyAndroidCursorDrawable(edit, this.cursorDrawable!!, Color.parseColor(this.defaultCursorColor))
		edit.setTextColor(Color.BLACK)
		// Top-left gravity is the start state; applyTextareaTextDirection replaces it when align
		// or direction change.
		edit.setGravity(Gravity.TOP or Gravity.LEFT)
		// Zero padding and zero minimum height make the measured height follow the text layout
		// alone, which the height calculations below assume.
		edit.setPadding(0, 0, 0, 0)
		edit.setMinHeight(0)
		edit.setMinimumHeight(0)
		edit.setSingleLine(false)
		edit.setMinLines(1)
		edit.setMaxLines(100)
		edit.setHorizontallyScrolling(false)
		edit.setInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
		// updateConfirmType later replaces these IME options.
		edit.setImeOptions(EditorInfo.IME_NULL)
		edit.setRawInputType(TEXT_INPUT_TYPE_NO_SUGGESTIONS)
		edit.setVerticalScrollBarEnabled(true)
		edit.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS)
		edit.setScrollContainer(true)
		setTouchScrollListener()
		// Lets the helper ask where the caret bottom sits when the whole element cannot be shown
		// above the keyboard.
		this.adjustPositionHelper?.setCursorBottomOffsetResolver(fun(elementHeight: Number, availableHeight: Number): Number {
			return this.resolveCursorBottomOffset(elementHeight, availableHeight)
		})
		addTextWatcher()
		setFocusChangeListener()
		setEditorActionListener()
		this.element.bindAndroidView(edit)
		observeTextareaHeight()
		ensureKeyboardLayoutObserver()
	}

	/**
	 * Only a change to a new positive height reacts; it passes layoutReady = true, so the cursor
	 * runnable runs on the next animation frame without waiting for a page layout.
	 */
	private fun observeTextareaHeight() {
		val edit = this.editText ?: return
		this.heightChangeListener = object : View.OnLayoutChangeListener {
			override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
				val height = bottom - top
				if (height <= 0 || height == oldBottom - oldTop) {
					return
				}
				this@NativeTextareaView.ensureCursorVisibleAfterLayout(true)
			}
		}
		edit.addOnLayoutChangeListener(this.heightChangeListener!!)
	}

	/**
	 * Toggles caret visibility off and back on; called on touch down and on focus gain, and
	 * skipped once destroyed or before a text layout exists.
	 */
	private fun rearmSelectionController() {
		val edit = this.editText ?: return
		if (this.destroyed || edit.getLayout() == null) {
			return
		}
		edit.setCursorVisible(false)
		edit.setCursorVisible(true)
	}

	private fun setTouchScrollListener() {
		val edit = this.editText ?: return
		edit.setOnTouchListener(object : View.OnTouchListener {
			// Returns false in every case, so the EditText still handles the event itself.
			override fun onTouch(v: View, event: MotionEvent): Boolean {
				val action = event.getActionMasked()
				if (action == MotionEvent.ACTION_DOWN) {
					this@NativeTextareaView.rearmSelectionController()
				}
				// Down, up and cancel are recorded so handlePageTouchEndFocus can tell that a
				// recent touch landed inside this element.
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					UniAndroidEditorTouchCache.recordNativeTouch(this@NativeTextareaView.element)
				}
				val parent = v.getParent()
				// Keep the parent from intercepting while the content itself can scroll
				if (this@NativeTextareaView.isTextareaContentScrollable()) {
					when (action) {
						MotionEvent.ACTION_DOWN,
						MotionEvent.ACTION_MOVE -> parent?.requestDisallowInterceptTouchEvent(true)
						MotionEvent.ACTION_UP,
						MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
					}
				} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && parent != null) {
					parent.requestDisallowInterceptTouchEvent(false)
				}
				return false
			}
		})
	}

	/**
	 * Content must exceed the current height by more than 1 logical px, so 101 against 100 is not
	 * scrollable but 102 is.
	 */
	private fun isTextareaContentScrollable(): Boolean {
		if (this.editText == null) {
			return false
		}
		return this.calculateContentHeight() > this.resolveTextareaHeight() + 1
	}

	private fun addTextWatcher() {
		val edit = this.editText ?: return
		edit.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
				// With auto height, the editor's caret scrolling is deferred before each change;
				// the runnable in ensureCursorVisibleAfterLayout clears the flag.
				if (this@NativeTextareaView.autoHeight && this@NativeTextareaView.editText != null) {
					this@NativeTextareaView.editText?.cursorScrollDeferred = true
				}
			}

			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			}

			override fun afterTextChanged(s: Editable) {
				with(this@NativeTextareaView) {
					val value = s.toString()
					// setText calls this watcher again with the trimmed text, which then
					// dispatches the input event, so returning here avoids a second dispatch.
					// Example: maxLength 5 and pasted "abcdefg" become "abcde" with the caret at
					// 5.
					if (maxLength >= 0 && value.length > maxLength) {
						val trimmedValue = value.substring(0, maxLength)
						editText?.setText(trimmedValue)
						editText?.setSelection(trimmedValue.length)
						return
					}
					val cursor = editText?.getSelectionStart() ?: 0
					// The composing flag is always sent as false.
					dispatchInput(value, cursor, false)
					// Cursor visibility is scheduled before the height refresh, which may later
					// change the element size.
					ensureCursorVisibleAfterLayout()
					refreshTextareaHeightForTextLayoutChange()
				}
			}
		})
	}

	/**
	 * Does nothing when the manager already observes the same root view; otherwise it caches the
	 * root, acquires a manager and seeds keyboardHeight from it, so a keyboard that is already up
	 * counts as visible.
	 */
	private fun ensureKeyboardLayoutObserver() {
		val resolvedRootView = this.resolveKeyboardObserverRootView() ?: run {
			trace("ensureKeyboardLayoutObserver skip reason=noRootView")
			return
		}
		if (this.keyboardManager?.isObservingRootView(resolvedRootView) == true) {
			return
		}
		this.rootView = resolvedRootView
		this.keyboardManager = UniAndroidKeyboardManager.acquire(resolvedRootView, this)
		this.keyboardHeight = this.keyboardManager!!.keyboardHeight
		trace("ensureKeyboardLayoutObserver attached rootHeight=" + resolvedRootView.getHeight())
	}

	/**
	 * The activity's decor view is preferred; the editor's own root view is used only when there
	 * is no activity.
	 */
	private fun resolveKeyboardObserverRootView(): View? {
		val activity = this.element.getAndroidActivity()
		if (activity != null) {
			val decorView = activity.getWindow().getDecorView()
			trace("resolveKeyboardObserverRootView source=decor height=" + decorView.getHeight())
			return decorView
		}
		val edit = this.editText ?: return null
		val resolvedRootView: View? = edit.getRootView()
		if (resolvedRootView != null) {
			trace("resolveKeyboardObserverRootView source=editTextRoot height=" + resolvedRootView.getHeight())
		}
		return resolvedRootView
	}

	private fun setFocusChangeListener() {
		val edit = this.editText ?: return
		edit.setOnFocusChangeListener(object : View.OnFocusChangeListener {
			override fun onFocusChange(v: View, hasFocus: Boolean) {
				with(this@NativeTextareaView) {
					if (destroyed || editText == null) {
						return
					}
					if (hasFocus) {
						// Focus gain order: mark focusing, reset caret, apply cursor color,
						// remember the text, ensure the observer, become the manager's focused
						// client, refresh the height, prepare the helper, reset the position if
						// adjustPosition is off, send focus, and adjust at once if the keyboard is
						// already up.
						isFocusing = true
						rearmSelectionController()
						applyCursorColorIfNeeded()
						beginEditValue = editText?.getText()?.toString() ?: ""
						trace("focus hasFocus=true keyboardHeight=" + keyboardHeight.toString(10) + " adjustPosition=" + adjustPosition + " cursorSpacing=" + cursorSpacing.toString(10))
						ensureKeyboardLayoutObserver()
						keyboardManager?.setFocusedClient(this@NativeTextareaView)
						keyboardHeight = keyboardManager?.keyboardHeight ?: keyboardHeight
						adjustPositionHelper?.prepareForEditing(keyboardHeight)
						if (!adjustPosition) {
							adjustPositionHelper?.resetElementPosition()
						}
						dispatchFocusWhenReady()
						if (keyboardHeight > 0 && adjustPosition) {
							trace("focus invokingAdjust keyboardHeight=" + keyboardHeight.toString(10) + " cursorSpacing=" + cursorSpacing.toString(10))
							adjustPositionHelper?.adjustForKeyboardHeight(keyboardHeight, cursorSpacing)
							trace("focus invokedAdjust keyboardHeight=" + keyboardHeight.toString(10) + " cursorSpacing=" + cursorSpacing.toString(10))
						}
					} else {
						// Focus loss clears any waiting focus event so the 180 ms fallback cannot
						// fire after blur, then notifies the manager and sends blur, and sends
						// change only when the text differs from focus time, such as "ab" becoming
						// "abc".
						isFocusing = false
						pendingFocusDispatch = false
						val value = editText?.getText()?.toString() ?: ""
						val cursor = editText?.getSelectionStart() ?: 0
						trace("focus hasFocus=false keyboardHeight=" + keyboardHeight.toString(10) + " adjustPosition=" + adjustPosition + " cursorSpacing=" + cursorSpacing.toString(10) + " cursor=" + cursor)
						keyboardManager?.notifyBlur(this@NativeTextareaView)
						dispatchBlur(value, cursor)
						if (beginEditValue != value) {
							dispatchChange(value)
						}
						beginEditValue = ""
					}
				}
			}
		})
	}

	private fun setEditorActionListener() {
		val edit = this.editText ?: return
		edit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
			override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
				// Only search, send, next, go and done are handled; any other id returns false and
				// keeps the default behavior.
				if (actionId != EditorInfo.IME_ACTION_SEARCH
					&& actionId != EditorInfo.IME_ACTION_SEND
					&& actionId != EditorInfo.IME_ACTION_NEXT
					&& actionId != EditorInfo.IME_ACTION_GO
					&& actionId != EditorInfo.IME_ACTION_DONE) {
					return false
				}
				with(this@NativeTextareaView) {
					val value = editText?.getText()?.toString() ?: ""
					dispatchConfirm(value)
					// confirm is sent first; the keyboard then closes unless holdKeyboard is set.
					if (!holdKeyboard) {
						hideKeyboard()
					}
					return true
				}
			}
		})
	}

	/**
	 * Hides the soft keyboard 16 ms later through the editor's window token.
	 */
	private fun hideKeyboard() {
		if (this.editText == null) {
			return
		}
		val activity = this.element.getAndroidActivity() ?: return
		val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		val edit = this.editText ?: return
		edit.postDelayed(object : Runnable {
			override fun run() {
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0)
			}
		}, 16)
	}

	/**
	 * Focuses the editor and opens the keyboard after 50 ms. Each call takes a new revision, so
	 * only the latest request acts, and a blur that bumps the revision in between cancels it.
	 */
	private fun showKeyboard() {
		if (this.editText == null) {
			return
		}
		val activity = this.element.getAndroidActivity() ?: return
		val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		val edit = this.editText ?: return
		val requestRevision = this.focusRequestRevision + 1
		this.focusRequestRevision = requestRevision
		edit.postDelayed(object : Runnable {
			override fun run() {
				val targetView = this@NativeTextareaView.editText
				if (this@NativeTextareaView.destroyed || targetView == null || !numberEquals(requestRevision, this@NativeTextareaView.focusRequestRevision)) {
					return
				}
				targetView.requestFocus()
				val rect = Rect()
				// The editor's drawing rect is requested on screen so scrolling containers bring
				// it into view before the keyboard opens.
				targetView.getDrawingRect(rect)
				targetView.requestRectangleOnScreen(rect, true)
				// Checked again because the focus request just above can lead into listener code.
				if (this@NativeTextareaView.destroyed) {
					return
				}
				imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT)
			}
		}, 50)
	}

	/**
	 * Sends focus at once when a keyboard height is known; otherwise marks it pending and falls
	 * back after 180 ms with whatever height is known then, possibly 0. Whichever comes first,
	 * this timer or the manager callback, clears the flag, so focus is sent only once.
	 */
	private fun dispatchFocusWhenReady() {
		if (this.destroyed || this.editText == null || !this.isFocusing) {
			return
		}
		if (this.keyboardHeight > 0) {
			this.pendingFocusDispatch = false
			this.dispatchFocus(this.keyboardHeight, this.editText?.getText()?.toString() ?: "")
			return
		}
		this.pendingFocusDispatch = true
		val edit = this.editText ?: return
		edit.postDelayed(object : Runnable {
			override fun run() {
				val targetView = this@NativeTextareaView.editText
				if (this@NativeTextareaView.destroyed || targetView == null || !this@NativeTextareaView.pendingFocusDispatch || !this@NativeTextareaView.isFocusing) {
					return
				}
				this@NativeTextareaView.pendingFocusDispatch = false
				this@NativeTextareaView.dispatchFocus(
					this@NativeTextareaView.keyboardHeight,
					targetView.getText()?.toString() ?: ""
				)
			}
		}, 180)
	}

	open fun getValue(): String {
		return this.editText?.getText()?.toString() ?: ""
	}

	open fun getEditText(): EditText? {
		return this.editText
	}

	/**
	 * Replaces the text only when it differs, then restores the previous selection clamped to the
	 * new length, so a caret at 8 with new text "abc" lands at 3. setText also runs the text
	 * watcher, so an input event follows.
	 */
	open fun updateValue(value: String) {
		val edit = this.editText ?: return
		val currentContent = edit.getText()?.toString() ?: ""
		if (currentContent != value) {
			val start = edit.getSelectionStart()
			val end = edit.getSelectionEnd()
			edit.setText(value)
			if (start >= 0 && end >= 0) {
				val length = edit.getText()?.length ?: 0
				edit.setSelection(Math.min(Math.max(0, start), length).toInt(), Math.min(Math.max(0, end), length).toInt())
			}
			refreshTextareaHeightForTextLayoutChange()
		}
	}

	open fun updateDisabled(value: Any) {
		if (this.editText == null) {
			return
		}
		val disabled = toBoolean(value)
		val edit = this.editText ?: return
		edit.setEnabled(!disabled)
		edit.setFocusable(!disabled)
		edit.setFocusableInTouchMode(!disabled)
	}

	/**
	 * The value is stored even before the editor exists; a negative value removes all input
	 * filters.
	 */
	open fun updateMaxLength(value: Number) {
		this.maxLength = value
		if (this.editText == null) {
			return
		}
		if (value >= 0) {
			val edit = this.editText ?: return
			edit.setFilters(arrayOf(InputFilter.LengthFilter(value.toInt())))
		} else {
			val edit = this.editText ?: return
			edit.setFilters(arrayOf<InputFilter>())
		}
	}

	/**
	 * A new spacing takes effect at once when the keyboard is up, adjustPosition is on and the
	 * editor is focused.
	 */
	open fun updateCursorSpacing(value: Number) {
		this.cursorSpacing = value
		trace("updateCursorSpacing cursorSpacing=" + value.toString(10) + " keyboardHeight=" + this.keyboardHeight.toString(10) + " isFocusing=" + this.isFocusing + " adjustPosition=" + this.adjustPosition)
		if (this.keyboardHeight > 0 && this.adjustPosition && this.isFocusing) {
			this.adjustPositionHelper?.adjustForKeyboardHeight(this.keyboardHeight, this.cursorSpacing)
		}
	}

	/**
	 * An empty cursorColorValue falls back to the default color; an unparsable value is logged and
	 * the current color stays.
	 */
	private fun applyCursorColorIfNeeded() {
		if (this.editText == null || this.cursorDrawable == null) {
			return
		}
		val colorValueToApply = if (this.cursorColorValue != "") this.cursorColorValue else this.defaultCursorColor
		val color = parseAndroidColorValue(colorValueToApply)
		if (color == null) {
			console.error("Invalid color value: " + colorValueToApply)
			return
		}
		val edit = this.editText ?: return
		applyAndroidCursorDrawable(edit, this.cursorDrawable!!, color)
	}

	open fun updateCursorColor(value: String) {
		this.cursorColorValue = value
		if (this.editText == null) {
			return
		}
		this.applyCursorColorIfNeeded()
	}

	/**
	 * Only a true value opens the keyboard; false does nothing here.
	 */
	open fun updateAutoFocus(value: Any) {
		val autoFocus = toBoolean(value)
		if (autoFocus && this.editText != null) {
			this.showKeyboard()
		}
	}

	/**
	 * true opens the keyboard; false blurs only when the editor is focusing or focused, and the
	 * revision bump cancels any pending showKeyboard.
	 */
	open fun updateFocus(value: Any) {
		if (this.editText == null) {
			return
		}
		if (toBoolean(value)) {
			this.showKeyboard()
			return
		}
		if (!this.isFocusing && !(this.editText?.isFocused() ?: false)) {
			return
		}
		this.focusRequestRevision += 1
		val edit = this.editText ?: return
		this.blurFocusSink = blurAndroidEditor(edit, this.blurFocusSink)
		this.hideKeyboard()
	}

	/**
	 * Action ids come from CONFIRM_TYPES; an unknown value falls back to IME_ACTION_NONE.
	 */
	open fun updateConfirmType(value: String) {
		val edit = this.editText ?: return
		val actionId = CONFIRM_TYPES.get(value)
		if (actionId != null) {
			edit.setImeOptions(actionId)
		} else {
			edit.setImeOptions(EditorInfo.IME_ACTION_NONE)
		}
	}

	/**
	 * This and updateHoldKeyboard write the same flag, so whichever runs last wins.
	 */
	open fun updateConfirmHold(value: Any) {
		this.holdKeyboard = toBoolean(value)
	}

	/**
	 * Clears both deferred flags so only work requested inside this batch is run at its end.
	 */
	open fun beginUpdateBatch() {
		this.isBatchUpdating = true
		this.pendingBatchHeightRefresh = false
		this.pendingBatchTypefaceApply = false
	}

	/**
	 * applyTypeface itself refreshes the height, so the height flag is dropped when a typeface
	 * apply is pending.
	 */
	open fun endUpdateBatch() {
		this.isBatchUpdating = false
		if (this.pendingBatchTypefaceApply) {
			this.pendingBatchTypefaceApply = false
			this.pendingBatchHeightRefresh = false
			this.applyTypeface()
			return
		}
		if (this.pendingBatchHeightRefresh) {
			this.pendingBatchHeightRefresh = false
			this.refreshTextareaHeightForTextLayoutChange()
		}
	}

	/**
	 * The scrollbar is shown unless auto height grows without a maxHeight, since then the content
	 * never scrolls.
	 */
	open fun updateAutoHeight(value: Any) {
		this.hasReceivedAutoHeightProp = true
		this.autoHeight = toBoolean(value)
		trace("updateAutoHeight autoHeight=" + this.autoHeight)
		this.editText?.setVerticalScrollBarEnabled(!this.autoHeight || this.maxHeight >= 0)
		this.refreshTextareaHeightForTextLayoutChange()
	}

	/**
	 * A value parsePixelStyleValue cannot read leaves the bound unset (-1).
	 */
	open fun updateMinHeight(value: String) {
		this.minHeight = parsePixelStyleValue(value) ?: -1
		this.refreshTextareaHeightForTextLayoutChange()
	}

	open fun updateMaxHeight(value: String) {
		this.maxHeight = parsePixelStyleValue(value) ?: -1
		this.editText?.setVerticalScrollBarEnabled(!this.autoHeight || this.maxHeight >= 0)
		this.refreshTextareaHeightForTextLayoutChange()
	}

	/**
	 * Always schedules, so -1 moves the caret to the end of the text.
	 */
	open fun updateCursor(value: Number) {
		this.pendingCursorPosition = value
		this.scheduleApplySelectionRequest()
	}

	/**
	 * Negative values are stored but schedule nothing; updateSelectionEnd behaves the same.
	 */
	open fun updateSelectionStart(value: Number) {
		this.pendingSelectionStart = value
		if (value >= 0) {
			this.scheduleApplySelectionRequest()
		}
	}

	open fun updateSelectionEnd(value: Number) {
		this.pendingSelectionEnd = value
		if (value >= 0) {
			this.scheduleApplySelectionRequest()
		}
	}

	/**
	 * Turning adjustPosition off resets the element position whether or not the keyboard is up.
	 */
	open fun updateAdjustPosition(value: Any) {
		this.adjustPosition = toBoolean(value)
		trace("updateAdjustPosition adjustPosition=" + this.adjustPosition + " keyboardHeight=" + this.keyboardHeight.toString(10) + " isFocusing=" + this.isFocusing + " cursorSpacing=" + this.cursorSpacing.toString(10))
		if (this.adjustPosition && this.keyboardHeight > 0 && this.isFocusing) {
			this.adjustPositionHelper?.adjustForKeyboardHeight(this.keyboardHeight, this.cursorSpacing)
		} else if (!this.adjustPosition) {
			this.adjustPositionHelper?.resetElementPosition()
		}
	}

	open fun updateHoldKeyboard(value: Any) {
		this.holdKeyboard = toBoolean(value)
	}

	/**
	 * A trailing "px" is stripped before parsing, the same string is skipped, and the logical size
	 * is converted to native px for the view.
	 */
	open fun updateFontSize(value: String?) {
		if (this.editText == null || value == null || value == "") {
			return
		}
		if (this.fontSizeStyleValue == value) {
			return
		}
		try {
			val fontSize: Number
			if (value.endsWith("px")) {
				fontSize = parseFloat(value.substring(0, value.length - 2))
			} else {
				fontSize = parseFloat(value)
			}
			if (isNaN(fontSize)) {
				console.error("Invalid font size value: " + value)
				return
			}
			val fontSizeInPx = convertAndroidLogicalToNativePx(fontSize, this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
			this.fontSizeStyleValue = value
			this.editText!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeInPx.toFloat())
			// Line spacing is derived from the text size, so it is reapplied after every size
			// change, with an em line height resolved again and a px letter spacing turned into the
			// new size's em ratio.
			val textSize = this.editText!!.getTextSize()
			// An em line height follows the new size, so "1.5em" at a 32 px text size becomes 48.
			if (this.lineHeightStyleValue?.endsWith("em") == true) {
				this.lineHeight = parseFloat(this.lineHeightStyleValue!!) * textSize
			}
			// A non-em letter spacing keeps its native px width, so its ratio is recomputed: 8 px
			// at a 32 px text size gives 0.25.
			if (this.letterSpacingStyleValue?.endsWith("em") == false && textSize > 0) {
				this.editText!!.setLetterSpacing((this.letterSpacing / textSize).toFloat())
			}
			this.applyLineHeight()
			this.refreshTextareaHeightForTextLayoutChange()
		} catch (e: Exception) {
			console.error("Invalid font size value: " + value)
		}
	}

	/**
	 * An empty or null color resets the text to black.
	 */
	open fun updateColor(value: String?) {
		if (this.editText == null) {
			return
		}
		val edit = this.editText ?: return
		if (value == null || value == "") {
			edit.setTextColor(Color.BLACK)
			return
		}
		val color = parseAndroidColorValue(value)
		if (color == null) {
			console.error("Invalid color value: " + value)
			return
		}
		edit.setTextColor(color)
	}

	/**
	 * An em value multiplies the current text size, or 16 without an editor; any other value is
	 * treated as logical px and converted to native px.
	 */
	open fun updateLineHeight(value: String?) {
		if (this.lineHeightStyleValue == value) {
			return
		}
		this.lineHeightStyleValue = value
		if (value == null || value == "") {
			this.lineHeight = 0
		} else {
			val number = parseFloat(value)
			if (isNaN(number)) {
				return
			}
			if (value.endsWith("em")) {
				this.lineHeight = number * (this.editText?.getTextSize() ?: 16)
			} else {
				this.lineHeight = convertAndroidLogicalToNativePx(number, this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
			}
		}
		this.applyLineHeight()
		this.refreshTextareaHeightForTextLayoutChange()
	}

	/**
	 * An empty value, or a call without an editor, resets the spacing to 0 and records the new
	 * value.
	 */
	open fun updateLetterSpacing(value: String?) {
		if (this.letterSpacingStyleValue == value) {
			return
		}
		if (this.editText == null || value == null || value == "") {
			this.letterSpacingStyleValue = value
			this.letterSpacing = 0
			val edit = this.editText ?: return
			edit.setLetterSpacing(0.0f)
			this.refreshTextareaHeightForTextLayoutChange()
			return
		}
		try {
			// An em value is scaled by the text size, while px or unit-less values are converted
			// from logical px; the view then gets the native width divided by the text size, so
			// "0.1em" at size 40 gives 4 px and a ratio of 0.1.
			val letterSpacingInPx = if (value.endsWith("em")) {
				val textSize = this.editText!!.getTextSize()
				parseFloat(value.substring(0, value.length - 2)) * textSize
			} else if (value.endsWith("px")) {
				convertAndroidLogicalToNativePx(parseFloat(value.substring(0, value.length - 2)), this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
			} else {
				convertAndroidLogicalToNativePx(parseFloat(value), this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
			}
			if (isNaN(letterSpacingInPx)) {
				console.error("Invalid letter spacing value: " + value)
				return
			}
			this.letterSpacingStyleValue = value
			this.letterSpacing = letterSpacingInPx
			val textSize = this.editText!!.getTextSize()
			if (textSize > 0) {
				this.editText!!.setLetterSpacing((letterSpacingInPx / textSize).toFloat())
			}
			this.refreshTextareaHeightForTextLayoutChange()
		} catch (e: Exception) {
			console.error("Invalid letter spacing value: " + value)
		}
	}

	/**
	 * The three font setters skip repeated values and rebuild one typeface from all three stored
	 * values.
	 */
	open fun updateFontWeight(value: String?) {
		if (this.editText == null || this.fontWeightStyleValue == value) {
			return
		}
		this.fontWeightStyleValue = value
		this.applyTypeface()
	}

	open fun updateFontStyle(value: String?) {
		if (this.editText == null || this.fontStyleStyleValue == value) {
			return
		}
		this.fontStyleStyleValue = value
		this.applyTypeface()
	}

	open fun updateFontFamily(value: String?) {
		if (this.editText == null || this.fontFamilyStyleValue == value) {
			return
		}
		this.fontFamilyStyleValue = value
		this.applyTypeface()
	}

	/**
	 * Deferred while batching, so several font changes in one batch build a single typeface.
	 */
	private fun applyTypeface() {
		if (this.editText == null) {
			return
		}
		if (this.isBatchUpdating) {
			this.pendingBatchTypefaceApply = true
			return
		}
		try {
			val typeface = resolveAndroidTypeface(this.fontFamilyStyleValue, this.fontWeightStyleValue, this.fontStyleStyleValue)
			this.editText!!.setTypeface(typeface)
			this.refreshTextareaHeightForTextLayoutChange()
		} catch (e: Exception) {
			console.error("Invalid font style: " + this.fontFamilyStyleValue)
		}
	}

	/**
	 * Only left, center and right are kept; anything else falls back to the direction default.
	 */
	open fun updateTextAlign(value: String?) {
		if (this.editText == null) {
			return
		}
		this.textAlignValue = when (value) {
			"left", "center", "right" -> value
			else -> null
		}
		this.applyTextareaTextDirection()
	}

	open fun updateDirection(value: String?) {
		if (this.editText == null) {
			return
		}
		this.directionValue = if (value == "rtl") "rtl" else "ltr"
		this.applyTextareaTextDirection()
	}

	/**
	 * An explicit alignment wins; without one, rtl aligns right and ltr left, always combined with
	 * TOP.
	 */
	private fun applyTextareaTextDirection() {
		val edit = this.editText ?: return
		val isRtl = this.directionValue == "rtl"
		edit.setLayoutDirection(if (isRtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR)
		edit.setTextDirection(if (isRtl) View.TEXT_DIRECTION_FIRST_STRONG_RTL else View.TEXT_DIRECTION_FIRST_STRONG_LTR)
		val gravity = if (this.textAlignValue == "center") {
			Gravity.CENTER_HORIZONTAL
		} else if (this.textAlignValue == "left") {
			Gravity.LEFT
		} else if (this.textAlignValue == "right") {
			Gravity.RIGHT
		} else {
			if (isRtl) Gravity.RIGHT else Gravity.LEFT
		}
		edit.setGravity(Gravity.TOP or gravity)
	}

	/**
	 * Posting lets selection start, end and cursor set in the same pass be seen together by one
	 * applySelectionRequest.
	 */
	private fun scheduleApplySelectionRequest() {
		val edit = this.editText ?: return
		if (this.pendingSelectionApply) {
			return
		}
		this.pendingSelectionApply = true
		edit.post(object : Runnable {
			override fun run() {
				this@NativeTextareaView.applySelectionRequest()
			}
		})
	}

	private fun clearSelectionRequest() {
		this.pendingSelectionStart = -1
		this.pendingSelectionEnd = -1
		this.pendingCursorPosition = -2
		this.pendingSelectionApply = false
	}

	/**
	 * Priority: a start and end pair, then start alone, then end alone, then a cursor >= 0, then
	 * cursor -1 meaning end of text. A pair with start > end is dropped. Every path clears the
	 * request; start 2 and end 5 on text of length 3 select 2..3.
	 */
	private fun applySelectionRequest() {
		this.pendingSelectionApply = false
		val edit = this.editText ?: run {
			this.clearSelectionRequest()
			return
		}
		val content = edit.getText() ?: run {
			this.clearSelectionRequest()
			return
		}
		val length = content.length
		if (this.pendingSelectionStart >= 0 && this.pendingSelectionEnd >= 0) {
			if (this.pendingSelectionStart <= this.pendingSelectionEnd) {
				edit.setSelection(
					Math.min(Math.max(0, this.pendingSelectionStart), length).toInt(),
					Math.min(Math.max(0, this.pendingSelectionEnd), length).toInt()
				)
			}
			this.clearSelectionRequest()
		} else if (this.pendingSelectionStart >= 0) {
			this.applyCursorPosition(this.pendingSelectionStart)
			this.clearSelectionRequest()
		} else if (this.pendingSelectionEnd >= 0) {
			this.applyCursorPosition(this.pendingSelectionEnd)
			this.clearSelectionRequest()
		} else if (this.pendingCursorPosition >= 0) {
			this.applyCursorPosition(this.pendingCursorPosition)
			this.clearSelectionRequest()
		} else {
			if (numberEquals(this.pendingCursorPosition, -1)) {
				edit.setSelection(length)
			}
			this.clearSelectionRequest()
		}
	}

	/**
	 * Clamps to [0, length] and places a collapsed caret there.
	 */
	private fun applyCursorPosition(position: Number) {
		val edit = this.editText ?: return
		val content = edit.getText() ?: return
		val length = content.length
		edit.setSelection(Math.min(Math.max(0, position), length).toInt())
	}

	/**
	 * The amount above the text size is passed as extra spacing with multiplier 1: a 48 px line
	 * height at text size 32 adds 16, and anything at or below the text size adds 0.
	 */
	private fun applyLineHeight() {
		val edit = this.editText ?: return
		if (this.lineHeight <= 0) {
			edit.setLineSpacing(0.0f, 1.0f)
			return
		}
		val textSize = edit.getTextSize()
		val multiplier = Math.max(0, this.lineHeight - textSize)
		edit.setLineSpacing(multiplier.toFloat(), 1.0f)
	}

	/**
	 * Measures at the editor's current width and returns logical px, never negative.
	 */
	private fun calculateContentHeight(): Number {
		val nativeMeasureWidth = (this.editText?.getWidth() ?: 0)
		val contentHeightPx = this.calculateContentNativeHeightForMeasureWidth(nativeMeasureWidth)
		val heightInPx = convertAndroidNativePxToLogicalPx(contentHeightPx, this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
		return Math.max(0, heightInPx)
	}

	/**
	 * Measures with the given width exactly and the height unspecified; when that cannot be used
	 * it reads the text layout, and without a layout it estimates the height from line count times
	 * line height. Returns native px including compound padding.
	 */
	private fun calculateContentNativeHeightForMeasureWidth(nativeMeasureWidth: Number): Number {
		val edit = this.editText ?: return 0
		if (nativeMeasureWidth > 0) {
			edit.measure(
				View.MeasureSpec.makeMeasureSpec(nativeMeasureWidth.toInt(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
			)
			val measuredHeight = edit.getMeasuredHeight()
			if (measuredHeight > 0) {
				return measuredHeight
			}
		}
		val layout = edit.getLayout()
		if (layout != null && layout.getLineCount() > 0) {
			var layoutContentHeight: Number = layout.getLineTop(layout.getLineCount())
			if (edit.getCompoundPaddingTop() == 0 && edit.getCompoundPaddingBottom() == 0) {
				// With auto height and no padding, the last line counts as its top plus max(line
				// height, text size) instead of the layout's own bottom.
				if (this.autoHeight) {
					layoutContentHeight = layout.getLineTop(layout.getLineCount() - 1) + Math.max(edit.getLineHeight(), edit.getTextSize())
				}
			}
			return Math.max(0, Math.max(0, layoutContentHeight) + edit.getCompoundPaddingTop() + edit.getCompoundPaddingBottom())
		}
		val fallbackContentHeight: Number = if (edit.getMeasuredHeight() > 0 && nativeMeasureWidth > 0) {
			edit.getMeasuredHeight() - edit.getCompoundPaddingTop() - edit.getCompoundPaddingBottom()
		} else {
			Math.max(1, edit.getLineCount()) * Math.max(edit.getLineHeight(), edit.getTextSize())
		}
		return Math.max(0, Math.max(0, fallbackContentHeight) + edit.getCompoundPaddingTop() + edit.getCompoundPaddingBottom())
	}

	/**
	 * The min bound is applied first and max last, so max wins when they conflict: min 100, max 80
	 * and content 50 give 80.
	 */
	private fun resolveClampedAutoHeight(contentHeight: Number): Number {
		var nextHeight = contentHeight
		if (this.minHeight >= 0 && contentHeight < this.minHeight) {
			nextHeight = this.minHeight
		}
		if (this.maxHeight >= 0 && nextHeight > this.maxHeight) {
			nextHeight = this.maxHeight
		}
		return nextHeight
	}

	/**
	 * Uses the laid-out height, or the measured one before layout, in logical px; with auto height
	 * the clamped content height caps it. Before any measurement only auto height can give a
	 * nonzero value.
	 */
	private fun resolveTextareaHeight(): Number {
		val edit = this.editText
		var nativeHeight = edit?.getHeight() ?: 0
		if (nativeHeight <= 0) {
			nativeHeight = edit?.getMeasuredHeight() ?: 0
		}
		if (nativeHeight > 0) {
			val layoutHeight = convertAndroidNativePxToLogicalPx(nativeHeight, this.resolveNativeWindowHeight(), this.getKeyboardLogicalWindowHeight())
			if (this.autoHeight) {
				return Math.min(layoutHeight, this.resolveClampedAutoHeight(this.calculateContentHeight()))
			}
			return layoutHeight
		}
		return if (this.autoHeight) this.resolveClampedAutoHeight(this.calculateContentHeight()) else 0
	}

	/**
	 * A fixed height is used only without auto height; without auto height and no exact size the
	 * result is 0. With auto height the content is measured at the offered width, retried without
	 * a width, then clamped by min and max converted to native px.
	 */
	private fun resolveMeasuredTextareaHeight(res: UniNativeMeasureSpecification): Number {
		val heightIsExactly = res.heightMode.toString() == "Exactly"
		if (heightIsExactly && !this.autoHeight) {
			return Math.max(0, res.height)
		}
		if (!this.autoHeight) {
			return 0
		}
		var nativeHeight = this.calculateContentNativeHeightForMeasureWidth(res.width)
		if (nativeHeight <= 0) {
			nativeHeight = this.calculateContentNativeHeightForMeasureWidth(0)
		}
		val nativeWindowHeight = this.resolveNativeWindowHeight()
		val logicalWindowHeight = this.getKeyboardLogicalWindowHeight()
		if (this.minHeight >= 0) {
			val minNativeHeight = convertAndroidLogicalToNativePx(this.minHeight, nativeWindowHeight, logicalWindowHeight)
			if (nativeHeight < minNativeHeight) {
				nativeHeight = minNativeHeight
			}
		}
		if (this.maxHeight >= 0) {
			val maxNativeHeight = convertAndroidLogicalToNativePx(this.maxHeight, nativeWindowHeight, logicalWindowHeight)
			if (nativeHeight > maxNativeHeight) {
				nativeHeight = maxNativeHeight
			}
		}
		return Math.max(0, nativeHeight)
	}

	/**
	 * Marking the element dirty makes layout call the measure callback again.
	 */
	private fun invalidateTextareaMeasure() {
		this.element.setDirty()
		val edit = this.editText ?: return
		edit.requestLayout()
		edit.invalidate()
	}

	/**
	 * Keeps the caret visible after text or size changes. Without auto height, an earlier runnable
	 * is cancelled and a new one is posted. With auto height the caret scroll stays deferred until
	 * the next page layout, or the next frame when layoutReady is set, and only one page layout
	 * callback is registered at a time.
	 */
	private fun ensureCursorVisibleAfterLayout(layoutReady: Boolean = false) {
		val edit = this.editText ?: return
		if (this.destroyed) {
			return
		}
		if (!this.autoHeight) {
			this.heightAdjustRunnable?.let { edit.removeCallbacks(it) }
		}
		val helper = this.adjustPositionHelper
		val sessionGeneration = helper?.getSessionGeneration() ?: -1
		val runnable = object : Runnable {
			override fun run() {
				// Only the latest scheduled runnable for the current editor does any work
				if (!this@NativeTextareaView.destroyed && this@NativeTextareaView.editText === edit && this@NativeTextareaView.heightAdjustRunnable === this) {
					this@NativeTextareaView.heightAdjustRunnable = null
					this@NativeTextareaView.scrollCursorIntoView()
					if (this@NativeTextareaView.isFocusing && this@NativeTextareaView.adjustPosition && this@NativeTextareaView.keyboardHeight > 0) {
						helper?.adjustForKeyboardHeight(this@NativeTextareaView.keyboardHeight, this@NativeTextareaView.cursorSpacing, sessionGeneration, false)
					}
					// Cleared only when no newer runnable was scheduled while this one ran.
					if (this@NativeTextareaView.heightAdjustRunnable == null) {
						edit.cursorScrollDeferred = false
					}
				}
			}
		}
		this.heightAdjustRunnable = runnable
		if (!this.autoHeight) {
			edit.post(runnable)
			return
		}
		// With auto height, wait for the page layout before scrolling the cursor into view
		edit.cursorScrollDeferred = true
		val afterLayout = fun() {
			edit.postOnAnimation(object : Runnable {
				override fun run() {
					this@NativeTextareaView.heightAdjustRunnable?.run()
				}
			})
		}
		if (layoutReady) {
			afterLayout()
			return
		}
		if (this.heightLayoutCallbackId != null) {
			return
		}
		val layoutCallbackId = this.element.getUniPage().onLayoutChange(fun(timing: UniPagePerformanceTiming) {
			// The layout callback removes itself, so it runs once per registration.
			this.heightLayoutCallbackId?.let { this.element.getUniPage().offLayoutChange(it) }
			this.heightLayoutCallbackId = null
			afterLayout()
		})
		this.heightLayoutCallbackId = layoutCallbackId
	}

	/**
	 * With auto height and content that fits, it scrolls to the top. Otherwise it scrolls the
	 * smallest amount that shows the caret line: lineBottom 300, scrollY 0 and a visible height of
	 * 200 give 100, limited to [0, layout height - visible height].
	 */
	private fun scrollCursorIntoView() {
		val edit = this.editText ?: return
		if (this.destroyed) {
			return
		}
		if (this.autoHeight && !this.isTextareaContentScrollable()) {
			edit.scrollTo(edit.getScrollX(), 0)
			return
		}
		val layout = edit.getLayout() ?: return
		val selectionEnd = edit.getSelectionEnd()
		val length = edit.getText()?.length ?: 0
		val offset = Math.min(
			Math.max(0, if (selectionEnd >= 0) selectionEnd else length),
			length
		).toInt()
		val line = layout.getLineForOffset(offset)
		val lineTop = layout.getLineTop(line)
		val lineBottom = layout.getLineBottom(line)
		val inputHeight = edit.getHeight() - edit.getCompoundPaddingTop() - edit.getCompoundPaddingBottom()
		if (inputHeight <= 0) {
			return
		}
		val scrollY = edit.getScrollY()
		val nextScrollY = when {
			lineBottom - scrollY > inputHeight -> lineBottom - inputHeight
			lineTop < scrollY -> lineTop
			else -> scrollY
		}
		val maxScrollY = Math.max(0, layout.getHeight() - inputHeight)
		val clampedScrollY = Math.min(Math.max(0, nextScrollY), maxScrollY).toInt()
		if (clampedScrollY != edit.getScrollY()) {
			edit.scrollTo(edit.getScrollX(), clampedScrollY)
		}
	}

	/**
	 * Deferred while batching and ignored until autoHeight has been received; otherwise it
	 * remeasures and sends linechange.
	 */
	private fun refreshTextareaHeightForTextLayoutChange() {
		if (this.isBatchUpdating) {
			this.pendingBatchHeightRefresh = true
			return
		}
		if (!this.hasReceivedAutoHeightProp) {
			return
		}
		this.updateTextareaHeight()
		this.dispatchLineChange()
	}

	/**
	 * Uses the same 1 px tolerance as isTextareaContentScrollable.
	 */
	private fun resetTextareaScrollIfContentFits(height: Number) {
		if (this.autoHeight && this.editText != null && this.calculateContentHeight() <= height + 1) {
			this.editText?.scrollTo(0, 0)
		}
	}

	/**
	 * The resolved height only feeds the trace and the scroll reset; the element is resized
	 * through invalidation and the measure callback.
	 */
	private fun updateTextareaHeight() {
		val height = this.resolveTextareaHeight()
		val lineCount = this.editText?.getLineCount() ?: -1
		val lineHeight = this.editText?.getLineHeight() ?: -1
		trace("updateTextareaHeight resolved=" + height.toString(10) + " autoHeight=" + this.autoHeight + " lineCount=" + lineCount + " nativeLineHeight=" + lineHeight)
		this.invalidateTextareaMeasure()
		this.resetTextareaScrollIfContentFits(height)
	}

	/**
	 * Sends input with value, cursor and the composing flag.
	 */
	private fun dispatchInput(value: String, cursor: Number, composing: Boolean) {
		val detail = UTSJSONObject()
		detail.set("value", value)
		detail.set("cursor", cursor)
		detail.set("composing", composing)

		val event = UniNativeViewEvent("input", detail)
		this.element.dispatchEvent(event)
	}

	/**
	 * The focus event carries the keyboard height known at dispatch time.
	 */
	private fun dispatchFocus(height: Number, value: String) {
		val detail = UTSJSONObject()
		detail.set("height", height)
		detail.set("value", value)

		val event = UniNativeViewEvent("focus", detail)
		this.element.dispatchEvent(event)
	}

	private fun dispatchBlur(value: String, cursor: Number) {
		val detail = UTSJSONObject()
		detail.set("value", value)
		detail.set("cursor", cursor)

		val event = UniNativeViewEvent("blur", detail)
		this.element.dispatchEvent(event)
	}

	private fun dispatchChange(value: String) {
		val detail = UTSJSONObject()
		detail.set("value", value)
		val event = UniNativeViewEvent("change", detail)
		this.element.dispatchEvent(event)
	}

	private fun dispatchConfirm(value: String) {
		val detail = UTSJSONObject()
		detail.set("value", value)

		val event = UniNativeViewEvent("confirm", detail)
		this.element.dispatchEvent(event)
	}

	/**
	 * Records where a touch ended for the later touch-end focus check.
	 */
	open fun cacheEditorTouchEnd(clientX: Number, clientY: Number) {
		UniAndroidEditorTouchCache.recordTouchEnd(this.element, clientX, clientY)
	}

	/**
	 * Blurs when a page touch ends elsewhere, unless the recent touch was inside this element, the
	 * keyboard is held, or this editor is not the current focus.
	 */
	open fun handlePageTouchEndFocus() {
		val edit = this.editText ?: return
		if (!this.isFocusing && !edit.isFocused()) {
			return
		}
		val currentFocused = isAndroidCurrentFocusView(this.element, edit)
		if (UniAndroidEditorTouchCache.isRecentTouchInsideElement(this.element) || this.holdKeyboard || !currentFocused) {
			return
		}
		this.focusRequestRevision += 1
		this.blurFocusSink = blurAndroidEditor(edit, this.blurFocusSink)
		this.hideKeyboard()
	}

	/**
	 * Forwards the manager's height and animation duration unchanged.
	 */
	private fun dispatchKeyboardHeightChange(height: Number, duration: Number) {
		val detail = UTSJSONObject()
		detail.set("height", height)
		detail.set("duration", duration)

		val event = UniNativeViewEvent("keyboardheightchange", detail)
		this.element.dispatchEvent(event)
	}

	/**
	 * Reports the editor's line count and the content height in logical px.
	 */
	private fun dispatchLineChange() {
		val edit = this.editText ?: return
		val lineCount = edit.getLineCount()
		val height = this.calculateContentHeight()
		trace("dispatchLineChange lineCount=" + lineCount + " height=" + height.toString(10))
		val detail = UTSJSONObject()
		detail.set("lineCount", lineCount)
		detail.set("height", height)

		val event = UniNativeViewEvent("linechange", detail)
		this.element.dispatchEvent(event)
	}

	open fun destroy() {
		// Set first so runnables already posted return when they run.
		this.destroyed = true
		this.pendingFocusDispatch = false
		this.editText?.let { edit ->
			this.heightChangeListener?.let { listener -> edit.removeOnLayoutChangeListener(listener) }
			this.heightAdjustRunnable?.let { runnable -> edit.removeCallbacks(runnable) }
			edit.setOnFocusChangeListener(null)
			edit.setOnEditorActionListener(null)
			edit.setOnTouchListener(null)
		}
		this.heightChangeListener = null
		this.heightAdjustRunnable = null
		this.heightLayoutCallbackId?.let { callbackId ->
			this.element.getUniPage().offLayoutChange(callbackId)
			this.heightLayoutCallbackId = null
		}
		this.keyboardManager?.unregisterClient(this)
		this.keyboardManager = null
		this.adjustPositionHelper?.destroy()
		this.adjustPositionHelper = null
		removeAndroidEditorFocusSink(this.blurFocusSink)
		this.blurFocusSink = null
		var parent = this.element.getParentElement()
		while (parent != null) {
			if (parent is UniTextareaElement) {
				val textareaView = parent.getTextareaView()
				// The parent's reference is cleared only when it still points at this view, not at
				// a newer one.
				if (textareaView?.get() === this) {
					parent.setTextareaView(null)
				}
				break
			}
			parent = parent.getParentElement()
		}
		this.rootView = null
		this.editText = null
		UTSAndroid.destroyInstance(this)
	}
}
