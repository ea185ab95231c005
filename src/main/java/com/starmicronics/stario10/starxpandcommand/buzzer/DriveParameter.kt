/*
 * Collects buzzer drive settings: repeat 1, onTime and offTime 200, and channel No1, until a
 * setter replaces them.
 */
package com.starmicronics.stario10.starxpandcommand.buzzer

class DriveParameter {
    var repeat = 1
        private set
    var onTime = 200
        private set
    var offTime = 200
        private set
    var channel = Channel.No1
        private set

    /**
     * Each setter stores its value without a range check and returns this same object, so calls
     * can be chained.
     */
    fun setRepeat(repeat: Int) = apply { this.repeat = repeat }

    fun setOnTime(onTime: Int) = apply { this.onTime = onTime }

    fun setOffTime(offTime: Int) = apply { this.offTime = offTime }

    fun setChannel(channel: Channel) = apply { this.channel = channel }
}
