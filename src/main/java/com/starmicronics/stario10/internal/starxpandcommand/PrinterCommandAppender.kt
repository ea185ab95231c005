/*
 * Turns each StarXpand style, action and setting call into a small ordered map and appends it to a
 * builder map. The caller must prepare that builder with "contents" and "parameters" lists,
 * because no helper creates them. Enum values go through CommandFormatter to reach their wire
 * form, and strings go through formatString. Numbers and booleans are stored as given, with no
 * range checks. Entries land in each list in the order the helpers are called, and nothing is
 * merged or replaced. Images take the one heavy path: convertImageToData scales, pads and reduces
 * a Bitmap to a Base64 raster before addPrintImage or addPrintPageModeImage record it.
 */
package com.starmicronics.stario10.internal.starxpandcommand

import android.graphics.Bitmap
import android.graphics.Canvas
import com.starmicronics.stario10.internal.util.RasterImage
import com.starmicronics.stario10.starxpandcommand.MagnificationParameter
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.AmbiguousCharacterWidthType
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.BaseMagnificationParameter
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.ImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.LogoParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeAreaParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRectangleParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.PrinterParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.RuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextWidthParameter

/**
 * Appends StarXpand command entries to the "contents" and "parameters" lists of a command map.
 */
class PrinterCommandAppender {
    /**
     * Every helper appends one entry of the form {"method": name, "parameter": map} to a list
     * already held in the builder map. Printable steps go to "contents"; settings such as template
     * extension and page mode area go to "parameters". linkedMapOf keeps insertion order, so each
     * entry's keys come out in the order written here.
     */
    companion object {
        /**
         * This helper never touches "contents". Calling it before or after the content helpers
         * does not change the order of the printed entries.
         */
        fun addTemplateExtension(builder: MutableMap<String, Any>, printerParameter: PrinterParameter) {
            // Precondition: builder already holds a MutableList under "parameters". A missing key
            // or another type makes this cast throw.
            @Suppress("UNCHECKED_CAST")
            val parameters: MutableList<Any?> = builder["parameters"] as MutableList<Any?>

            // A null templateExtension adds nothing, so this can be called for every
            // PrinterParameter.
            printerParameter.templateExtension?.let {
                // Only enableArrayFieldData is carried over. The entry holds no other field of the
                // template extension.
                val parameter = linkedMapOf("enableArrayFieldData" to it.enableArrayFieldData)
                // Each call appends a new entry. Calling twice with an extension set leaves two
                // Setting.TemplateExtension entries in "parameters".
                parameters.add(linkedMapOf("method" to "Setting.TemplateExtension", "parameter" to parameter))
            }
        }

        /**
         * false is appended as an entry too, not skipped. The contents list therefore records
         * every style change in the order the caller made it.
         */
        fun addInvert(builder: MutableMap<String, Any>, enable: Boolean) {
            // Every "contents" helper assumes builder already holds a MutableList under
            // "contents". A missing key or another type makes this cast throw, and no entry is
            // added.
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("enable" to enable)

            contents.add(linkedMapOf("method" to "Style.Invert", "parameter" to parameter))
        }

        fun addUnderline(builder: MutableMap<String, Any>, enable: Boolean) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("enable" to enable)

            // The method name is spelled Style.UnderLine with a capital L, unlike the function
            // name. Keep that spelling exactly.
            contents.add(linkedMapOf("method" to "Style.UnderLine", "parameter" to parameter))
        }

        /**
         * All four position helpers share the single key "position". They differ only in the
         * method name they write.
         */
        fun addHorizontalPositionTo(builder: MutableMap<String, Any>, position: Double) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("position" to position)

