/*
 * Wraps a bitmap with conversion options: threshold starts at 127 and effect diffusion is off. The
 * setters store values without checks and return this for chaining.
 */
package com.starmicronics.stario10.starxpandcommand.display

import android.graphics.Bitmap

class ImageParameter(val image: Bitmap) {
    var threshold = 127
        private set
    var effectDiffusion = false
        private set

    fun setThreshold(threshold: Int) = apply { this.threshold = threshold }

    fun setEffectDiffusion(effectDiffusion: Boolean) = apply { this.effectDiffusion = effectDiffusion }
}
