/*
 * Builds one byte array that uploads a named file. It holds a five-byte prefix, a two-byte name
 * length, the name, a four-byte content length, and then the content.
 */
package com.starmicronics.stario10.internal.command

import com.starmicronics.stario10.internal.util.ControlCode

internal class FileCommand {
    class Factory {
        companion object {
            fun buildFileCommand(fileName: String, fileByteArray: ByteArray): ByteArray {
                val commandByte: Byte = 49

                // toByteArray encodes in UTF-8, so nL and nH count bytes, not characters.
                val fileNameBytes = fileName.toByteArray()
                // Lengths are written low byte first. For example, a 300-byte name gives nL 0x2C
                // and nH 0x01, and a 70000-byte file gives 0x70, 0x11, 0x01, 0x00.
                val nL: Byte = fileNameBytes.size.toByte()
                val nH: Byte = (fileNameBytes.size / 256).toByte()
                val fileNameLength = byteArrayOf(nL, nH)

                val pL: Byte = fileByteArray.size.toByte()
                val pH: Byte = (fileByteArray.size / 256).toByte()
                val mL: Byte = (fileByteArray.size / 65536).toByte()
                val mH: Byte = (fileByteArray.size / 16777216).toByte()
                val contentsLength = byteArrayOf(pL, pH, mL, mH)


                return byteArrayOf(
                    ControlCode.ESC.value,
                    ControlCode.GS.value,
                    0x5D.toByte(),
                    0x46.toByte(),
                    commandByte,
                ) + fileNameLength + fileNameBytes + contentsLength + fileByteArray
            }
        }
    }
}