            // No merging happens. Two calls in a row leave two Style.HorizontalPositionTo entries,
            // one after the other.
            contents.add(linkedMapOf("method" to "Style.HorizontalPositionTo", "parameter" to parameter))
        }

        /**
         * height is a Double and is stored unrounded, so 2.5 stays 2.5 in the entry.
         */
        fun addLineSpace(builder: MutableMap<String, Any>, height: Double) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("height" to height)

            contents.add(linkedMapOf("method" to "Style.LineSpace", "parameter" to parameter))
        }

        fun addVerticalPositionBy(builder: MutableMap<String, Any>, position: Double) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("position" to position)

            contents.add(linkedMapOf("method" to "Style.VerticalPositionBy", "parameter" to parameter))
        }

        fun addVerticalPositionTo(builder: MutableMap<String, Any>, position: Double) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("position" to position)

            contents.add(linkedMapOf("method" to "Style.VerticalPositionTo", "parameter" to parameter))
        }

        /**
         * width is stored as given. A zero or negative value is appended without any check.
         */
        fun addCharacterSpace(builder: MutableMap<String, Any>, width: Double) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("width" to width)

            contents.add(linkedMapOf("method" to "Style.CharacterSpace", "parameter" to parameter))
        }

        /**
         * Fractional offsets such as 1.5 are stored unchanged. This method does no rounding.
         */
        fun addHorizontalPositionBy(builder: MutableMap<String, Any>, position: Double) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("position" to position)

            contents.add(linkedMapOf("method" to "Style.HorizontalPositionBy", "parameter" to parameter))
        }

        /**
         * Writes the same Setting.TemplateExtension method name as addTemplateExtension. Once in
         * "parameters", an entry from a page mode template looks the same as one from a printer
         * template.
         */
        fun addPageModeTemplateExtension(builder: MutableMap<String, Any>, pageModeParameter: PageModeParameter) {
            @Suppress("UNCHECKED_CAST")
            val parameters: MutableList<Any?> = builder["parameters"] as MutableList<Any?>

            // Same rule as for printer templates: a null templateExtension adds nothing to
            // "parameters".
            pageModeParameter.templateExtension?.let {
                val parameter = linkedMapOf("enableArrayFieldData" to it.enableArrayFieldData)
                parameters.add(linkedMapOf("method" to "Setting.TemplateExtension", "parameter" to parameter))
            }
        }

        /**
         * The caller's List object itself is stored under "positions", not a copy. If a mutable
         * list is passed and later changed, the entry changes too.
         */
        fun addHorizontalTabPositions(builder: MutableMap<String, Any>, positions: List<Int>) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("positions" to positions)

            contents.add(linkedMapOf("method" to "Style.HorizontalTabPositions", "parameter" to parameter))
        }

        fun addAlignment(builder: MutableMap<String, Any>, position: Alignment) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // Unlike the raw-value helpers above, the Alignment value is converted by
            // CommandFormatter before it is stored.
            val parameter = linkedMapOf("position" to CommandFormatter.formatAlignment(position))

            contents.add(linkedMapOf("method" to "Style.Alignment", "parameter" to parameter))
        }

        /**
         * The page mode area is written to "parameters", not "contents", unlike the other page
         * mode helpers in this class.
         */
        fun addPageModeArea(builder: MutableMap<String, Any>, areaParameter: PageModeAreaParameter) {
            @Suppress("UNCHECKED_CAST")
            val parameters: MutableList<Any?> = builder["parameters"] as MutableList<Any?>

            // The keys go in the order x, y, width, height. The values are taken from
            // areaParameter without any checks.
            val parameter = linkedMapOf(
                "x" to areaParameter.x,
                "y" to areaParameter.y,
                "width" to areaParameter.width,
                "height" to areaParameter.height,
            )

            // Each call adds another area entry. Earlier area entries are not replaced.
            parameters.add(linkedMapOf("method" to "Style.PageMode.Area", "parameter" to parameter))
        }

        fun addPrintDirection(builder: MutableMap<String, Any>, direction: PageModePrintDirection) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // The direction is recorded in "contents" at its call position among the page mode
            // drawing steps, while the area itself sits in "parameters".
            val parameter = linkedMapOf("direction" to CommandFormatter.formatPageModePrintDirection(direction))

            contents.add(linkedMapOf("method" to "Style.PrintDirection", "parameter" to parameter))
        }

        fun addFont(builder: MutableMap<String, Any>, type: FontType) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("type" to CommandFormatter.formatFontType(type))

            contents.add(linkedMapOf("method" to "Style.Font", "parameter" to parameter))
        }

        fun addBold(builder: MutableMap<String, Any>, enable: Boolean) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("enable" to enable)

            contents.add(linkedMapOf("method" to "Style.Bold", "parameter" to parameter))
        }

        fun addMagnification(builder: MutableMap<String, Any>, parameters: MagnificationParameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // width and height are stored as read from MagnificationParameter. No formatter is
            // applied to them.
            val parameter = linkedMapOf(
                "width" to parameters.width,
                "height" to parameters.height,
            )

            contents.add(linkedMapOf("method" to "Style.Magnification", "parameter" to parameter))
        }

        fun addBaseMagnification(builder: MutableMap<String, Any>, parameters: BaseMagnificationParameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // Only the text field of BaseMagnificationParameter is read, and it is the one value
            // converted through formatBaseMagnification.
            val parameter = linkedMapOf("text" to CommandFormatter.formatBaseMagnification(parameters.text))

            contents.add(linkedMapOf("method" to "Style.BaseMagnification", "parameter" to parameter))
        }

        fun addInternationalCharacter(builder: MutableMap<String, Any>, type: InternationalCharacterType) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("type" to CommandFormatter.formatInternationalCharacterType(type))

            contents.add(linkedMapOf("method" to "Style.InternationalCharacter", "parameter" to parameter))
        }

        fun addSecondPriorityCharacterEncoding(builder: MutableMap<String, Any>, type: CharacterEncodingType) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("type" to CommandFormatter.formatCharacterEncodingType(type))

            contents.add(linkedMapOf("method" to "Style.SecondPriorityCharacterEncoding", "parameter" to parameter))
        }

        fun addCjkCharacterPriority(builder: MutableMap<String, Any>, types: List<CjkCharacterType>) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // The CJK list is handed to the formatter as a whole, in the order the caller gave it.
            val parameter = linkedMapOf("types" to CommandFormatter.formatCjkCharacterTypes(types))

            contents.add(linkedMapOf("method" to "Style.CjkCharacterPriority", "parameter" to parameter))
        }

        fun addAmbiguousCharacterWidthType(builder: MutableMap<String, Any>, type: AmbiguousCharacterWidthType) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("type" to CommandFormatter.formatAmbiguousCharacterWidthType(type))

            contents.add(linkedMapOf("method" to "Style.AmbiguousCharacterWidthType", "parameter" to parameter))
        }

        fun addCut(builder: MutableMap<String, Any>, type: CutType) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("type" to CommandFormatter.formatCutType(type))

            // The cut uses the Action namespace but shares the "contents" list with the style
            // entries. Its place relative to the print entries is simply the order of the calls.
            contents.add(linkedMapOf("method" to "Action.Cut", "parameter" to parameter))
        }

        fun addFeedUnit(builder: MutableMap<String, Any>, height: Double) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("height" to height)

            // Feed.Unit takes a Double height, while Feed.Line below takes an Int count of lines.
            // The two are separate methods with different keys.
            contents.add(linkedMapOf("method" to "Action.Feed.Unit", "parameter" to parameter))
        }

        fun addFeedLine(builder: MutableMap<String, Any>, lines: Int) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            val parameter = linkedMapOf("lines" to lines)

            // A zero or negative line count is not filtered here.
            contents.add(linkedMapOf("method" to "Action.Feed.Line", "parameter" to parameter))
        }

        /**
         * The entry still carries an empty "parameter" map rather than none, so every entry has
         * the same two keys.
         */
        fun addFeedSeparator(builder: MutableMap<String, Any>) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // The explicit type parameters exist only to give the empty map a type. The map stays
            // empty.
            val parameter = linkedMapOf<String, Any>()

            contents.add(linkedMapOf("method" to "Action.Feed.Separator", "parameter" to parameter))
        }

        /**
         * The "content" key is always present. Width-related keys are added only when parameters
         * is non-null and its width is non-null. Otherwise the entry holds just the content.
         */
        fun addPrintText(builder: MutableMap<String, Any>, content: String, parameters: TextParameter?) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // The content always passes through formatString. The width keys, if any, are added to
            // this same map afterwards.
            val parameter = linkedMapOf<String, Any?>("content" to CommandFormatter.formatString(content))
            parameters?.let {
                val width = it.width
                // widthParameter is read only inside this branch. A TextParameter without a width
                // therefore sends only the content, even if its widthParameter is set.
                if (width != null) {
                    // width goes in right after content. With a width set, the key order is
                    // content, width, widthType, alignment, ellipsizeType, printType.
                    parameter.putAll(linkedMapOf("width" to width))

                    // A missing widthParameter falls back to a default TextWidthParameter, so
                    // whenever "width" is set, all four of widthType, alignment, ellipsizeType and
                    // printType are sent too.
                    val widthParameter = it.widthParameter ?: TextWidthParameter()
                    parameter.putAll(linkedMapOf(
                        "widthType" to CommandFormatter.formatTextWidthType(widthParameter.widthType),
                        "alignment" to CommandFormatter.formatTextAlignment(widthParameter.alignment),
                        "ellipsizeType" to CommandFormatter.formatTextEllipsizeType(widthParameter.ellipsizeType),
                        "printType" to CommandFormatter.formatTextPrintType(widthParameter.printType)
                    ))
                }
            }

            contents.add(linkedMapOf("method" to "Action.Print.Text", "parameter" to parameter))
        }

        fun addPrintLogo(builder: MutableMap<String, Any>, parameters: LogoParameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // The key is "key_code" in snake_case. The printer-side names must match exactly as
            // spelled, so keep each key's casing as written in each helper.
            val parameter = linkedMapOf("key_code" to CommandFormatter.formatString(parameters.keyCode))

            contents.add(linkedMapOf("method" to "Action.Print.Logo", "parameter" to parameter))
        }

        fun addPrintBarcode(builder: MutableMap<String, Any>, parameters: BarcodeParameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // Barcode keys mix snake_case (bar_dots, bar_ratio_level, print_hri) with plain words,
            // while ruled-line and rectangle entries use camelCase (lineStyle, roundCorner). Each
            // spelling is sent exactly as written.
            val parameter = linkedMapOf(
                "content" to CommandFormatter.formatString(parameters.content),
                "symbology" to CommandFormatter.formatBarcodeSymbology(parameters.symbology),
                "bar_dots" to parameters.barDots,
                "bar_ratio_level" to CommandFormatter.formatBarcodeBarRatioLevel(parameters.barRatioLevel),
                "height" to parameters.height,
                "print_hri" to parameters.printHri,
            )

            contents.add(linkedMapOf("method" to "Action.Print.Barcode", "parameter" to parameter))
        }

        fun addPrintPdf417(builder: MutableMap<String, Any>, parameters: Pdf417Parameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // column, line, module and aspect go in as raw numbers. Only content and level are
            // converted through CommandFormatter.
            val parameter = linkedMapOf(
                "content" to CommandFormatter.formatString(parameters.content),
                "column" to parameters.column,
                "line" to parameters.line,
                "module" to parameters.module,
                "aspect" to parameters.aspect,
                "level" to CommandFormatter.formatPdf417Level(parameters.level),
            )

            contents.add(linkedMapOf("method" to "Action.Print.Pdf417", "parameter" to parameter))
        }

        fun addPrintQRCode(builder: MutableMap<String, Any>, parameters: QRCodeParameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // "cell_size" is passed as given, while model and level go through the formatter to
            // become their wire form.
            val parameter = linkedMapOf(
                "content" to CommandFormatter.formatString(parameters.content),
                "model" to CommandFormatter.formatQRCodeModel(parameters.model),
                "level" to CommandFormatter.formatQRCodeLevel(parameters.level),
                "cell_size" to parameters.cellSize,
            )

            contents.add(linkedMapOf("method" to "Action.Print.QRCode", "parameter" to parameter))
        }

        fun addPrintImage(builder: MutableMap<String, Any>, parameters: ImageParameter) {
            // If conversion yields null (width not positive), the method returns before reading
            // "contents", and nothing is printed for this image.
            val imageData = convertImageToData(parameters) ?: return

            // "contents" is cast only after conversion succeeds. A builder without that key
            // therefore does not throw when the width is not positive.
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // "width" is the padded raster width from convertImageToData and must match the width
            // of the Base64 data in "source".
            val parameter = linkedMapOf("source" to imageData.first, "width" to imageData.second, "height" to imageData.third)

            // Unlike the page mode entry, this one has no x or y keys. It holds only the source
            // and the two dimensions.
            contents.add(linkedMapOf("method" to "Action.Print.Image", "parameter" to parameter))
        }

        fun addPrintPageModeImage(builder: MutableMap<String, Any>, pageModeParameter: PageModeImageParameter) {
            // Page mode images are rebuilt as an ImageParameter so they go through the same
            // scaling, padding and threshold/diffusion path as Action.Print.Image.
            val parameter = convertImageToData(ImageParameter(pageModeParameter.image, pageModeParameter.width)
                .setThreshold(pageModeParameter.threshold)
                .setEffectDiffusion(pageModeParameter.effectDiffusion)) ?: return

            // As in addPrintImage, a non-positive width returns above before this cast, and the
            // builder is left untouched.
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // x and y pass through unchanged. Only width and height come from the conversion, so
            // width here is the padded value.
            val parameters = linkedMapOf(
                "source" to parameter.first,
                "x" to pageModeParameter.x,
                "y" to pageModeParameter.y,
                "width" to parameter.second,
                "height" to parameter.third
            )

            // The method name and the x and y keys set this entry apart from Action.Print.Image,
            // although both carry the same kind of converted source.
            contents.add(linkedMapOf("method" to "Action.Print.PageModeImage", "parameter" to parameters))
        }

        fun addPrintRuledLine(builder: MutableMap<String, Any>, parameter: RuledLineParameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // The ruled line takes only x and width. Its vertical position is the current print
            // position, unlike the page mode ruled line, which has explicit start and end points.
            val parameters = linkedMapOf(
                "x" to parameter.x,
                "width" to parameter.width,
                "thickness" to parameter.thickness,
                "lineStyle" to CommandFormatter.formatLineStyle(parameter.lineStyle)
            )

            contents.add(linkedMapOf("method" to "Action.Print.RuledLine", "parameter" to parameters))
        }

        fun addPrintPageModeRuledLine(builder: MutableMap<String, Any>, parameter: PageModeRuledLineParameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // Both endpoints are given explicitly. thickness and lineStyle use the same keys and
            // formatter as the plain ruled line.
            val parameters = linkedMapOf(
                "xStart" to parameter.xStart,
                "yStart" to parameter.yStart,
                "xEnd" to parameter.xEnd,
                "yEnd" to parameter.yEnd,
                "thickness" to parameter.thickness,
                "lineStyle" to CommandFormatter.formatLineStyle(parameter.lineStyle),
            )

            contents.add(linkedMapOf("method" to "Action.Print.PageModeRuledLine", "parameter" to parameters))
        }

        fun addPrintPageModeRectangle(builder: MutableMap<String, Any>, parameter: PageModeRectangleParameter) {
            @Suppress("UNCHECKED_CAST")
            val contents: MutableList<Any?> = builder["contents"] as MutableList<Any?>

            // cornerRadius is sent even when roundCorner is false. No check ties the two together
            // here.
            val parameters = linkedMapOf(
                "x" to parameter.x,
                "y" to parameter.y,
                "width" to parameter.width,
                "height" to parameter.height,
                "thickness" to parameter.thickness,
                "lineStyle" to CommandFormatter.formatLineStyle(parameter.lineStyle),
                "roundCorner" to parameter.roundCorner,
                "cornerRadius" to parameter.cornerRadius,
            )

            contents.add(linkedMapOf("method" to "Action.Print.PageModeRectangle", "parameter" to parameters))
        }

        /**
         * Scales the image to the requested dot width, pads it to a multiple of 8, reduces it to
         * one bit per dot and returns (Base64 raster, padded width, scaled height). Returns null
         * when width is not positive, and every caller then adds no entry.
         */
        fun convertImageToData(parameter: ImageParameter): Triple<String, Int, Int>? {
            // A zero or negative width would give a zero or negative scale and no drawable bitmap,
            // so this check comes before any bitmap work.
            if (parameter.width <= 0) {
                return null
            }

            // The aspect ratio is kept. For example, a 200x100 image at width 384 gives a scale of
            // 1.92 and a height of 192.
            val scale = parameter.width.toDouble() / parameter.image.width
            // toInt truncates toward zero, so 100 * 1.925 = 192.5 becomes 192 dots.
            val height = (parameter.image.height * scale).toInt()

            // With filter off, scaling picks the nearest pixel and does not blend neighbours, so
            // no new grey levels appear before thresholding.
            var bitmap =
                Bitmap.createScaledBitmap(parameter.image, parameter.width, height, false)

            // Raster width must be a multiple of 8 dots
            val remainder = parameter.width % 8

            // Rounds up to the next multiple of 8. A width of 300 has remainder 4 and becomes 304.
            // A width of 384 stays 384.
            val newWidth = if (remainder == 0) {
                parameter.width
            } else {
                parameter.width + (8 - remainder)
            }

            // Padding is added only on the right. The scaled image is drawn at the origin of a
            // fresh bitmap whose extra columns stay at their initial zero (transparent) pixels.
            if (remainder != 0) {
                // ARGB_8888 is used whatever the source bitmap's config, so the padded bitmap
                // always has an alpha channel to hold the transparent padding.
                val clone = Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(clone)
                // With a null Paint, the scaled pixels are copied as they are, and the image stays
                // flush left.
                canvas.drawBitmap(bitmap, 0f, 0f, null)
                // From here on, only the padded bitmap is used. The unpadded scaled one is not
                // passed on.
                bitmap = clone
            }

            // RasterImage gets a mutable ARGB_8888 copy, so dithering or binarizing does not write
            // into the bitmap made above.
            val clone = bitmap.copy(Bitmap.Config.ARGB_8888, true)

            // RasterImage receives the padded width, so each raster row is a whole number of
            // bytes. For example, 304 dots give 38 bytes per row.
            val rasterImage = RasterImage(clone)
            // threshold is read only when effectDiffusion is false. With diffusion on, dither()
            // decides every dot and threshold has no effect.
            if (parameter.effectDiffusion) {
                // Dithering runs over the padded bitmap, so the transparent padding columns are
                // processed like any other pixels.
                rasterImage.dither()
            } else {
                rasterImage.binarize(parameter.threshold)
            }

            // This Base64 text is what the image entries store under "source".
            val imageText = rasterImage.toBase64()

            // The width returned is the padded one, so it can exceed parameter.width by up to 7
            // dots. The height is the scaled height and is never padded.
            return Triple(imageText, newWidth, height)
        }
    }
}
