/*
 * Carries one read-only keyCode string and no other settings.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class LogoParameter(val keyCode: String)
