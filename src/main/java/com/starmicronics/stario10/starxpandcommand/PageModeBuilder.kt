/*
 * Collects page-mode drawing and style steps into one nested map that a parent PrinterBuilder or
 * PageModeBuilder copies into its own contents list. All state sits in the parameters map plus an
 * optional PageModeParameter, and every call changes that map in call order and returns this. When
 * a child is added, the parent first writes extra entries into the child's own map and then stores
 * a toMap copy of it. That copy is shallow, so the nested lists stay shared with the child, but
 * top-level keys the child gains later are not seen by the parent.
 */
package com.starmicronics.stario10.starxpandcommand

import com.starmicronics.stario10.internal.starxpandcommand.PrinterCommandAppender
import com.starmicronics.stario10.starxpandcommand.printer.AmbiguousCharacterWidthType
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.BaseMagnificationParameter
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.PageModeAreaParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeImageParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRectangleParameter
import com.starmicronics.stario10.starxpandcommand.printer.PageModeRuledLineParameter
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Parameter
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeParameter
import com.starmicronics.stario10.starxpandcommand.printer.TextParameter

/**
 * Builds one page-mode block as an ordered map. Each action and style call writes through
 * PrinterCommandAppender into this builder's own map and returns this, so calls can be chained.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class PageModeBuilder() {
    /**
     * Root map of this block. Its insertion-ordered keys keep category first. The two ArrayLists
     * start empty and are fetched by key through ParameterListAccessor, so renaming a key or
     * storing another type under it makes that cast fail.
     */
    internal val parameters = linkedMapOf<String, Any>(
        "category" to "PageMode",
        "parameters" to ArrayList<Any>(),
        "contents" to ArrayList<Any>()
    )

    /**
     * Stays null with the no-argument constructor. It is read only when another builder adds this
     * one; that builder then writes it into this map as a template extension.
     */
    internal var parameter: PageModeParameter? = null

    /**
     * Use this form when the block is a template. The parameter is held until a parent's add or
     * addPageMode attaches it.
     */
    constructor(parameter: PageModeParameter) : this() {
        this.parameter = parameter
    }

    fun actionPrintBarcode(parameter: BarcodeParameter): PageModeBuilder {
        PrinterCommandAppender.addPrintBarcode(parameters, parameter)

        return this
    }

    fun actionPrintImage(parameter: PageModeImageParameter): PageModeBuilder {
        PrinterCommandAppender.addPrintPageModeImage(parameters, parameter)

        return this
    }

    fun actionPrintPdf417(parameter: Pdf417Parameter): PageModeBuilder {
        PrinterCommandAppender.addPrintPdf417(parameters, parameter)

        return this
    }

    fun actionPrintQRCode(parameter: QRCodeParameter): PageModeBuilder {
        PrinterCommandAppender.addPrintQRCode(parameters, parameter)

        return this
    }

    fun actionPrintRectangle(parameter: PageModeRectangleParameter): PageModeBuilder {
        PrinterCommandAppender.addPrintPageModeRectangle(parameters, parameter)

        return this
    }

    fun actionPrintRuledLine(parameter: PageModeRuledLineParameter): PageModeBuilder {
        PrinterCommandAppender.addPrintPageModeRuledLine(parameters, parameter)

        return this
    }

    /**
     * The TextParameter defaults to null and is passed on unchanged, so unstyled text needs only
     * the content string.
     */
    fun actionPrintText(content: String, parameter: TextParameter? = null): PageModeBuilder {
        PrinterCommandAppender.addPrintText(parameters, content, parameter)

        return this
    }

    /**
     * Nests a finished child block. The child's template extension, if any, is written into the
     * child's own map, so the child is changed as a side effect. The parent then appends a shallow
     * copy to its contents list. Unlike addPageMode, no area is written here.
     */
    fun add(builder: PageModeBuilder): PageModeBuilder {
        builder.parameter?.let {
            PrinterCommandAppender.addPageModeTemplateExtension(builder.parameters, it)
        }

        ParameterListAccessor.getMutableList(parameters, "contents")
            .add(builder.parameters.toMap())

        return this
    }

    /**
     * Writes the area into the child first and its template extension next, so the copy taken
     * afterwards reflects both. The child keeps these entries in its own map after the call.
     */
    fun addPageMode(parameter: PageModeAreaParameter, builder: PageModeBuilder): PageModeBuilder {
        PrinterCommandAppender.addPageModeArea(builder.parameters, parameter)
        builder.parameter?.let {
            PrinterCommandAppender.addPageModeTemplateExtension(builder.parameters, it)
        }

        ParameterListAccessor.getMutableList(parameters, "contents")
            .add(builder.parameters.toMap())

        return this
    }

    fun styleAmbiguousCharacterWidthType(type: AmbiguousCharacterWidthType): PageModeBuilder {
        PrinterCommandAppender.addAmbiguousCharacterWidthType(parameters, type)

        return this
    }

    fun styleBaseMagnification(parameter: BaseMagnificationParameter): PageModeBuilder {
        PrinterCommandAppender.addBaseMagnification(parameters, parameter)

        return this
    }

    fun styleBold(enable: Boolean): PageModeBuilder {
        PrinterCommandAppender.addBold(parameters, enable)

        return this
    }

    fun styleCharacterSpace(width: Double): PageModeBuilder {
        PrinterCommandAppender.addCharacterSpace(parameters, width)

        return this
    }

    fun styleCjkCharacterPriority(types: List<CjkCharacterType>): PageModeBuilder {
        PrinterCommandAppender.addCjkCharacterPriority(parameters, types)

        return this
    }

    fun styleFont(type: FontType): PageModeBuilder {
        PrinterCommandAppender.addFont(parameters, type)

        return this
    }

    /**
     * Both horizontal position styles take a Double and hand it to the appender as is, with no
     * range check in this builder.
     */
    fun styleHorizontalPositionBy(position: Double): PageModeBuilder {
        PrinterCommandAppender.addHorizontalPositionBy(parameters, position)

        return this
    }

    fun styleHorizontalPositionTo(position: Double): PageModeBuilder {
        PrinterCommandAppender.addHorizontalPositionTo(parameters, position)

        return this
    }

    fun styleHorizontalTabPositions(positions: List<Int>): PageModeBuilder {
        PrinterCommandAppender.addHorizontalTabPositions(parameters, positions)

        return this
    }

    fun styleInternationalCharacter(type: InternationalCharacterType): PageModeBuilder {
        PrinterCommandAppender.addInternationalCharacter(parameters, type)

        return this
    }

    fun styleInvert(enable: Boolean): PageModeBuilder {
        PrinterCommandAppender.addInvert(parameters, enable)

        return this
    }

    fun styleLineSpace(height: Double): PageModeBuilder {
        PrinterCommandAppender.addLineSpace(parameters, height)

        return this
    }

    fun styleMagnification(parameter: MagnificationParameter): PageModeBuilder {
        PrinterCommandAppender.addMagnification(parameters, parameter)

        return this
    }

    /**
     * Print direction is a style that this builder has and PrinterBuilder lacks. It is appended at
     * its place in call order like the other styles.
     */
    fun stylePrintDirection(direction: PageModePrintDirection): PageModeBuilder {
        PrinterCommandAppender.addPrintDirection(parameters, direction)

        return this
    }

    fun styleSecondPriorityCharacterEncoding(type: CharacterEncodingType): PageModeBuilder {
        PrinterCommandAppender.addSecondPriorityCharacterEncoding(parameters, type)

        return this
    }

    fun styleUnderLine(enable: Boolean): PageModeBuilder {
        PrinterCommandAppender.addUnderline(parameters, enable)

        return this
    }

    /**
     * Of the two builders, only this page-mode builder offers vertical positioning. The value is
     * passed through without a range check here.
     */
    fun styleVerticalPositionBy(position: Double): PageModeBuilder {
        PrinterCommandAppender.addVerticalPositionBy(parameters, position)

        return this
    }

    fun styleVerticalPositionTo(position: Double): PageModeBuilder {
        PrinterCommandAppender.addVerticalPositionTo(parameters, position)

        return this
    }
}
