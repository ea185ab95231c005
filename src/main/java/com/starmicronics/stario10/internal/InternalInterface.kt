package com.starmicronics.stario10.internal

import com.starmicronics.stario10.StarIO10Logger

/**
 * Exposes internal hooks through a companion object, so callers need no instance.
 */
class InternalInterface {
    companion object {
        /**
         * Add the string passed in as an argument to the log header.
         *
         * @param string The string that should be added to the log header
         */
        fun addStringToLogHeader(string: String) {
            StarIO10Logger.addStringToHeader(string)
        }
    }
}
