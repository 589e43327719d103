package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Canvas

/** The canvas a backdrop is captured with; a layer with its own blur leaves itself out of it. */
class BackdropCanvas(bitmap: Bitmap) : Canvas(bitmap)
