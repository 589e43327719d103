package uts.sdk.modules.wmAmapLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * ok defaults to false; errInfo and path must be passed even when ok is false.
 */
class ComposeResult(
  @JsonNotNull()
  var ok: Boolean = false,

  @JsonNotNull()
  var errInfo: String,

  @JsonNotNull()
  var path: String
): UTSObject()
