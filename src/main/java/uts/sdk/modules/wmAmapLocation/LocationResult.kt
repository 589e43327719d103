package uts.sdk.modules.wmAmapLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * ok defaults to false; lat, lon, msg and acc must be given even when ok is false.
 */
class LocationResult(
  @JsonNotNull()
  var ok: Boolean = false,

  @JsonNotNull()
  var lat: Number,

  @JsonNotNull()
  var lon: Number,

  @JsonNotNull()
  var msg: String,

  @JsonNotNull()
  var acc: Number
): UTSObject()
