/*
 * Collects printer steps such as text, codes, images, feeds, cuts and styles into one nested map,
 * in call order. State is the parameters map plus an optional PrinterParameter used when the block
 * is a template. Nested printer blocks come in through add, and page-mode areas through
 * addPageMode. In both, the parent first writes into the child's map and then stores a shallow
 * toMap copy, so the child should be complete before it is added.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.PrinterCommandAppender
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
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.PrinterParameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.RuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter

/**
 * Builds a printer block as an ordered map. Each action and style call writes through
 * PrinterCommandAppender into this builder's map and returns this for chaining.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class PrinterBuilder() {
    /**
     * Keys stay in insertion order. The parameters and contents lists start empty and are reached
     * by key through ParameterListAccessor, whose cast fails if either key is renamed or holds
     * another type.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "Printer",
        "parameters" to ArrayList<Any>(),
        "contents" to ArrayList<Any>()
    )

    /**
     * Null with the no-argument constructor. Only a parent's add reads it, turning it into a
     * template extension on this map.
     */
    internal var parameter: PrinterParameter? = null

    /**
     * Holds the PrinterParameter until this builder is nested with add. Nothing is written into
     * the map at construction.
     */
    constructor(parameter: PrinterParameter) : this() {
        this.parameter = parameter
    }

    fun actionCut(type: CutType): PrinterBuilder {
        PrinterCommandAppender.addCut(parameters, type)

        return this
    }

    /**
     * Feeds by a Double distance, while actionFeedLine takes a whole line count. Both pass the
     * value on with no range check here.
     */
    fun actionFeed(height: Double): PrinterBuilder {
        PrinterCommandAppender.addFeedUnit(parameters, height)

        return this
    }

    fun actionFeedLine(lines: Int): PrinterBuilder {
        PrinterCommandAppender.addFeedLine(parameters, lines)

        return this
    }

    fun actionPrintBarcode(parameter: BarcodeParameter): PrinterBuilder {
        PrinterCommandAppender.addPrintBarcode(parameters, parameter)

        return this
    }

    fun actionPrintImage(parameter: ImageParameter): PrinterBuilder {
        PrinterCommandAppender.addPrintImage(parameters, parameter)

        return this
    }

    fun actionPrintLogo(parameter: LogoParameter): PrinterBuilder {
        PrinterCommandAppender.addPrintLogo(parameters, parameter)

        return this
    }

    fun actionPrintPdf417(parameter: Pdf417Parameter): PrinterBuilder {
        PrinterCommandAppender.addPrintPdf417(parameters, parameter)

        return this
    }

    fun actionPrintQRCode(parameter: QRCodeParameter): PrinterBuilder {
        PrinterCommandAppender.addPrintQRCode(parameters, parameter)

        return this
    }

    fun actionPrintRuledLine(parameter: RuledLineParameter): PrinterBuilder {
        PrinterCommandAppender.addPrintRuledLine(parameters, parameter)

        return this
    }

    fun actionPrintText(content: String, parameter: TextParameter? = null): PrinterBuilder {
        PrinterCommandAppender.addPrintText(parameters, content, parameter)

        return this
    }

    /**
     * Takes no argument; the appender alone decides what the separator feed entry holds.
     */
    fun actionSeparatorFeed(): PrinterBuilder {
        PrinterCommandAppender.addFeedSeparator(parameters)

        return this
    }

    /**
     * Calls addTemplateExtension rather than the page-mode variant used by addPageMode. The
     * child's own map is changed first, and then a shallow copy is appended, so nested lists stay
     * shared with the child. Adding the same child twice appends two entries.
     */
    fun add(builder: PrinterBuilder): PrinterBuilder {
        builder.parameter?.let {
            PrinterCommandAppender.addTemplateExtension(builder.parameters, it)
        }

        ParameterListAccessor.getMutableList(parameters, "contents")
            .add(builder.parameters.toMap())

        return this
    }

    /**
     * Writes the area first and then the page-mode template extension into the child's map, both
     * before the copy, so the stored block carries them. The child itself keeps these entries
     * afterwards.
     */
    fun addPageMode(parameter: PageModeAreaParameter, builder: PageModeBuilder): PrinterBuilder {
        PrinterCommandAppender.addPageModeArea(builder.parameters, parameter)
        builder.parameter?.let {
            PrinterCommandAppender.addPageModeTemplateExtension(builder.parameters, it)
        }

        ParameterListAccessor.getMutableList(parameters, "contents")
            .add(builder.parameters.toMap())

        return this
    }

    /**
     * Alignment is a style that only this printer builder offers; the page-mode builder has no
     * alignment call.
     */
    fun styleAlignment(position: Alignment): PrinterBuilder {
        PrinterCommandAppender.addAlignment(parameters, position)

        return this
    }

    fun styleAmbiguousCharacterWidthType(type: AmbiguousCharacterWidthType): PrinterBuilder {
        PrinterCommandAppender.addAmbiguousCharacterWidthType(parameters, type)

        return this
    }

    fun styleBaseMagnification(parameter: BaseMagnificationParameter): PrinterBuilder {
        PrinterCommandAppender.addBaseMagnification(parameters, parameter)

        return this
    }

    fun styleBold(enable: Boolean): PrinterBuilder {
        PrinterCommandAppender.addBold(parameters, enable)

        return this
    }

    fun styleCharacterSpace(width: Double): PrinterBuilder {
        PrinterCommandAppender.addCharacterSpace(parameters, width)

        return this
    }

    fun styleCjkCharacterPriority(types: List<CjkCharacterType>): PrinterBuilder {
        PrinterCommandAppender.addCjkCharacterPriority(parameters, types)

        return this
    }

    fun styleFont(type: FontType): PrinterBuilder {
        PrinterCommandAppender.addFont(parameters, type)

        return this
    }

    fun styleHorizontalPositionBy(position: Double): PrinterBuilder {
        PrinterCommandAppender.addHorizontalPositionBy(parameters, position)

        return this
    }

    fun styleHorizontalPositionTo(position: Double): PrinterBuilder {
        PrinterCommandAppender.addHorizontalPositionTo(parameters, position)

        return this
    }

    fun styleHorizontalTabPositions(positions: List<Int>): PrinterBuilder {
        PrinterCommandAppender.addHorizontalTabPositions(parameters, positions)

        return this
    }

    fun styleInternationalCharacter(type: InternationalCharacterType): PrinterBuilder {
        PrinterCommandAppender.addInternationalCharacter(parameters, type)

        return this
    }

    fun styleInvert(enable: Boolean): PrinterBuilder {
        PrinterCommandAppender.addInvert(parameters, enable)

        return this
    }

    fun styleLineSpace(height: Double): PrinterBuilder {
        PrinterCommandAppender.addLineSpace(parameters, height)

        return this
    }

    /**
     * MagnificationParameter is used without an import, so it resolves from this same package.
     */
    fun styleMagnification(parameter: MagnificationParameter): PrinterBuilder {
        PrinterCommandAppender.addMagnification(parameters, parameter)

        return this
    }

    /**
     * The parameter is named types but takes a single CharacterEncodingType, which is passed on as
     * is.
     */
    fun styleSecondPriorityCharacterEncoding(types: CharacterEncodingType): PrinterBuilder {
        PrinterCommandAppender.addSecondPriorityCharacterEncoding(parameters, types)

        return this
    }

    /**
     * As with bold and invert, the Boolean goes to the appender unchanged, so switching underline
     * off is a separate call with false.
     */
    fun styleUnderLine(enable: Boolean): PrinterBuilder {
        PrinterCommandAppender.addUnderline(parameters, enable)

        return this
    }
}
