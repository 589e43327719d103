/*
 * Holds a parent's scroll offsets as a UTS object: current and expected left and top offsets are
 * required, while the two pending offsets start as null until assigned.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

internal open class UniAndroidAdjustPositionParentRestore(
    @JsonNotNull
    var scrollLeft: Number,
    @JsonNotNull
    var scrollTop: Number,
    @JsonNotNull
    var expectedScrollLeft: Number,
    @JsonNotNull
    var expectedScrollTop: Number,
    var pendingScrollLeft: Number? = null,
    var pendingScrollTop: Number? = null,
) : UTSObject()
