/*
 * Keeps a communication exception from construction; invoking returns the string
 * Logger.formatParameters builds from that exception.
 */
package com.starmicronics.stario10

import com.starmicronics.stario10.internal.log.Logger

internal class StarPrinterOpenRawPortWithAutoSwitchInterface2(private val exception: StarIO10CommunicationException) :
    () -> String {
    override fun invoke() = Logger.formatParameters(
        exception
    )
}
