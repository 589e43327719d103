/*
 * Receives one AMap location callback, stops and destroys the client given through setClientRef,
 * turns the fix into a LocationResult and posts it to the callback on the main dispatcher.
 * setClientRef has to run before the first fix arrives, or this listener cannot stop the client.
 */
package uts.sdk.modules.wmAmapLocation

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationListener

import io.dcloud.uts.UTSAndroid

/**
 * 一次性定位监听器。收到第一次回调就停止定位并释放客户端。
 */
class OnceLocationListener(private val cb: (LocationResult) -> Unit) : AMapLocationListener {

    private var clientRef: AMapLocationClient? = null

    fun setClientRef(client: AMapLocationClient) {
        clientRef = client
    }

    override fun onLocationChanged(loc: AMapLocation?) {
        // 先释放资源再回调
        val c = clientRef
        if (c !== null) {
            c.stopLocation()
            c.onDestroy()
        }
        deliver(buildResult(loc))
    }

    private fun buildResult(loc: AMapLocation?): LocationResult {
        if (loc === null) {
            // A null fix and a nonzero errorCode both report failure with zero coordinates and
            // accuracy; only errorCode 0 reports the real latitude, longitude and accuracy.
            return LocationResult(false, 0, 0, "定位返回为空", 0)
        }
        // 0 = 成功
        if (loc.errorCode != 0) {
            return LocationResult(false, 0, 0, "定位失败: " + loc.errorInfo + "(" + loc.errorCode + ")", 0)
        }
        return LocationResult(true, loc.latitude, loc.longitude, "", loc.accuracy)
    }

    private fun deliver(res: LocationResult) {
        // 切回主线程再触发 UTS 回调
        val main = UTSAndroid.getDispatcher("main")
        main.async({ _ -> cb(res) }, null)
    }
}
