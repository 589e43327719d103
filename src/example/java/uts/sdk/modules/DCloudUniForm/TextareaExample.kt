package uts.sdk.modules.DCloudUniForm

import android.os.Looper
import android.view.inputmethod.EditorInfo
import io.dcloud.uniappxv.runtime.UniComponentRegistry
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniHostActivity
import io.dcloud.uniappxv.runtime.UniPage
import io.dcloud.uts.JSON
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A page with a spacer (-Dtop, default 300px) above a textarea made through the registered
 * component, its attributes from -Dattrs ("name=value;name=value"). Then: focus, the keyboard
 * (-Dkeyboard native px, default 300) shows, -Dtype is typed ("\n" for a new line), the keyboard
 * closes, blur. Prints every event the textarea dispatches and its measured height.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SoftKeyboardShadow::class, SoftKeyboardShadow.OnScrollView::class])
class TextareaExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
    SoftKeyboardShadow.install(activity, System.getProperty("keyboard", "300").toInt())
    val page = UniPage(activity)
    val spacer = UniElement(page, "view")
    spacer.setStyle("height", System.getProperty("top", "300px"))
    page.body.appendChild(spacer)
    val textarea = UniComponentRegistry.createComponent("textarea", page)
    for (type in listOf("input", "focus", "blur", "change", "confirm", "linechange", "keyboardheightchange")) {
      textarea.addEventListener(type) { event -> println("event $type ${JSON.stringify(event.detail)}") }
    }
    page.body.appendChild(textarea)
    val nativeView = (textarea as UniTextareaElement).getTextareaView()!!.get()!!
    fun settle(step: String) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
      val rect = textarea.boundingClientRect
      println("$step: height ${JSON.stringify(rect.height)} top ${JSON.stringify(rect.y)} page-body translationY ${page.body.androidView.translationY}")
    }
    System.getProperty("attrs", "").split(";").filter { it.contains("=") }.forEach {
      textarea.setAttribute(it.substringBefore("=").trim(), it.substringAfter("="))
    }
    settle("attributes set")
    textarea.setAttribute("focus", "true")
    settle("focused, keyboard shown")
    val typed = System.getProperty("type", "").replace("\\n", "\n")
    nativeView.getEditText()!!.onCreateInputConnection(EditorInfo())!!.commitText(typed, 1)
    settle("typed")
    SoftKeyboardShadow.close(activity)
    settle("keyboard closed")
    textarea.setAttribute("focus", "false")
    settle("blurred")
  }
}
