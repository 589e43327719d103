package io.dcloud.uts.generated.module

import uts.sdk.modules.wmAmapLocation.UniUTSMethodRegister

// Registers the wm-amap-location module with the host; the module has no components.
object UtsSdkModulesWmAmapLocationAutoRegister {
    fun registerComponents() {}

    fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod()
    }
}
