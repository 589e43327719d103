package uts.sdk.modules.wmAmapLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every field is required and non-null. locLines holds one string per location text line. Sizes,
 * fonts, gaps and paddings are plain Numbers with no unit fixed here.
 */
class ComposeSpec(
  @JsonNotNull()
  var infoW: Number,

  @JsonNotNull()
  var infoH: Number,

  // time
  @JsonNotNull()
  var timeText: String,

  @JsonNotNull()
  var timeFont: Number,

  // date
  @JsonNotNull()
  var dateText: String,

  @JsonNotNull()
  var dateFont: Number,

  // week
  @JsonNotNull()
  var weekText: String,

  @JsonNotNull()
  var weekFont: Number,

  // location text lines
  @JsonNotNull()
  var locLines: UTSArray<String>,

  @JsonNotNull()
  var locFont: Number,

  // bar
  @JsonNotNull()
  var barW: Number,

  @JsonNotNull()
  var barH: Number,

  // gaps/paddings
  @JsonNotNull()
  var gapLine: Number,

  @JsonNotNull()
  var gapWeek: Number,

  @JsonNotNull()
  var gapLoc: Number,

  @JsonNotNull()
  var locGap: Number,

  @JsonNotNull()
  var padLeft: Number,

  @JsonNotNull()
  var padBottom: Number,

  // shadow
  @JsonNotNull()
  var shadowR: Number,

  @JsonNotNull()
  var shadowDx: Number,

  @JsonNotNull()
  var shadowDy: Number
): UTSObject()
