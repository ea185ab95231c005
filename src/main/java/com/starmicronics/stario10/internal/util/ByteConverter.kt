package com.starmicronics.stario10.internal.util

internal object ByteConverter {
    /**
     * Reads a 4-byte little-endian length field, the byte order PacketUtils.encodeInt32 writes.
     * Fewer than 4 bytes give 0.
     */
    fun toInt(data: List<Byte>): Int {
        return PacketUtils.decodeInt32(data)
    }
}
