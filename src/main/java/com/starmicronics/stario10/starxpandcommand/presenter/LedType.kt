/*
 * Three presenter LED kinds: holding, error and idle.
 */
package com.starmicronics.stario10.starxpandcommand.presenter

enum class LedType {
    Holding,
    Error,
    Idle
}
