/*
 * Places a bitmap at x and y with a width for page mode; all four are fixed at construction.
 * Threshold 127 and diffusion off are defaults, and the setters return this for chaining.
 */
package com.starmicronics.stario10.starxpandcommand.printer

import android.graphics.Bitmap

class PageModeImageParameter(val image: Bitmap, val x: Double, val y: Double, val width: Int) {
    var threshold = 127
        private set
    var effectDiffusion = false
        private set

    fun setThreshold(threshold: Int) = apply { this.threshold = threshold }

    fun setEffectDiffusion(effectDiffusion: Boolean) = apply { this.effectDiffusion = effectDiffusion }
}
