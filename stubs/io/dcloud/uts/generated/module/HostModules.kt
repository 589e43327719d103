// Stand-ins for the runtime host's own built-in modules, which can't be had here. The host registers
// their components and methods itself; here each registers nothing.
package io.dcloud.uts.generated.module

object IoDcloudUniGetlocationAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUniInstallApkAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsImageAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsPromptAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniAccelerometerAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniActionSheetAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniArrayBufferToBase64AutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniBase64ToArrayBufferAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniClipboardAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniConvert2AbsFullPathAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniCrashAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniDialogPageAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniEventAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniExitAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniFileSystemManagerAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniGetAccessibilityInfoAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniGetAppBaseInfoAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniGetDeviceInfoAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniGetSystemInfoAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniGetSystemSettingAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniLoadingAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniModalAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniNetworkAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniPrivacyAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniPullDownRefreshAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniRpx2pxAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniShareWithSystemAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniShowLoadingAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniStorageAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniThemeAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniUasmAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object IoDcloudUtsUniVibrateAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object UtsSdkModulesUniCameraAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}

object UtsSdkModulesUniWebViewAutoRegister {
  fun registerComponents() {}

  fun registerMethods() {}
}
