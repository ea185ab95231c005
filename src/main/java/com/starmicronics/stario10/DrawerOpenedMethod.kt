/*
 * Two constants tell whether a drawer was opened by command or by hand.
 */
package com.starmicronics.stario10

enum class DrawerOpenedMethod {
    ByCommand,
    ByHand
}
