/*
 * Intercepts volume-up and volume-down presses before the activity handles them, marks each one
 * consumed on params, then passes its key code to volumeKeyCb, if set.
 */
package uts.sdk.modules.wmAmapLocation

import android.view.KeyEvent
import io.dcloud.uniappxv.runtime.UniActivityKeyEventCallback
import io.dcloud.uniappxv.runtime.UniActivityParams
import io.dcloud.uts.UTSNumber

class VolumeKeyEventCallbackImpl : UniActivityKeyEventCallback() {
    override fun onPreKeyDown(
        params: UniActivityParams,
        keyCode: Int,
        event: KeyEvent?
    ) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // 提示返回，否则还会继续触发音量键
            UniActivityParams::class.java.getMethod("setReturnResult", Any::class.java)
                .invoke(params, true)

            // 向注册方触发事件
            volumeKeyCb?.invoke(
                VolumeKeyResult(UTSNumber.from(keyCode))
            )
        }
    }
}
