/*
 * Holds on and off blink times for one LED type; both start at 100 and change only through the
 * chainable setters.
 */
package com.starmicronics.stario10.starxpandcommand.presenter

class LedAutomaticBlinkParameter(val type: LedType) {
    var onTime = 100
        private set
    var offTime = 100
        private set

    fun setOnTime(onTime: Int) = apply { this.onTime = onTime }

    fun setOffTime(offTime: Int) = apply { this.offTime = offTime }
}
