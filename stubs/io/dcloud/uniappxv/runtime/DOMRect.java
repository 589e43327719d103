// Stand-in for the runtime host: a rectangle in logical px, relative to the page's root view.
package io.dcloud.uniappxv.runtime;

public class DOMRect {
  private final double x;
  private final double y;
  private final double width;
  private final double height;

  public DOMRect(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public Number getX() {
    return x;
  }

  public Number getY() {
    return y;
  }

  public Number getWidth() {
    return width;
  }

  public Number getHeight() {
    return height;
  }

  public Number getTop() {
    return y;
  }

  public Number getBottom() {
    return y + height;
  }
}
