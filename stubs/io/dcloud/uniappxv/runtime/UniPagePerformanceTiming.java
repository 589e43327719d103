// Stand-in for the runtime host: handed to a page's layout-change callbacks after a layout pass.
// The host's timing figures are read by no caller here, so it carries none.
package io.dcloud.uniappxv.runtime;

public class UniPagePerformanceTiming {
}
