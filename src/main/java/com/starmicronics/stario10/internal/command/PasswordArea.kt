/*
 * Lists the two password areas, each with the byte that selects it in a command.
 */
package com.starmicronics.stario10.internal.command

enum class PasswordArea(val code: Byte) {
    User(0x23),
    Factory(0x3B)
}
