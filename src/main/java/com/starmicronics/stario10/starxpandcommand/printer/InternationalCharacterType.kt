/*
 * Lists the character set choices that a printer command can name. The constants carry nothing
 * beyond their names and declaration order.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class InternationalCharacterType {
    Usa,
    France,
    Germany,
    UK,
    Denmark,
    Sweden,
    Italy,
    Spain,
    Japan,
    Norway,
    Denmark2,
    Spain2,
    LatinAmerica,
    Korea,
    Ireland,
    Slovenia,
    Croatia,
    China,
    Vietnam,
    Arabic,
    India,
    Legal
}
