// Stand-in for the runtime host: an event a native view dispatches on its element.
package io.dcloud.uniappxv.runtime;

import io.dcloud.uts.UTSJSONObject;

public class UniNativeViewEvent {
  private final String type;
  private final UTSJSONObject detail;

  public UniNativeViewEvent(String type, UTSJSONObject detail) {
    this.type = type;
    this.detail = detail;
  }

  public String getType() {
    return type;
  }

  public UTSJSONObject getDetail() {
    return detail;
  }
}
