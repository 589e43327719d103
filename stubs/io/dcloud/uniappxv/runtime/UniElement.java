// Stand-in for the runtime host: an element of a page, backed by an Android view. Children are
// stacked top to bottom in the element's view; scroll-view and the page element scroll their
// children (a scroll view around the stack).
package io.dcloud.uniappxv.runtime;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.core.view.ScrollingView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class UniElement {
  private final UniPage uniPage;
  private final String tagName;
  private final View androidView;
  // Where children's views go: the element's own view, or the stack inside its scroll view.
  private final ViewGroup childContainer;
  private UniElement parentElement;
  private int layoutHeight;
  private final Map<String, List<Function1<UniNativeViewEvent, Unit>>> listeners = new HashMap<>();

  public UniElement(UniPage page, String tagName) {
    this(page, tagName, null, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  protected UniElement(UniPage page, String tagName, View view, int layoutHeight) {
    this.uniPage = page;
    this.tagName = tagName.toUpperCase(Locale.ROOT);
    this.layoutHeight = layoutHeight;
    if (view != null) {
      androidView = view;
      childContainer = view instanceof ViewGroup ? (ViewGroup) view : null;
      return;
    }
    LinearLayout stack = new LinearLayout(page.getAndroidActivity());
    stack.setOrientation(LinearLayout.VERTICAL);
    if (this.tagName.equals("SCROLL-VIEW") || this.tagName.equals("PAGE")) {
      ContentScrollView scrollView = new ContentScrollView(page.getAndroidActivity());
      scrollView.addView(stack, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      androidView = scrollView;
    } else {
      androidView = stack;
    }
    childContainer = stack;
  }

  public String getTagName() {
    return tagName;
  }

  public UniElement getParentElement() {
    return parentElement;
  }

  public UniPage getUniPage() {
    return uniPage;
  }

  public Activity getAndroidActivity() {
    return uniPage.getAndroidActivity();
  }

  public View getAndroidView() {
    return androidView;
  }

  public void appendChild(UniElement child) {
    child.parentElement = this;
    childContainer.addView(child.androidView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, child.layoutHeight));
  }

  // The child hears of its removal while it still hangs in the tree.
  public void removeChild(UniElement child) {
    child.onRemoved();
    childContainer.removeView(child.androidView);
    child.parentElement = null;
  }

  protected void onRemoved() {
  }

  // The host hands each attribute to the element; a plain element keeps none.
  public void setAttribute(String name, Object value) {
  }

  // The layout reads only height, in logical px ("120px" or a number).
  public void setStyle(String name, Object value) {
    if (!name.equals("height")) {
      return;
    }
    String text = String.valueOf(value).trim();
    if (text.endsWith("px")) {
      text = text.substring(0, text.length() - 2);
    }
    layoutHeight = Math.round(Float.parseFloat(text) * uniPage.getDensity());
    ViewGroup.LayoutParams params = androidView.getLayoutParams();
    if (params != null) {
      params.height = layoutHeight;
      androidView.setLayoutParams(params);
    }
  }

  // Logical px relative to the page's root view, so a page-body translation moves it.
  public DOMRect getBoundingClientRect() {
    int[] viewLocation = new int[2];
    int[] rootLocation = new int[2];
    androidView.getLocationInWindow(viewLocation);
    uniPage.getRootView().getLocationInWindow(rootLocation);
    float density = uniPage.getDensity();
    return new DOMRect((viewLocation[0] - rootLocation[0]) / density, (viewLocation[1] - rootLocation[1]) / density,
        androidView.getWidth() / density, androidView.getHeight() / density);
  }

  public Number getScrollTop() {
    return androidView.getScrollY() / uniPage.getDensity();
  }

  public Number getScrollLeft() {
    return androidView.getScrollX() / uniPage.getDensity();
  }

  // The scrolled content's size for a scrolling element, else the element's own.
  public Number getScrollHeight() {
    View content = androidView instanceof ContentScrollView ? childContainer : androidView;
    return content.getHeight() / uniPage.getDensity();
  }

  public Number getScrollWidth() {
    View content = androidView instanceof ContentScrollView ? childContainer : androidView;
    return content.getWidth() / uniPage.getDensity();
  }

  // Offsets in native px. The stand-in scrolls at once whatever the duration; the view clamps the
  // offsets to its scroll range.
  public void scrollTo(Number x, Number y, Number duration) {
    androidView.scrollTo(Math.round(x.floatValue()), Math.round(y.floatValue()));
  }

  public void addEventListener(String type, Function1<UniNativeViewEvent, Unit> listener) {
    List<Function1<UniNativeViewEvent, Unit>> list = listeners.get(type);
    if (list == null) {
      list = new ArrayList<>();
      listeners.put(type, list);
    }
    list.add(listener);
  }

  // Delivered to this element's listeners, then bubbles up the parent chain.
  public void dispatchEvent(UniNativeViewEvent event) {
    for (UniElement element = this; element != null; element = element.parentElement) {
      List<Function1<UniNativeViewEvent, Unit>> list = element.listeners.get(event.getType());
      if (list == null) {
        continue;
      }
      for (Function1<UniNativeViewEvent, Unit> listener : new ArrayList<>(list)) {
        listener.invoke(event);
      }
    }
  }

  // The host's scroll views report their scroll ranges as androidx ScrollingView does.
  private static class ContentScrollView extends ScrollView implements ScrollingView {
    ContentScrollView(Context context) {
      super(context);
    }

    @Override
    public int computeHorizontalScrollRange() {
      return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeHorizontalScrollOffset() {
      return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollExtent() {
      return super.computeHorizontalScrollExtent();
    }

    @Override
    public int computeVerticalScrollRange() {
      return super.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
      return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollExtent() {
      return super.computeVerticalScrollExtent();
    }
  }
}
