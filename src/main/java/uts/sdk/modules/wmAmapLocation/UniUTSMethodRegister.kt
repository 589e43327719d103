/*
 * Registers one handler for the module name "wm-amap-location" that routes each call by its
 * numeric methodId, 0 to 17, to a module function or an ApkSweepReceiver member. Each branch first
 * checks the exact argument count, then casts the arguments by position into the function's
 * parameters. Where a callback is taken, the branch wraps the UTSCallback in a typed lambda cached
 * on fnJS. Branches that take a callback or have no result return Unit, ids 11 to 16 return the
 * call's result, and any other id throws UTSError.
 */
package uts.sdk.modules.wmAmapLocation

import android.content.Context
import android.content.Intent

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			// methodId arrives as a Number, so numberEquals compares it by value; the ids are
			// tried in order and the first match returns.
			UTSBridge.registerUTSMethod("wm-amap-location", fun (methodId: Number, args: Array<Any?>): Any? {
				// A count mismatch throws before any cast runs, so a call with the wrong arity
				// never reaches the module function.
				if (numberEquals(methodId, 0)) {
					if (args.size != 1) {
						throw UTSError("""getLocationOnce parameters length error, got ${args.size} parameters""")
					}
					var fn0 = args[0] as UTSCallback;
					// fnJS is set only the first time this UTSCallback passes through; later calls
					// with the same callback reuse the cached lambda, which forwards each result
					// to the callback held in args[0] of that first call.
					if (fn0.fnJS == null) {
						fn0.fnJS = { res: LocationResult ->
							(args[0] as UTSCallback)(res)
						};
					}
					// The cast to a typed function is unchecked, so it holds only if fnJS was
					// built for LocationResult as above.
					getLocationOnce(fn0.fnJS as (res: LocationResult) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 1)) {
					if (args.size != 5) {
						throw UTSError("""writeExif parameters length error, got ${args.size} parameters""")
					}
					// Positional casts follow the parameter order filePath, timeOriginal, lat,
					// lon, callback; a value of another type throws ClassCastException here.
					val filePath0: String = args[0] as String;
					val timeOriginal1: String = args[1] as String;
					val lat2: Number = args[2] as Number;
					val lon3: Number = args[3] as Number;
					var fn4 = args[4] as UTSCallback;
					if (fn4.fnJS == null) {
						fn4.fnJS = { res: ExifResult ->
							(args[4] as UTSCallback)(res)
						};
					}
					writeExif(filePath0, timeOriginal1, lat2, lon3, fn4.fnJS as (res: ExifResult) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 2)) {
					if (args.size != 3) {
						throw UTSError("""saveToGallery parameters length error, got ${args.size} parameters""")
					}
					val src0: String = args[0] as String;
					val displayName1: String = args[1] as String;
					var fn2 = args[2] as UTSCallback;
					if (fn2.fnJS == null) {
						fn2.fnJS = { res: ExifResult ->
							(args[2] as UTSCallback)(res)
						};
					}
					saveToGallery(src0, displayName1, fn2.fnJS as (res: ExifResult) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 3)) {
					if (args.size != 3) {
						throw UTSError("""composeWatermark parameters length error, got ${args.size} parameters""")
					}
					val src0: String = args[0] as String;
					val specJson1: String = args[1] as String;
					var fn2 = args[2] as UTSCallback;
					if (fn2.fnJS == null) {
						// composeWatermark takes its layout as a JSON string in args[1], passed
						// through unparsed.
						fn2.fnJS = { res: ComposeResult ->
							(args[2] as UTSCallback)(res)
						};
					}
					composeWatermark(src0, specJson1, fn2.fnJS as (res: ComposeResult) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 4)) {
					if (args.size != 3) {
						throw UTSError("""focusAt parameters length error, got ${args.size} parameters""")
					}
					val x0: Number = args[0] as Number;
					val y1: Number = args[1] as Number;
					var fn2 = args[2] as UTSCallback;
					if (fn2.fnJS == null) {
						fn2.fnJS = { res: BoolResult ->
							(args[2] as UTSCallback)(res)
						};
					}
					focusAt(x0, y1, fn2.fnJS as (res: BoolResult) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 5)) {
					if (args.size != 1) {
						throw UTSError("""getExposureInfo parameters length error, got ${args.size} parameters""")
					}
					var fn0 = args[0] as UTSCallback;
					if (fn0.fnJS == null) {
						fn0.fnJS = { res: ExposureInfo ->
							(args[0] as UTSCallback)(res)
						};
					}
					getExposureInfo(fn0.fnJS as (res: ExposureInfo) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 6)) {
					if (args.size != 2) {
						throw UTSError("""setExposure parameters length error, got ${args.size} parameters""")
					}
					val index0: Number = args[0] as Number;
					var fn1 = args[1] as UTSCallback;
					if (fn1.fnJS == null) {
						fn1.fnJS = { res: BoolResult ->
							(args[1] as UTSCallback)(res)
						};
					}
					setExposure(index0, fn1.fnJS as (res: BoolResult) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 7)) {
					if (args.size != 2) {
						throw UTSError("""setPreviewRotation parameters length error, got ${args.size} parameters""")
					}
					val degrees0: Number = args[0] as Number;
					var fn1 = args[1] as UTSCallback;
					if (fn1.fnJS == null) {
						fn1.fnJS = { res: BoolResult ->
							(args[1] as UTSCallback)(res)
						};
					}
					setPreviewRotation(degrees0, fn1.fnJS as (res: BoolResult) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 8)) {
					if (args.size != 2) {
						throw UTSError("""enableVolumeShutter parameters length error, got ${args.size} parameters""")
					}
					// enable is a non-null Boolean cast, so a null in args[0] throws rather than
					// defaulting.
					val enable0: Boolean = args[0] as Boolean;
					var fn1 = args[1] as UTSCallback;
					if (fn1.fnJS == null) {
						fn1.fnJS = { res: VolumeKeyResult ->
							(args[1] as UTSCallback)(res)
						};
					}
					enableVolumeShutter(enable0, fn1.fnJS as (res: VolumeKeyResult) -> Unit);
					return Unit;
				}
				if (numberEquals(methodId, 9)) {
					if (args.size != 2) {
						throw UTSError("""updateDownloadNotification parameters length error, got ${args.size} parameters""")
					}
					val percent0: Number = args[0] as Number;
					val text1: String = args[1] as String;
					// updateDownloadNotification takes no callback, so nothing is wrapped and Unit
					// is returned after the call.
					updateDownloadNotification(percent0, text1);
					return Unit;
				}
				if (numberEquals(methodId, 10)) {
					if (args.size != 0) {
						throw UTSError("""cancelDownloadNotification parameters length error, got ${args.size} parameters""")
					}
					cancelDownloadNotification();
					return Unit;
				}
				if (numberEquals(methodId, 11)) {
					if (args.size != 1) {
						throw UTSError("""openExternalUrl parameters length error, got ${args.size} parameters""")
					}
					val url0: String = args[0] as String;
					// From here through id 16 the branch returns the function's own result to the
					// caller instead of Unit.
					return openExternalUrl(url0);
				}
				if (numberEquals(methodId, 12)) {
					if (args.size != 1) {
						throw UTSError("""apkCacheSweep parameters length error, got ${args.size} parameters""")
					}
					val clearApk0: Boolean = args[0] as Boolean;
					return apkCacheSweep(clearApk0);
				}
				if (numberEquals(methodId, 13)) {
					if (args.size != 0) {
						throw UTSError("""startupSweep parameters length error, got ${args.size} parameters""")
					}
					return startupSweep();
				}
				if (numberEquals(methodId, 14)) {
					if (args.size != 1) {
						throw UTSError("""deleteFileQuiet parameters length error, got ${args.size} parameters""")
					}
					val path0: String = args[0] as String;
					return deleteFileQuiet(path0);
				}
				if (numberEquals(methodId, 15)) {
					if (args.size != 0) {
						throw UTSError("""apkSweepOnInstall parameters length error, got ${args.size} parameters""")
					}
					return apkSweepOnInstall();
				}
				if (numberEquals(methodId, 16)) {
					if (args.size != 0) {
						throw UTSError("""ApkSweepReceiver.constructor parameters length error, got ${args.size} parameters""")
					}
					// The new receiver is handed to registerJavaScriptClassInstance, and that
					// call's return value goes back as the result.
					return UTSBridge.registerJavaScriptClassInstance(ApkSweepReceiver());
				}
				if (numberEquals(methodId, 17)) {
					// For the instance method args[0] is the receiver object, so three args mean
					// two real parameters, and the message subtracts one: four args are reported
					// as 3.
					if (args.size != 3) {
						throw UTSError("""ApkSweepReceiver.onReceive parameters length error, got ${args.size - 1} parameters""")
					}
					val _t = args[0] as ApkSweepReceiver;
					val context0: Context = args[1] as Context;
					val intent1: Intent = args[2] as Intent;
					_t.onReceive(context0, intent1);
					return Unit;
				}
				 // Reached only when no id matched; toString(10) writes the id in base 10 in the
				 // message.
				 throw UTSError("methodId "+ methodId.toString(10) +" not found in module wm-amap-location");
			});
		}
	}
}
