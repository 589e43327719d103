/*
 * Drives one textarea through its lifecycle on a UniHostActivity whose soft keyboard is simulated
 * by SoftKeyboardShadow. Listeners are attached before the textarea joins the page, so events
 * raised on insertion are printed too. After each step, settle advances the main looper by one
 * second and prints the textarea's client rect and the body view's translationY. Text is typed
 * through the editor's input connection, the way a keyboard would send it.
 */
package uts.sdk.modules.DCloudUniForm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.inputmethod.EditorInfo
import io.dcloud.uniappxv.runtime.UniComponentRegistry
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniHostActivity
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.JSON
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A page with a spacer (-Dtop, default 300px) above a textarea made through the registered
 * component (-Dheight, its page height), its attributes from -Dattrs ("name=value;name=value").
 * Then: focus, the keyboard (-Dkeyboard native px, default 300) shows, -Dtype is typed ("\n" for a
 * new line), the page is written as a PNG to -Dout, -Dconfirm=true presses the action key, the
 * keyboard closes, blur, removal. Prints every event the textarea dispatches and its measured height.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SoftKeyboardShadow::class, SoftKeyboardShadow.OnScrollView::class])
class TextareaExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
    // The height is parsed with toInt, so a value like 300.5 throws.
    SoftKeyboardShadow.install(activity, System.getProperty("keyboard", "300").toInt())
    val page = UniPage(activity)
    val spacer = UniElement(page, "view")
    spacer.setStyle("height", System.getProperty("top", "300px"))
    page.body.appendChild(spacer)
    val textarea = UniComponentRegistry.createComponent("textarea", page)
    System.getProperty("height")?.let { textarea.setStyle("height", it) }
    for (type in listOf("input", "focus", "blur", "change", "confirm", "linechange", "keyboardheightchange")) {
      textarea.addEventListener(type) { event -> println("event $type ${JSON.stringify(event.detail)}") }
    }
    page.body.appendChild(textarea)
    // Read after appendChild; the cast and both !! throw if the registry made another element or
    // no native view exists yet.
    val nativeView = (textarea as UniTextareaElement).getTextareaView()!!.get()!!
    // One second of looper time lets posted and delayed work finish before the rect is read.
    fun settle(step: String) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
      val rect = textarea.boundingClientRect
      println("$step: height ${JSON.stringify(rect.height)} top ${JSON.stringify(rect.y)} page-body translationY ${page.body.androidView.translationY}")
    }
    // Entries without '=' are skipped, and the name is trimmed but the value is not. Only the
    // first '=' splits, so placeholder=a=b sets a=b.
    System.getProperty("attrs", "").split(";").filter { it.contains("=") }.forEach {
      textarea.setAttribute(it.substringBefore("=").trim(), it.substringAfter("="))
    }
    settle("attributes set")
    textarea.setAttribute("focus", "true")
    settle("focused, keyboard shown")
    // The property's two characters, backslash and n, become a real newline.
    val typed = System.getProperty("type", "").replace("\\n", "\n")
    val editorInfo = EditorInfo()
    // This call also fills editorInfo, whose imeOptions choose the action key pressed below.
    val connection = nativeView.getEditText()!!.onCreateInputConnection(editorInfo)
    // A cursor position of 1 leaves the cursor after the committed text.
    if (connection == null) println("typing refused: the editor gives no input connection (disabled)") else connection.commitText(typed, 1)
    settle("typed")
    System.getProperty("out")?.let { path ->
      val decor = activity.window.decorView
      val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
      decor.draw(Canvas(bitmap))
      File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("wrote $path (${bitmap.width}x${bitmap.height})")
    }
    if (System.getProperty("confirm") == "true" && connection != null) {
      // Masking keeps only the action id the editor asked for, so the press matches its configured
      // action.
      connection.performEditorAction(editorInfo.imeOptions and EditorInfo.IME_MASK_ACTION)
      settle("action key pressed")
    }
    SoftKeyboardShadow.close(activity)
    settle("keyboard closed")
    textarea.setAttribute("focus", "false")
    settle("blurred")
    page.body.removeChild(textarea)
    // Idled once more so anything the removal posts has run before the references are printed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    println("removed, 1 s later: textarea view ${textarea.getTextareaView()?.get()}, editor ${nativeView.getEditText()}")
  }
}
