/*
 * Display character encoding choices: four CJK sets or a code page.
 */
package com.starmicronics.stario10.starxpandcommand.display

enum class CharacterEncodingType {
    Japanese,
    SimplifiedChinese,
    TraditionalChinese,
    Korean,
    CodePage
}
