// Stand-in for the runtime host: what a key event callback hands back to the host activity.
package io.dcloud.uniappxv.runtime;

public class UniActivityParams {
  private Object returnResult;

  public void setReturnResult(Object result) {
    returnResult = result;
  }

  public Object getReturnResult() {
    return returnResult;
  }
}
