/*
 * Four buzzer channels, numbered one to four.
 */
package com.starmicronics.stario10.starxpandcommand.buzzer

enum class Channel {
    No1,
    No2,
    No3,
    No4
}
