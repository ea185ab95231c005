/*
 * Pairs raw sound bytes with a volume that defaults to -1.
 */
package com.starmicronics.stario10.starxpandcommand.melodyspeaker

class DriveOneTimeSoundParameter(val source: ByteArray) {
    var volume = -1
        private set

    fun setVolume(volume: Int) = apply { this.volume = volume }
}
