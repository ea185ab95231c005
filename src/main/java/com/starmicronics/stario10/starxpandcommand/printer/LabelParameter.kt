/*
 * Wraps a single Boolean enable flag, set once at construction and read-only.
 */
package com.starmicronics.stario10.starxpandcommand.printer

class LabelParameter(val enable: Boolean)
