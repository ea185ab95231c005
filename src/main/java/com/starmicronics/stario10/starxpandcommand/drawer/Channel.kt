/*
 * Four drawer channels, numbered one to four.
 */
package com.starmicronics.stario10.starxpandcommand.drawer

enum class Channel {
    No1,
    No2,
    No3,
    No4
}
