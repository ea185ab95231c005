package com.starmicronics.stario10.starxpandcommand

import android.graphics.Bitmap
import com.starmicronics.stario10.internal.starxpandcommand.CommandFormatter
import com.starmicronics.stario10.internal.util.RasterImage
import com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.display.Contrast
import com.starmicronics.stario10.starxpandcommand.display.CursorState
import com.starmicronics.stario10.starxpandcommand.display.ImageParameter
import com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.display.PositionParameter

/**
 * Builds the commands of the Display category.
 */
class DisplayBuilder {
    /**
     * Insertion-ordered map with "category" first. Every action and style call appends to
     * "contents", so the display applies them in call order.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Display",
        "contents" to mutableListOf<Any>()
    )

    /**
     * Clears all contents of the display.
     *
     * @return A [DisplayBuilder] of modified parameters
     */
    fun actionClearAll(): DisplayBuilder {
        // An empty "parameter" map is still written, so every entry has both "method" and
        // "parameter" keys.
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Clear.All",
            "parameter" to linkedMapOf<String, Any>()
        ))
        return this
    }

    /**
     * Clears the contents of the current line.
     *
     * @return A [DisplayBuilder] of modified parameters
     */
    fun actionClearLine(): DisplayBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Clear.Line",
            "parameter" to linkedMapOf<String, Any>()
        ))
        return this
    }

    /**
     * Sets an LCD display backlight state.
     *
     * @param on Set the value to true will turn the backlight ON, turn backlight OFF, otherwise.
     * @return A [DisplayBuilder] of modified parameters
     */
    fun actionSetBackLightState(on: Boolean): DisplayBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Set.BackLightState",
            "parameter" to linkedMapOf(
                "on" to on
            )
        ))
        return this
    }

    /**
     * Sets an LCD display contrast.
     *
     * @param value With settable options. [Contrast]
     * @return A [DisplayBuilder] of modified parameters
     */
    fun actionSetContrast(value: Contrast): DisplayBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Set.Contrast",
            "parameter" to linkedMapOf(
                "value" to CommandFormatter.formatContrast(value)
            )
        ))
        return this
    }

    /**
     * Sets the display to show the cursor or not.
     *
     * @param state With settable options. [CursorState]
     * @return A [DisplayBuilder] of modified parameters
     */
    fun actionSetCursorState(state: CursorState): DisplayBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Set.CursorState",
            "parameter" to linkedMapOf(
                "value" to CommandFormatter.formatCursorState(state)
            )
        ))
        return this
    }

    /**
     * Shows a raster image.
     *
     * @param parameter With settable options. [ImageParameter]
     * @return A [DisplayBuilder] of modified parameters
     */
    fun actionShowImage(parameter: ImageParameter): DisplayBuilder {
        // The image is scaled to 160 x 40 dots.
        val scaledImage = Bitmap.createScaledBitmap(
            parameter.image,
            160,
            40,
            true
        )
        // A mutable ARGB_8888 copy gives RasterImage a known 32-bit pixel format, whatever config
        // the scaled bitmap has.
        val argbBitmap = scaledImage.copy(Bitmap.Config.ARGB_8888, true)
        val rasterImage = RasterImage(argbBitmap)

        // When effectDiffusion is set, the image is dithered and threshold is ignored. Otherwise
        // threshold alone decides black or white.
        if (parameter.effectDiffusion) {
            rasterImage.dither()
        } else {
            rasterImage.binarize(parameter.threshold)
        }

        // The data is encoded before the width is rounded. The rounding changes only the reported
        // "width", not the encoded data.
        val base64EncodedImageData = rasterImage.toBase64()
        var width = rasterImage.width

        // Round the width up to a multiple of 8.
        if (width % 8 != 0) {
            // Example: a width of 150 leaves 150 % 8 = 6, so 2 is added, giving 152. A width of
            // 160 stays 160.
            width += 8 - (width % 8)
        }

        val height = rasterImage.height
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Show.Image",
            "parameter" to linkedMapOf(
                "source" to base64EncodedImageData,
                "width" to width,
                "height" to height
            )
        ))
        return this
    }

    /**
     * Shows text on the display.
     *
     * @param text A text string to perform an action
     * @return A [DisplayBuilder] of modified parameters
     */
    fun actionShowText(text: String): DisplayBuilder {
        // The text is passed through CommandFormatter before it is stored, not written as the raw
        // string.
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Action.Show.Text",
            "parameter" to linkedMapOf(
                "content" to CommandFormatter.formatString(text)
            )
        ))
        return this
    }

    /**
     * Sets the character encoding for the display.
     *
     * @param type With settable options. [CharacterEncodingType]
     * @return A [DisplayBuilder] of modified parameters
     */
    fun styleCharacterEncoding(type: CharacterEncodingType): DisplayBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Style.CharacterEncoding",
            "parameter" to linkedMapOf(
                "type" to CommandFormatter.formatDisplayCharacterEncodingType(type)
            )
        ))
        return this
    }

    /**
     * The cursor on the LCD display is moved to the specified position.
     *
     * @param parameter With settable options. [PositionParameter]
     * @return A [DisplayBuilder] of modified parameters
     */
    fun styleCursorPositionTo(parameter: PositionParameter): DisplayBuilder {
        // x and y are stored as given, with no bounds check against the display size.
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Style.CursorPositionTo",
            "parameter" to linkedMapOf(
                "x" to parameter.x,
                "y" to parameter.y
            )
        ))
        return this
    }

    /**
     * Sets the international character type for the display.
     *
     * @param type With settable options. [InternationalCharacterType]
     * @return A [DisplayBuilder] of modified parameters
     */
    fun styleInternationalCharacter(type: InternationalCharacterType): DisplayBuilder {
        ParameterListAccessor.getMutableList(parameters, "contents").add(linkedMapOf(
            "method" to "Style.InternationalCharacter",
            "parameter" to linkedMapOf(
                "type" to CommandFormatter.formatDisplayInternationalCharacterType(type)
            )
        ))
        return this
    }
}
