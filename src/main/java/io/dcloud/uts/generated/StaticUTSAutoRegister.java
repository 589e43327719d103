/*
 * Registers a fixed set of 38 module registrars at startup by calling each one's shared INSTANCE
 * in two passes. The first pass calls registerComponents on every registrar, and the second calls
 * registerMethods on the same registrars in the same alphabetical order. The class keeps no state
 * of its own, and whatever these calls register is held by the registrars or code they call. A
 * registrar added or removed here has to be changed in both passes so the two lists stay matched.
 */
package io.dcloud.uts.generated;

import io.dcloud.uts.generated.module.IoDcloudUniGetlocationAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUniInstallApkAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsImageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsPromptAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniAccelerometerAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniActionSheetAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniArrayBufferToBase64AutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniBase64ToArrayBufferAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniClipboardAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniConvert2AbsFullPathAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniCrashAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniDialogPageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniEventAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniExitAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniFileSystemManagerAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniFormAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAccessibilityInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetAppBaseInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetDeviceInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetSystemInfoAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniGetSystemSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniLoadingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniModalAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniNetworkAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniPrivacyAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniPullDownRefreshAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniRpx2pxAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniShareWithSystemAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniShowLoadingAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniStorageAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniThemeAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniUasmAutoRegister;
import io.dcloud.uts.generated.module.IoDcloudUtsUniVibrateAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesUniCameraAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesUniWebViewAutoRegister;
import io.dcloud.uts.generated.module.UtsSdkModulesWmAmapLocationAutoRegister;

public final class StaticUTSAutoRegister {
  /**
   * The private constructor means the class is never instantiated, so registerAll is only reached
   * through the class itself.
   */
  private StaticUTSAutoRegister() {
  }

  /**
   * Runs every call one after another on the caller's thread and returns nothing. If any registrar
   * throws, the exception propagates out and the calls after it in either pass do not run.
   */
  public static void registerAll() {
    // First pass: each registrar's components are registered here, and no registerMethods call
    // happens until all 38 of these have returned.
    IoDcloudUniGetlocationAutoRegister.INSTANCE.registerComponents();
    IoDcloudUniInstallApkAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsImageAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsPromptAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniAccelerometerAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniActionSheetAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniArrayBufferToBase64AutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniBase64ToArrayBufferAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniClipboardAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniConvert2AbsFullPathAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniCrashAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniDialogPageAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniEventAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniExitAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniFileSystemManagerAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniFormAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniGetAccessibilityInfoAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniGetAppBaseInfoAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniGetDeviceInfoAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniGetSystemInfoAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniGetSystemSettingAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniLoadingAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniModalAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniNetworkAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniPrivacyAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniPullDownRefreshAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniRpx2pxAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniShareWithSystemAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniShowLoadingAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniStorageAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniThemeAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniUasmAutoRegister.INSTANCE.registerComponents();
    IoDcloudUtsUniVibrateAutoRegister.INSTANCE.registerComponents();
    UtsSdkModulesUniCameraAutoRegister.INSTANCE.registerComponents();
    UtsSdkModulesUniWebViewAutoRegister.INSTANCE.registerComponents();
    // This is the last component registration. The wmAmapLocation registrar is the only one whose
    // class name ends the list, and its method registration is likewise the final call below.
    UtsSdkModulesWmAmapLocationAutoRegister.INSTANCE.registerComponents();
    // Second pass: it starts only after every component is registered, and it repeats the first
    // pass's registrar order exactly. For example, the getlocation registrar is first in both
    // passes and the wmAmapLocation registrar is last in both.
    IoDcloudUniGetlocationAutoRegister.INSTANCE.registerMethods();
    IoDcloudUniInstallApkAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsImageAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsPromptAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniAccelerometerAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniActionSheetAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniArrayBufferToBase64AutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniBase64ToArrayBufferAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniClipboardAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniConvert2AbsFullPathAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniCrashAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniDialogPageAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniEventAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniExitAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniFileSystemManagerAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniFormAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniGetAccessibilityInfoAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniGetAppAuthorizeSettingAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniGetAppBaseInfoAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniGetDeviceInfoAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniGetSystemInfoAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniGetSystemSettingAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniLoadingAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniModalAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniNetworkAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniOpenAppAuthorizeSettingAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniPrivacyAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniPullDownRefreshAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniRpx2pxAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniShareWithSystemAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniShowLoadingAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniStorageAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniThemeAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniUasmAutoRegister.INSTANCE.registerMethods();
    IoDcloudUtsUniVibrateAutoRegister.INSTANCE.registerMethods();
    UtsSdkModulesUniCameraAutoRegister.INSTANCE.registerMethods();
    UtsSdkModulesUniWebViewAutoRegister.INSTANCE.registerMethods();
    // The method returns after this call, once every registrar has had both of its register calls
    // made exactly once.
    UtsSdkModulesWmAmapLocationAutoRegister.INSTANCE.registerMethods();
  }
}
