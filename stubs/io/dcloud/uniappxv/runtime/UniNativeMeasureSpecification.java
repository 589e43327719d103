// Stand-in for the runtime host: what the layout offers a native view when measuring it, in native px.
package io.dcloud.uniappxv.runtime;

public class UniNativeMeasureSpecification {
  public enum MeasureMode { Undefined, Exactly, AtMost }

  private final float width;
  private final float height;
  private final MeasureMode heightMode;

  public UniNativeMeasureSpecification(float width, float height, MeasureMode heightMode) {
    this.width = width;
    this.height = height;
    this.heightMode = heightMode;
  }

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }

  public MeasureMode getHeightMode() {
    return heightMode;
  }
}
