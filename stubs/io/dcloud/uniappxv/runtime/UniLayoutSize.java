// Stand-in for the runtime host: the size a native view's measure callback gives back, in native px.
package io.dcloud.uniappxv.runtime;

public class UniLayoutSize {
  private final float width;
  private final float height;

  public UniLayoutSize(float width, float height) {
    this.width = width;
    this.height = height;
  }

  public float getWidth() {
    return width;
  }

  public float getHeight() {
    return height;
  }
}
