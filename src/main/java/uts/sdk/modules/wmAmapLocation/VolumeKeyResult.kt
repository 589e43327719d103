/*
 * Carries the Android key code of a pressed volume key to the registered callback.
 */
package uts.sdk.modules.wmAmapLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VolumeKeyResult (
    @JsonNotNull
    open var keyCode: Number
) : UTSObject()
