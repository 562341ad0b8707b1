/*
 * Groups immutable, default-valued settings for drawing and animating a colored mask with a
 * PorterDuff blend mode.
 */
package com.priretor.collectionapp

import android.graphics.PorterDuff
import androidx.annotation.ColorInt

data class MaskSpecs (
    @ColorInt val maskColor: Int = 0xFFDDDDDD.toInt(), // The color of your mask
    val intensity: Float = 0f,
    val dropOff: Float = 0.3f,
    val maskMode: PorterDuff.Mode = DEFAULT_MASK_MODE,
    val animationDuration: Long = 1200,
    val startDelayed: Long = 0
)
