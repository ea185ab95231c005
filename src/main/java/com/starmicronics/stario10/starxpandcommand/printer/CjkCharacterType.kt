/*
 * The four CJK character types, with no code page option.
 */
package com.starmicronics.stario10.starxpandcommand.printer

enum class CjkCharacterType {
    Japanese,
    SimplifiedChinese,
    TraditionalChinese,
    Korean
}
