package uts.sdk.modules.DCloudUniForm

import android.app.Activity
import android.graphics.Rect
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowScrollView
import org.robolectric.shadows.ShadowViewGroup

/**
 * Robolectric has no soft keyboard: this one covers the bottom of the display while the
 * InputMethodManager has it shown, and lays the window out again on each change, as the system does.
 * It shows in the visible display frame of the decor view and of scroll views (the page body), the
 * views the keyboard code asks. Shadowing the decor view's own class (not a superclass) makes
 * Robolectric apply it even after other tests made decor views in the same sandbox.
 */
@Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
class SoftKeyboardShadow : ShadowViewGroup() {
  override fun getWindowVisibleDisplayFrame(outRect: Rect) {
    super.getWindowVisibleDisplayFrame(outRect)
    outRect.bottom -= shownHeightPx
  }

  @Implements(ScrollView::class)
  class OnScrollView : ShadowScrollView() {
    override fun getWindowVisibleDisplayFrame(outRect: Rect) {
      super.getWindowVisibleDisplayFrame(outRect)
      outRect.bottom -= shownHeightPx
    }
  }

  companion object {
    private var shownHeightPx = 0

    fun install(activity: Activity, keyboardHeightPx: Int) {
      shownHeightPx = 0
      shadowOf(activity.getSystemService(InputMethodManager::class.java)).setSoftInputVisibilityHandler { visible ->
        shownHeightPx = if (visible) keyboardHeightPx else 0
        activity.window.decorView.requestLayout()
      }
    }

    // The user closes the keyboard.
    fun close(activity: Activity) {
      activity.getSystemService(InputMethodManager::class.java)!!.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }
  }
}
