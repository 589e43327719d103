/*
 * Drives the textarea component end to end in a Robolectric host activity. Each test creates the
 * textarea through the registry, attaches it to the page body, then changes attributes and styles,
 * types text or shows and hides a simulated soft keyboard. The textarea helper subscribes to seven
 * event types and records each firing as its type followed by its JSON detail in events, which the
 * tests compare in order. settle advances the main looper after each change because focus,
 * keyboard and layout work is posted rather than run inline. SoftKeyboardShadow is installed once
 * the activity exists and before any focus, so a shown keyboard covers KEYBOARD_PX.
 */
package uts.sdk.modules.DCloudUniForm

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import io.dcloud.uniappxv.runtime.UniComponentRegistry
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniHostActivity
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.JSON
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The textarea as the host makes it: through the component registry the start-up registration
// fills (UniHostActivity.onCreate runs StaticUTSAutoRegister.registerAll()), in a page at density 2.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", shadows = [SoftKeyboardShadow::class, SoftKeyboardShadow.OnScrollView::class])
class NativeTextareaViewTest {
  private lateinit var activity: Activity
  private lateinit var page: UniPage
  /**
   * Shared by all textareas a test builds; tests clear it before a phase they check on its own.
   */
  private val events = mutableListOf<String>()

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
    // Also resets the shown height to 0, so each test starts with the keyboard closed.
    SoftKeyboardShadow.install(activity, KEYBOARD_PX)
    page = UniPage(activity)
  }

  /**
   * A plain element of fixed CSS height, used to place the textarea in the keyboard test.
   */
  private fun block(parent: UniElement, tag: String, height: String): UniElement {
    val element = UniElement(page, tag)
    element.setStyle("height", height)
    parent.appendChild(element)
    return element
  }

  /**
   * Listeners are added before attaching and before attributes are set, so events the attributes
   * themselves cause are recorded too.
   */
  private fun textarea(parent: UniElement = page.body, height: String? = null, vararg attributes: Pair<String, Any>): UniElement {
    val textarea = UniComponentRegistry.createComponent("textarea", page)
    for (type in listOf("input", "focus", "blur", "change", "confirm", "linechange", "keyboardheightchange")) {
      textarea.addEventListener(type) { events.add("$type ${JSON.stringify(it.detail)}") }
    }
    height?.let { textarea.setStyle("height", it) }
    parent.appendChild(textarea)
    attributes.forEach { (name, value) -> textarea.setAttribute(name, value) }
    settle()
    return textarea
  }

  /**
   * Runs every main-looper task due within one second of fake time.
   */
  private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

  /**
   * The view is held through a reference that get() resolves; both !! fail the test if the
   * textarea has no native view, as after removal.
   */
  private fun view(textarea: UniElement) = (textarea as UniTextareaElement).getTextareaView()!!.get()!!

  private fun edit(textarea: UniElement) = view(textarea).getEditText()!!

  private fun type(textarea: UniElement, text: String) {
    // Commits text through an input connection, the way a keyboard inserts it.
    edit(textarea).onCreateInputConnection(EditorInfo())!!.commitText(text, 1)
    settle()
  }

  /**
   * Bottom edge on screen: the top y from getLocationOnScreen plus the height.
   */
  private fun screenBottom(view: View): Int {
    val location = IntArray(2)
    view.getLocationOnScreen(location)
    return location[1] + view.height
  }

  @Test
  fun createBindAndDestroy() {
    val textarea = textarea(height = "40px")
    val view = view(textarea)
    val edit = view.getEditText()!!
    // The editor sits in the native-view child of the textarea, sized by the layout.
    val nativeView = edit.parent as View
    assertSame(textarea.androidView, nativeView.parent)
    // 40 logical px at density 2 give 80 native px.
    assertEquals(80, edit.height)

    textarea.setAttribute("focus", true)
    settle()
    // The shown keyboard covers 600 native px, reported as 300 logical px.
    assertEquals("keyboardheightchange {\"height\":300,\"duration\":0}", events.last())

    page.body.removeChild(textarea)
    // Removal tears down: the element drops its view, the editor loses its focus listener and the
    // view lets go of its editor.
    assertNull((textarea as UniTextareaElement).getTextareaView())
    assertNull(edit.onFocusChangeListener)
    assertNull(view.getEditText())
    // No longer a keyboard client: the keyboard closing reaches nothing.
    events.clear()
    SoftKeyboardShadow.close(activity)
    settle()
    assertEquals(listOf<String>(), events)
  }

  @Test
  fun editingEvents() {
    val textarea = textarea(height = "40px", attributes = arrayOf("value" to "abcdefgh", "maxlength" to "5", "confirm-type" to "done"))
    val edit = edit(textarea)
    // The value is already past maxlength 5, so typed text is not inserted.
    type(textarea, "xyz")
    assertEquals("abcdefgh", edit.text.toString())
    // An edit of the over-long value trims it; only the trimmed value is dispatched.
    edit.text.delete(7, 8)
    // Deleting index 7 leaves seven chars, cut to the first five.
    settle()
    assertEquals("abcde", edit.text.toString())

    textarea.setAttribute("focus", true)
    settle()
    // With confirm-type done, the done action fires confirm with the current value.
    edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
    settle()
    textarea.setAttribute("focus", false)
    settle()
    // The focus detail carries the keyboard height, and blur reports the caret at the end of the
    // five chars.
    assertEquals(listOf(
      "input {\"value\":\"abcdefgh\",\"cursor\":0,\"composing\":false}",
      "input {\"value\":\"abcde\",\"cursor\":0,\"composing\":false}",
      "focus {\"height\":300,\"value\":\"abcde\"}",
      "keyboardheightchange {\"height\":300,\"duration\":0}",
      "confirm {\"value\":\"abcde\"}",
      "keyboardheightchange {\"height\":0,\"duration\":0}",
      "blur {\"value\":\"abcde\",\"cursor\":5}"
    ), events)
    // change fires on blur when the text differs from the text at focus.
    events.clear()
    textarea.setAttribute("focus", true)
    settle()
    // A backspace at the end of abcde leaves abcd, which differs from the value at this focus.
    edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    textarea.setAttribute("focus", false)
    settle()
    assertEquals(listOf("blur {\"value\":\"abcd\",\"cursor\":4}", "change {\"value\":\"abcd\"}"), events.filter { it.startsWith("blur") || it.startsWith("change") })
  }

  @Test
  fun autoHeightAndMeasure() {
    // Auto height is bounded to 30..80 logical px.
    val textarea = textarea(attributes = arrayOf("auto-height" to true, "min-height" to "30px", "max-height" to "80px"))
    fun height() = textarea.boundingClientRect.height.toDouble()
    // Parses the JSON detail of each recorded linechange into LineChange.
    fun lineChanges() = events.filter { it.startsWith("linechange") }.map { JSON.parse<LineChange>(it.substringAfter(" "))!! }
    // One line is lower than the min height.
    assertEquals(30.0, height(), 0.0)
    events.clear()
    type(textarea, "a\nb")
    // The reported linechange height matches the new element height to within half a pixel.
    assertEquals(lineChanges().last().height.toDouble(), height(), 0.5)
    assertTrue(height() > 30 && height() < 80)
    // Five lines need more than 80 px, so the height stops at 80; linechange fired once per type
    // call, at 2 and then 5 lines.
    type(textarea, "\nc\nd\ne")
    assertEquals(80.0, height(), 0.0)
    assertEquals(listOf(2, 5), lineChanges().map { it.lineCount.toInt() })
    // Without auto height an exact height is kept and any other measures 0.
    textarea.setAttribute("auto-height", false)
    settle()
    assertEquals(0.0, height(), 0.0)
    textarea.setStyle("height", "70px")
    settle()
    assertEquals(70.0, height(), 0.0)
  }

  @Test
  fun keyboardAdjustsAndRestoresThePage() {
    block(page.body, "view", "100px")
    val scrollView = block(page.body, "scroll-view", "300px")
    block(scrollView, "view", "250px")
    val textarea = textarea(scrollView, "40px")
    // The scroll-view content is 250 + 40 + 200 = 490 high in a 300 viewport, so it can scroll at
    // most 190.
    block(scrollView, "view", "200px")
    settle()
    val pageBody = page.body.androidView
    // Screen y where the keyboard begins: decor height minus 600 native px.
    val keyboardTop = activity.window.decorView.height - KEYBOARD_PX
    textarea.setAttribute("focus", true)
    settle()
    // The scroll-view scrolls all it can (190 logical px), then the page-body moves up the rest,
    // until the textarea ends at the keyboard.
    assertEquals(380, scrollView.androidView.scrollY)
    assertTrue(pageBody.translationY < 0)
    assertEquals(keyboardTop, screenBottom(textarea.androidView))
    // Closing the keyboard restores both the scroll offset and the translation to zero.
    SoftKeyboardShadow.close(activity)
    settle()
    assertEquals(0, scrollView.androidView.scrollY)
    assertEquals(0f, pageBody.translationY)
    assertEquals(listOf("keyboardheightchange {\"height\":300,\"duration\":0}", "keyboardheightchange {\"height\":0,\"duration\":0}"),
      events.filter { it.startsWith("keyboardheightchange") })
    // With adjust-position off the keyboard leaves the page alone.
    textarea.setAttribute("adjust-position", false)
    textarea.setAttribute("focus", true)
    settle()
    // The keyboard height is still reported even though nothing moves.
    assertEquals("keyboardheightchange {\"height\":300,\"duration\":0}", events.last())
    assertEquals(0, scrollView.androidView.scrollY)
    assertEquals(0f, pageBody.translationY)
  }

  @Test
  fun stylesAndSelection() {
    val textarea = textarea(height = "100px", attributes = arrayOf(
      "value" to "hello world", "font-size" to "20px", "color" to "#ff0000", "cursor-color" to "rgb(0, 128, 0)",
      "line-height" to "30px", "letter-spacing" to "4px", "font-weight" to "bold", "font-style" to "italic",
      "text-align" to "center", "direction" to "rtl", "selection-start" to 2, "selection-end" to 5
    ))
    val edit = edit(textarea)
    // Logical px become native px at the page's density, 2.
    assertEquals(40f, edit.textSize)
    assertEquals(0xffff0000.toInt(), edit.currentTextColor)
    assertEquals(0xff008000.toInt(), (edit.textCursorDrawable as GradientDrawable).color!!.defaultColor)
    // line-height 30 is 60 native px; the extra spacing is that minus the 40 px text size.
    assertEquals(60f - 40f, edit.lineSpacingExtra)
    // Letter spacing is in ems: 4 logical px is 8 native px, over the 40 px text size.
    assertEquals(8f / 40f, edit.letterSpacing, 1e-6f)
    assertEquals(Typeface.BOLD_ITALIC, edit.typeface.style)
    // Text always starts at the top; center only sets the horizontal part.
    assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, edit.gravity)
    // Without a known text-align the direction decides.
    textarea.setAttribute("text-align", "start")
    // start under rtl aligns right.
    assertEquals(Gravity.TOP or Gravity.RIGHT, edit.gravity)
    // The selection set by the attributes, 2 to 5, still holds after the style changes.
    assertEquals(2 to 5, edit.selectionStart to edit.selectionEnd)
    // A bad colour keeps the last one.
    textarea.setAttribute("color", "nope")
    assertEquals(0xffff0000.toInt(), edit.currentTextColor)
    // A cursor of -1 moves the caret to the end; a start after the end applies nothing.
    textarea.setAttribute("cursor", -1)
    settle()
    // hello world has 11 chars, so -1 puts the caret at 11.
    assertEquals(11 to 11, edit.selectionStart to edit.selectionEnd)
    textarea.setAttribute("selection-start", 6)
    textarea.setAttribute("selection-end", 3)
    settle()
    // Start 6 after end 3: the caret stays at 11.
    assertEquals(11 to 11, edit.selectionStart to edit.selectionEnd)
  }
}

/**
 * Shape of a linechange detail for JSON.parse; its numbers may come back as any Number type.
 */
private class LineChange(val lineCount: Number, val height: Number)

/**
 * Native height the keyboard shadow covers; events report it as 300 at density 2.
 */
private const val KEYBOARD_PX = 600
