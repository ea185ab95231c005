/*
 * Seven display contrast steps, from plus three through default to minus three.
 */
package com.starmicronics.stario10.starxpandcommand.display

enum class Contrast {
    Plus3,
    Plus2,
    Plus1,
    Default,
    Minus1,
    Minus2,
    Minus3
}
