/*
 * Converts values into the text tokens of a command string: integers, doubles, booleans, escaped
 * strings, escaped byte arrays and enum constants from the printer, display, drawer, buzzer,
 * melody speaker, presenter and bezel packages. Each enum formatter builds a map from constant to
 * label on every call, looks up the given value and returns its label, which is the constant's own
 * name except for the channel formatters. Lists of numbers are wrapped in brackets through the
 * joinFormatted extension. There is no shared state, so the functions can be called in any order
 * and from any thread.
 */
package com.starmicronics.stario10.internal.starxpandcommand

import com.starmicronics.stario10.internal.util.TextUtils
import com.starmicronics.stario10.starxpandcommand.display.Contrast
import com.starmicronics.stario10.starxpandcommand.display.CursorState
import com.starmicronics.stario10.starxpandcommand.drawer.Channel
import com.starmicronics.stario10.starxpandcommand.melodyspeaker.SoundStorageArea
import com.starmicronics.stario10.starxpandcommand.presenter.LedType
import com.starmicronics.stario10.starxpandcommand.printer.Alignment
import com.starmicronics.stario10.starxpandcommand.printer.AmbiguousCharacterWidthType
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeBarRatioLevel
import com.starmicronics.stario10.starxpandcommand.printer.BarcodeSymbology
import com.starmicronics.stario10.starxpandcommand.printer.BaseMagnification
import com.starmicronics.stario10.starxpandcommand.printer.BlackMarkPosition
import com.starmicronics.stario10.starxpandcommand.printer.CharacterEncodingType
import com.starmicronics.stario10.starxpandcommand.printer.CjkCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.CutType
import com.starmicronics.stario10.starxpandcommand.printer.FontType
import com.starmicronics.stario10.starxpandcommand.printer.InternationalCharacterType
import com.starmicronics.stario10.starxpandcommand.printer.LineStyle
import com.starmicronics.stario10.starxpandcommand.printer.PageModePrintDirection
import com.starmicronics.stario10.starxpandcommand.printer.Pdf417Level
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeLevel
import com.starmicronics.stario10.starxpandcommand.printer.QRCodeModel
import com.starmicronics.stario10.starxpandcommand.printer.TextAlignment
import com.starmicronics.stario10.starxpandcommand.printer.TextEllipsizeType
import com.starmicronics.stario10.starxpandcommand.printer.TextPrintType
import com.starmicronics.stario10.starxpandcommand.printer.TextWidthType

/**
 * Has no instance members; every function sits in the companion object, so callers use
 * CommandFormatter.formatX directly without creating an instance.
 */
