/*
 * Holds an optional template extension for page mode. It stays null until setTemplateExtension is
 * called, and because the setter takes a non-null argument, it cannot reset the value to null.
 */
package com.starmicronics.stario10.starxpandcommand.printer

import com.starmicronics.stario10.starxpandcommand.TemplateExtensionParameter

class PageModeParameter {
    var templateExtension: TemplateExtensionParameter? = null
        private set

    fun setTemplateExtension(templateExtension: TemplateExtensionParameter) =
        apply { this.templateExtension = templateExtension }
}
