/*
 * Two sound storage areas for the melody speaker.
 */
package com.starmicronics.stario10.starxpandcommand.melodyspeaker

enum class SoundStorageArea {
    Area1,
    Area2
}
