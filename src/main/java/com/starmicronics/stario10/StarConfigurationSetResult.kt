/*
 * Two constants tell whether a configuration change was accepted or applied.
 */
package com.starmicronics.stario10

enum class StarConfigurationSetResult {
    Accepted,
    Applied
}
