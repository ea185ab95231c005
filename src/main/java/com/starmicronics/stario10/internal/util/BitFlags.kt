/*
 * Wraps one byte as a set of single-bit flags. All operations go through bits, the unsigned value,
 * so FLAG_128 (byte -128) reads as 128 and masks compare correctly.
 */
package com.starmicronics.stario10.internal.util

/**
 * The bits of one byte. FLAG_n is the bit whose value is n; `intersect` keeps the bits set in both
 * and `contains` is true when every bit of the other set is present here.
 */
internal data class BitFlags(val value: Byte) {
    /**
     * The bits as an unsigned value, 0 to 255.
     */
    val bits: Int
        get() = value.toInt() and 0xFF

    fun intersect(other: BitFlags): BitFlags {
        return BitFlags((bits and other.bits).toByte())
    }

    fun contains(other: BitFlags): Boolean {
        // True only when all of other's bits are set: bits 0x06 contains FLAG_2 but not FLAG_1,
        // and any value contains an empty set.
        return (bits and other.bits) == other.bits
    }

    companion object {
        val FLAG_1 = BitFlags(0x01)
        val FLAG_2 = BitFlags(0x02)
        val FLAG_4 = BitFlags(0x04)
        val FLAG_8 = BitFlags(0x08)
        val FLAG_16 = BitFlags(0x10)
        val FLAG_32 = BitFlags(0x20)
        val FLAG_64 = BitFlags(0x40)
        val FLAG_128 = BitFlags(0x80.toByte())

        fun fromByte(value: Byte): BitFlags {
            return BitFlags(value)
        }
    }
}
