package uts.sdk.modules.wmAmapLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 曝光信息
class ExposureInfo(
  @JsonNotNull()
  var ok: Boolean = false,

  @JsonNotNull()
  var errInfo: String,

  @JsonNotNull()
  var min: Number,

  @JsonNotNull()
  var max: Number,

  @JsonNotNull()
  var step: Number,

  @JsonNotNull()
  var input: Number
): UTSObject()
