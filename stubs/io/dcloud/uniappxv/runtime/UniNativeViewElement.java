// Stand-in for the runtime host: the native-view element. It holds one Android view bound by
// project code and lets that code's measure callback decide its size.
package io.dcloud.uniappxv.runtime;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import kotlin.jvm.functions.Function1;

public class UniNativeViewElement extends UniElement {
  private Function1<UniNativeMeasureSpecification, UniLayoutSize> measureCallback;

  // Fills its parent unless the parent sizes to its content.
  public UniNativeViewElement(UniPage page) {
    super(page, "native-view", new MeasuredLayout(page.getAndroidActivity()), ViewGroup.LayoutParams.MATCH_PARENT);
    ((MeasuredLayout) getAndroidView()).element = this;
  }

  public void setMeasureCallback(Function1<UniNativeMeasureSpecification, UniLayoutSize> callback) {
    measureCallback = callback;
    setDirty();
  }

  public void bindAndroidView(View view) {
    FrameLayout container = (FrameLayout) getAndroidView();
    container.removeAllViews();
    container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  // The element's size must be measured again.
  public void setDirty() {
    getAndroidView().requestLayout();
  }

  private static class MeasuredLayout extends FrameLayout {
    UniNativeViewElement element;

    MeasuredLayout(Context context) {
      super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      Function1<UniNativeMeasureSpecification, UniLayoutSize> callback = element == null ? null : element.measureCallback;
      if (callback == null) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      UniNativeMeasureSpecification.MeasureMode mode = heightMode == MeasureSpec.EXACTLY
          ? UniNativeMeasureSpecification.MeasureMode.Exactly
          : heightMode == MeasureSpec.AT_MOST ? UniNativeMeasureSpecification.MeasureMode.AtMost : UniNativeMeasureSpecification.MeasureMode.Undefined;
      UniLayoutSize size = callback.invoke(new UniNativeMeasureSpecification(
          MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), mode));
      int width = Math.round(size.getWidth());
      int height = Math.round(size.getHeight());
      // The bound view takes the size the callback gave.
      for (int i = 0; i < getChildCount(); i++) {
        getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      }
      setMeasuredDimension(width, height);
    }
  }
}