internal class CommandFormatter {
    companion object {
        /**
         * Plain decimal text with a leading minus for negatives, so -5 becomes "-5" and 0 becomes
         * "0".
         */
        fun formatInt(value: Int): String {
            return value.toString()
        }

        /**
         * Formats each element with formatInt and joins them in brackets, so [3, 10] becomes "[3,
         * 10]" and an empty list becomes "[]".
         */
        fun formatIntList(values: List<Int>): String {
            return values.joinFormatted { formatInt(it) }
        }

        /**
         * Uses Kotlin's Double.toString, so 2.5 gives "2.5", 3.0 gives "3.0", magnitudes of 10^7
         * and above switch to exponent form such as "1.0E7", and NaN or infinities come out as
         * "NaN" and "Infinity".
         */
        fun formatDouble(value: Double): String {
            return value.toString()
        }

        /**
         * Escapes backslashes, line breaks, double quotes and tabs, so the text a"b becomes a\"b
         * and a\b becomes a\\b.
         */
        fun formatString(value: String): String {
            // Backslashes are doubled first because every later step inserts a backslash of its
            // own, and doubling afterwards would turn the \" for a quote into \\" and break it.
            return TextUtils.replaceLineBreaks(value.replace("\\", "\\\\"), "\\n")
                .replace("\"", "\\\"")
                .replace("\t", "\\t")
        }

        // Printable ASCII is kept as is, any other byte becomes a \uXXXX escape
        fun formatBytes(values: ByteArray): String {
            return buildString {
                for (value in values) {
                    // Kotlin's Byte is signed, so bytes 0x80 to 0xFF arrive as negative numbers
                    // and fail this test, taking the escape branch together with control bytes
                    // below 32 and byte 127.
                    if (32 <= value && value < 127) {
                        append(value.toInt().toChar())
                    } else {
                        append("\\u")
                        // Java's %X on a negative Byte adds 256 before printing, so -1 yields
                        // "00FF", and 0x0A yields "000A"; the width is always four digits because
                        // no byte exceeds 0xFF.
                        append(String.format("%04X", value))
                    }
                }
            }.replace("\"", "\\\"")
        }

        /**
         * Both Boolean values have an entry, so the !! lookup cannot fail and the result is always
         * "true" or "false".
         */
        fun formatBoolean(value: Boolean): String {
            return mapOf(
                true to "true",
                false to "false",
            )[value]!!
        }

        /**
         * The enum formatters below all follow this shape: a fresh map per call, a lookup and !!,
         * which throws NullPointerException for any value without an entry, so a constant added to
         * one of these enums needs a matching entry here.
         */
        fun formatBlackMarkPosition(value: BlackMarkPosition): String {
            return mapOf(
                BlackMarkPosition.Front to "Front",
                BlackMarkPosition.Back to "Back",
            )[value]!!
        }

        /**
         * Alignment labels match the constant names Left, Center and Right.
         */
        fun formatAlignment(value: Alignment): String {
            return mapOf(
                Alignment.Left to "Left",
                Alignment.Center to "Center",
                Alignment.Right to "Right",
            )[value]!!
        }

        /**
         * Each of the four print directions maps to its own name.
         */
        fun formatPageModePrintDirection(value: PageModePrintDirection): String {
            return mapOf(
                PageModePrintDirection.BottomToTop to "BottomToTop",
                PageModePrintDirection.LeftToRight to "LeftToRight",
                PageModePrintDirection.RightToLeft to "RightToLeft",
                PageModePrintDirection.TopToBottom to "TopToBottom",
            )[value]!!
        }

        /**
         * Only fonts A and B have labels.
         */
        fun formatFontType(value: FontType): String {
            return mapOf(
                FontType.A to "A",
                FontType.B to "B",
            )[value]!!
        }

        /**
         * The display package's InternationalCharacterType is written fully qualified because the
         * printer package's type of the same name is imported; this map has 14 entries, fewer than
         * the printer version.
         */
        fun formatDisplayInternationalCharacterType(value: com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType): String {
            return mapOf(
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Usa to "Usa",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.France to "France",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Germany to "Germany",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.UK to "UK",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Denmark to "Denmark",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Sweden to "Sweden",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Italy to "Italy",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Spain to "Spain",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Japan to "Japan",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Norway to "Norway",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Denmark2 to "Denmark2",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Spain2 to "Spain2",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.LatinAmerica to "LatinAmerica",
                com.starmicronics.stario10.starxpandcommand.display.InternationalCharacterType.Korea to "Korea",
            )[value]!!
        }

        /**
         * Written fully qualified because the printer's CharacterEncodingType is imported; its
         * five labels are the same as those in formatCharacterEncodingType.
         */
        fun formatDisplayCharacterEncodingType(value: com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType): String {
            return mapOf(
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.Japanese to "Japanese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.SimplifiedChinese to "SimplifiedChinese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.TraditionalChinese to "TraditionalChinese",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.Korean to "Korean",
                com.starmicronics.stario10.starxpandcommand.display.CharacterEncodingType.CodePage to "CodePage",
            )[value]!!
        }

        /**
         * Printer encoding types, giving the same five labels as the display version.
         */
        fun formatCharacterEncodingType(value: CharacterEncodingType): String {
            return mapOf(
                CharacterEncodingType.Japanese to "Japanese",
                CharacterEncodingType.SimplifiedChinese to "SimplifiedChinese",
                CharacterEncodingType.TraditionalChinese to "TraditionalChinese",
                CharacterEncodingType.Korean to "Korean",
                CharacterEncodingType.CodePage to "CodePage",
            )[value]!!
        }

        /**
         * Covers the 14 display countries plus eight more, from Ireland to Legal, for 22 entries
         * in all.
         */
        fun formatInternationalCharacterType(value: InternationalCharacterType): String {
            return mapOf(
                InternationalCharacterType.Usa to "Usa",
                InternationalCharacterType.France to "France",
                InternationalCharacterType.Germany to "Germany",
                InternationalCharacterType.UK to "UK",
                InternationalCharacterType.Denmark to "Denmark",
                InternationalCharacterType.Sweden to "Sweden",
                InternationalCharacterType.Italy to "Italy",
                InternationalCharacterType.Spain to "Spain",
                InternationalCharacterType.Japan to "Japan",
                InternationalCharacterType.Norway to "Norway",
                InternationalCharacterType.Denmark2 to "Denmark2",
                InternationalCharacterType.Spain2 to "Spain2",
                InternationalCharacterType.LatinAmerica to "LatinAmerica",
                InternationalCharacterType.Korea to "Korea",
                InternationalCharacterType.Ireland to "Ireland",
                InternationalCharacterType.Slovenia to "Slovenia",
                InternationalCharacterType.Croatia to "Croatia",
                InternationalCharacterType.China to "China",
                InternationalCharacterType.Vietnam to "Vietnam",
                InternationalCharacterType.Arabic to "Arabic",
                InternationalCharacterType.India to "India",
                InternationalCharacterType.Legal to "Legal",
            )[value]!!
        }

        /**
         * Unlike formatIntList, this returns the labels as a list and does not join them, keeping
         * order and duplicates, so [Korean, Japanese] gives ["Korean", "Japanese"] and an empty
         * input gives an empty list.
         */
        fun formatCjkCharacterTypes(values: List<CjkCharacterType>): List<String> {
            // The map is rebuilt for every element because it is created inside the map lambda.
            return values.map {
                mapOf(
                    CjkCharacterType.Japanese to "Japanese",
                    CjkCharacterType.SimplifiedChinese to "SimplifiedChinese",
                    CjkCharacterType.TraditionalChinese to "TraditionalChinese",
                    CjkCharacterType.Korean to "Korean",
                )[it]!!
            }
        }

        /**
         * Half and Full have the same labels as TextWidthType, though the two are separate types.
         */
        fun formatAmbiguousCharacterWidthType(value: AmbiguousCharacterWidthType): String {
            return mapOf(
                AmbiguousCharacterWidthType.Half to "Half",
                AmbiguousCharacterWidthType.Full to "Full",
            )[value]!!
        }

        /**
         * Five cut types, each labelled with its constant name.
         */
        fun formatCutType(value: CutType): String {
            return mapOf(
                CutType.Full to "Full",
                CutType.Partial to "Partial",
                CutType.FullDirect to "FullDirect",
                CutType.PartialDirect to "PartialDirect",
                CutType.TearOff to "TearOff",
            )[value]!!
        }

        /**
         * Jan8 and Ean8, and likewise Jan13 and Ean13, keep separate labels rather than being
         * merged into one.
         */
        fun formatBarcodeSymbology(value: BarcodeSymbology): String {
            return mapOf(
                BarcodeSymbology.UpcE to "UpcE",
                BarcodeSymbology.UpcA to "UpcA",
                BarcodeSymbology.Jan8 to "Jan8",
                BarcodeSymbology.Ean8 to "Ean8",
                BarcodeSymbology.Jan13 to "Jan13",
                BarcodeSymbology.Ean13 to "Ean13",
                BarcodeSymbology.Code39 to "Code39",
                BarcodeSymbology.Itf to "Itf",
                BarcodeSymbology.Code128 to "Code128",
                BarcodeSymbology.Code93 to "Code93",
                BarcodeSymbology.NW7 to "NW7",
            )[value]!!
        }

        /**
         * The sign in each constant name is spelled out in words, as in LevelPlus1 and
         * LevelMinus1, and the labels keep it that way.
         */
        fun formatBarcodeBarRatioLevel(value: BarcodeBarRatioLevel): String {
            return mapOf(
                BarcodeBarRatioLevel.LevelPlus1 to "LevelPlus1",
                BarcodeBarRatioLevel.Level0 to "Level0",
                BarcodeBarRatioLevel.LevelMinus1 to "LevelMinus1",
            )[value]!!
        }

        /**
         * Nine entries, Ecc0 through Ecc8.
         */
        fun formatPdf417Level(value: Pdf417Level): String {
            return mapOf(
                Pdf417Level.Ecc0 to "Ecc0",
                Pdf417Level.Ecc1 to "Ecc1",
                Pdf417Level.Ecc2 to "Ecc2",
                Pdf417Level.Ecc3 to "Ecc3",
                Pdf417Level.Ecc4 to "Ecc4",
                Pdf417Level.Ecc5 to "Ecc5",
                Pdf417Level.Ecc6 to "Ecc6",
                Pdf417Level.Ecc7 to "Ecc7",
                Pdf417Level.Ecc8 to "Ecc8",
            )[value]!!
        }

        /**
         * QR code models 1 and 2, labelled by constant name.
         */
        fun formatQRCodeModel(value: QRCodeModel): String {
            return mapOf(
                QRCodeModel.Model1 to "Model1",
                QRCodeModel.Model2 to "Model2",
            )[value]!!
        }

        /**
         * Each error correction level is a single letter, L, M, Q or H.
         */
        fun formatQRCodeLevel(value: QRCodeLevel): String {
            return mapOf(
                QRCodeLevel.L to "L",
                QRCodeLevel.M to "M",
                QRCodeLevel.Q to "Q",
                QRCodeLevel.H to "H",
            )[value]!!
        }

        /**
         * Half and Full are the only two text width types listed.
         */
        fun formatTextWidthType(value: TextWidthType): String {
            return mapOf(
                TextWidthType.Half to "Half",
                TextWidthType.Full to "Full",
            )[value]!!
        }

        /**
         * These labels match the ones in formatAlignment, but the input is the separate
         * TextAlignment type.
         */
        fun formatTextAlignment(value: TextAlignment): String {
            return mapOf(
                TextAlignment.Left to "Left",
                TextAlignment.Center to "Center",
                TextAlignment.Right to "Right",
            )[value]!!
        }

        /**
         * None is a real label here, not a null or empty result.
         */
        fun formatTextEllipsizeType(value: TextEllipsizeType): String {
            return mapOf(
                TextEllipsizeType.None to "None",
                TextEllipsizeType.Start to "Start",
                TextEllipsizeType.Middle to "Middle",
                TextEllipsizeType.End to "End",
            )[value]!!
        }

        /**
         * Two print types, GoneWhenEmpty and Always.
         */
        fun formatTextPrintType(value: TextPrintType): String {
            return mapOf(
                TextPrintType.GoneWhenEmpty to "GoneWhenEmpty",
                TextPrintType.Always to "Always",
            )[value]!!
        }

        /**
         * X1_5 keeps its underscore in the label.
         */
        fun formatBaseMagnification(value: BaseMagnification): String {
            return mapOf(
                BaseMagnification.Standard to "Standard",
                BaseMagnification.X1_5 to "X1_5",
            )[value]!!
        }

        /**
         * The label inserts a dot, so No1 becomes "No.1"; the buzzer Channel is written fully
         * qualified because the drawer's Channel is the one imported.
         */
        fun formatBuzzerChannel(value: com.starmicronics.stario10.starxpandcommand.buzzer.Channel): String {
            return mapOf(
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No1 to "No.1",
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No2 to "No.2",
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No3 to "No.3",
                com.starmicronics.stario10.starxpandcommand.buzzer.Channel.No4 to "No.4",
            )[value]!!
        }

        /**
         * Drawer channels use the same dotted labels as the buzzer channels, so No3 gives "No.3".
         */
        fun formatDrawerChannel(value: Channel): String {
            return mapOf(
                Channel.No1 to "No.1",
                Channel.No2 to "No.2",
                Channel.No3 to "No.3",
                Channel.No4 to "No.4",
            )[value]!!
        }

        /**
         * Two sound storage areas, labelled Area1 and Area2.
         */
        fun formatSoundStorageArea(value: SoundStorageArea): String {
            return mapOf(
                SoundStorageArea.Area1 to "Area1",
                SoundStorageArea.Area2 to "Area2",
            )[value]!!
        }

        /**
         * Cursor states On, Blink and Off, labelled by constant name.
         */
        fun formatCursorState(value: CursorState): String {
            return mapOf(
                CursorState.On to "On",
                CursorState.Blink to "Blink",
                CursorState.Off to "Off",
            )[value]!!
        }

        /**
         * Seven contrast steps, from Plus3 down through Default to Minus3.
         */
        fun formatContrast(value: Contrast): String {
            return mapOf(
                Contrast.Plus3 to "Plus3",
                Contrast.Plus2 to "Plus2",
                Contrast.Plus1 to "Plus1",
                Contrast.Default to "Default",
                Contrast.Minus1 to "Minus1",
                Contrast.Minus2 to "Minus2",
                Contrast.Minus3 to "Minus3",
            )[value]!!
        }

        /**
         * Only Single and Double line styles are listed.
         */
        fun formatLineStyle(value: LineStyle): String {
            return mapOf(
                LineStyle.Single to "Single",
                LineStyle.Double to "Double",
            )[value]!!
        }

        /**
         * Uses the imported presenter LedType, whose three labels match those of the bezel version
         * below.
         */
        fun formatPresenterLedType(value: LedType): String {
            return mapOf(
                LedType.Holding to "Holding",
                LedType.Error to "Error",
                LedType.Idle to "Idle",
            )[value]!!
        }

        /**
         * The bezel LedType is written fully qualified because the presenter's LedType is the one
         * imported.
         */
        fun formatBezelLedType(value: com.starmicronics.stario10.starxpandcommand.bezel.LedType): String {
            return mapOf(
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Holding to "Holding",
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Error to "Error",
                com.starmicronics.stario10.starxpandcommand.bezel.LedType.Idle to "Idle",
            )[value]!!
        }

        /**
         * An extension declared inside the companion, so it can be used in the companion's own
         * code or by callers that import it; each element goes through convert and is joined with
         * ", " inside brackets, so listOf(1, 2) with formatInt gives "[1, 2]".
         */
        fun <T> List<T>.joinFormatted(convert: (value: T) -> String): String {
            return "[${joinToString(", ", transform = convert)}]"
        }
    }
}
