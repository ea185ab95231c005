/*
 * Three bezel LED kinds: holding, error and idle.
 */
package com.starmicronics.stario10.starxpandcommand.bezel

enum class LedType {
    Holding,
    Error,
    Idle
}
