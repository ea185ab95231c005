/*
 * Wraps a bitmap and a target width fixed at construction. Threshold 127 and effect diffusion off
 * are defaults that the chainable setters replace without checks.
 */
package com.starmicronics.stario10.starxpandcommand.printer

import android.graphics.Bitmap

class ImageParameter(val image: Bitmap, val width: Int) {
    var threshold = 127
        private set
    var effectDiffusion = false
        private set

    fun setThreshold(threshold: Int) = apply { this.threshold = threshold }

    fun setEffectDiffusion(effectDiffusion: Boolean) = apply { this.effectDiffusion = effectDiffusion }
}
