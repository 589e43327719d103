package uts.sdk.modules.wmAmapLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * ok defaults to false, and errInfo must always be supplied.
 */
class BoolResult(
  @JsonNotNull()
  var ok: Boolean = false,

  @JsonNotNull()
  var errInfo: String
): UTSObject()
