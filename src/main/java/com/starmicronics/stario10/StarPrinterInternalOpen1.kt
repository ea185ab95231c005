/*
 * Invoking returns "information - " followed by the stored information's string form via the
 * template.
 */
package com.starmicronics.stario10

internal class StarPrinterInternalOpen1(private val information: StarPrinterInformation) :
    () -> String {
    override fun invoke() = "information - $information"
}
