// Stand-in for the runtime host: a page shown in an activity. Its root view becomes the activity's
// content; the page element (the page body, which scrolls) fills it and holds the page's elements.
package io.dcloud.uniappxv.runtime;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class UniPage {
  private final Activity androidActivity;
  private final FrameLayout rootView;
  private final UniElement body;
  private final Map<Integer, Function1<UniPagePerformanceTiming, Unit>> layoutCallbacks = new LinkedHashMap<>();
  private int nextLayoutCallbackId = 1;

  public UniPage(Activity activity) {
    androidActivity = activity;
    rootView = new FrameLayout(activity);
    body = new UniElement(this, "page");
    rootView.addView(body.getAndroidView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Every layout pass of the page ends with its layout-change callbacks.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(this::dispatchLayoutChange);
    activity.setContentView(rootView);
  }

  public Activity getAndroidActivity() {
    return androidActivity;
  }

  public View getRootView() {
    return rootView;
  }

  public UniElement getBody() {
    return body;
  }

  float getDensity() {
    return androidActivity.getResources().getDisplayMetrics().density;
  }

  // The height of the window the page is shown in, in logical px.
  public Number getHeight() {
    return androidActivity.getWindow().getDecorView().getHeight() / getDensity();
  }

  // Where the page body sits in the page, in logical px.
  public DOMRect getPageBody() {
    return body.getBoundingClientRect();
  }

  public Number onLayoutChange(Function1<UniPagePerformanceTiming, Unit> callback) {
    int id = nextLayoutCallbackId++;
    layoutCallbacks.put(id, callback);
    return id;
  }

  public void offLayoutChange(Number id) {
    layoutCallbacks.remove(id.intValue());
  }

  private void dispatchLayoutChange() {
    // A copy, so a callback may take itself off.
    for (Function1<UniPagePerformanceTiming, Unit> callback : new ArrayList<>(layoutCallbacks.values())) {
      callback.invoke(new UniPagePerformanceTiming());
    }
  }
}
