/*
 * Holds drawer open settings, with onTime 200 and channel No1 by default; each has a chainable
 * setter that replaces it.
 */
package com.starmicronics.stario10.starxpandcommand.drawer

class OpenParameter {
    var onTime = 200
        private set
    var channel = Channel.No1
        private set

    fun setOnTime(onTime: Int) = apply { this.onTime = onTime }

    fun setChannel(channel: Channel) = apply { this.channel = channel }
}
