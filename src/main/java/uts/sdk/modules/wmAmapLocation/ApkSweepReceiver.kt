package uts.sdk.modules.wmAmapLocation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 安装应用监听器：监听到自家应用安装或更新（PACKAGE_ADDED/REPLACED）时触发扫地
 */
class ApkSweepReceiver : BroadcastReceiver() {
  /**
   * Reacts only to install or update broadcasts and ignores every other action.
   */
  override fun onReceive(context: Context, intent: Intent) {
    // Any error, including one thrown while sweeping, is dropped.
    try {
      val action = intent.action ?: return
      if (action == Intent.ACTION_PACKAGE_ADDED || action == Intent.ACTION_PACKAGE_REPLACED) {
        val dataString = intent.dataString ?: ""
        // Substring match on the package URI. A missing URI becomes empty and never matches.
        if (dataString.indexOf("com.chaihu.watermarkx") >= 0) {
          // 触发一次扫地操作
          sweepDirs(true, false)
        }
      }
    } catch (e: Throwable) {
      // ignore
    }
  }
}
