/*
 * Holds one on-or-off flag, fixed when the object is built and never changed.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class HoldPrintParameter(val enable: Boolean)
