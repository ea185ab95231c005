package com.starmicronics.stario10.starxpandcommand

/**
 * Written as "enableArrayFieldData" of a Setting.TemplateExtension entry.
 */
class TemplateExtensionParameter(val enableArrayFieldData: Boolean)
