package io.dcloud.uts.generated.module

import io.dcloud.uniappxv.runtime.UniComponentRegistry
import uts.sdk.modules.DCloudUniForm.UniTextareaElementImpl

// The form module: the textarea component; it has no methods.
object IoDcloudUtsUniFormAutoRegister {
    fun registerComponents() {
        UniComponentRegistry.registerComponent("textarea") { page -> UniTextareaElementImpl(page) }
    }

    fun registerMethods() {}
}
