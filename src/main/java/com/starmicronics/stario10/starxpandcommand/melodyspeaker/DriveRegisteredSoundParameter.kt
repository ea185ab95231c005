/*
 * Names a stored sound by area and number. Its volume stays at -1 until setVolume changes it.
 */
package com.starmicronics.stario10.starxpandcommand.melodyspeaker

class DriveRegisteredSoundParameter(val area: SoundStorageArea, val number: Int) {
    var volume = -1
        private set

    fun setVolume(volume: Int) = apply { this.volume = volume }
}
