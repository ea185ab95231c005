/*
 * Converts objects to readable text for logging and packs integers into little-endian byte lists
 * for packets. toFieldMap and dumpFields read an object's non-static fields through reflection.
 * dumpFields formats each value with valueToString, which recurses through mapToString and
 * collectionToString for nested maps, arrays and collections. Each encode function produces the
 * byte order its matching decode function expects, and split cuts a byte array into fixed-size
 * pieces.
 */
package com.starmicronics.stario10.internal.util

import java.lang.reflect.Modifier

class PacketUtils {
    companion object {
        fun toFieldMap(target: Any): Map<String, Any?> {
                val map = mutableMapOf<String, Any?>()
                // declaredFields lists only the fields declared on the runtime class itself, not
                // inherited ones, and isAccessible lets private fields be read too.
                target::class.java.declaredFields.forEach {
                    if (!Modifier.isStatic(it.modifiers)) {
                        it.isAccessible = true
                        map[it.name] = it.get(target)
                    }
                }
                return map
            }

        fun Any.dumpFields(): String {
            val sb = StringBuilder()
            this::class.java.declaredFields.forEach {
                if (!Modifier.isStatic(it.modifiers)) {
                    it.isAccessible = true
                    var name: String? = null
                    var value: Any? = null
                    // A failure reading or formatting one field drops only that field, so the rest
                    // of the dump still appears.
                    try {
                        name = it.name
                        value = it.get(this)
                        // A separator goes before every field except the first, giving text such
                        // as "a : 1, b : 2".
                        if (sb.toString().length > 0) {
                            sb.append(", ")
                        }
                        sb.append(name + " : " + valueToString(value))
                    } catch (e: Exception) {}
                }
            }
            return sb.toString()
        }

        /**
         * Formats any value recursively. A Byte becomes two uppercase hex digits, so a ByteArray
         * holding 1 and 31 renders as "[01, 1F]". Each primitive array is turned into a list first
         * so it follows the collection path, and any exception while formatting yields "Unknown".
         */
        internal fun valueToString(value: Any?): String {
            return try {
                when (value) {
                    is String -> value
                    is Byte -> String.format("%02X", value)
                    is Array<*> -> collectionToString(value.toList())
                    is Map<*, *> -> mapToString(value)
                    is IntArray -> collectionToString(value.toList())
                    is DoubleArray -> collectionToString(value.toList())
                    is FloatArray -> collectionToString(value.toList())
                    is CharArray -> collectionToString(value.toList())
                    is BooleanArray -> collectionToString(value.toList())
                    is LongArray -> collectionToString(value.toList())
                    is ShortArray -> collectionToString(value.toList())
                    is ByteArray -> collectionToString(value.toList())
                    is Collection<*> -> collectionToString(value)
                    else -> value.toString()
                }
            } catch (e: Exception) {
                "Unknown"
            }
        }

        private fun mapToString(map: Map<*, *>): String {
            val sb = StringBuilder("[")
            map.entries.forEachIndexed { index, entry ->
                sb.append(valueToString(entry.key) + " : "
                        + valueToString(entry.value))
                // A separator follows every entry but the last, and an empty map gives "[]".
                if (index != map.size -1) {
                    sb.append(", ")
                }
            }
            sb.append("]")
            return sb.toString()
        }

        private fun collectionToString(collection: Collection<*>): String {
            val sb = StringBuilder("[")
            collection.forEachIndexed { index, element ->
                sb.append(valueToString(element))
                if (index != collection.size -1) {
                    sb.append(", ")
                }
            }
            sb.append("]")
            return sb.toString()
        }

        /**
         * Little-endian, lowest byte first: 258 encodes as [02, 01, 00, 00]. Negative values are
         * encoded as 0.
         */
        fun encodeInt32(value: Int) : List<Byte> {
            var encodeVal = if (value < 0) 0 else value
            return listOf(
                (encodeVal and 0xFF).toByte(),
                ((encodeVal shr 8) and 0xFF).toByte(),
                ((encodeVal shr 16) and 0xFF).toByte(),
                ((encodeVal shr 24) and 0xFF).toByte()
            )
        }

        /**
         * Reads the first four bytes as little-endian, ignores any further bytes and returns 0
         * when fewer than four are given. A top byte of 0x80 or more makes the Int sum wrap to a
         * negative value.
         */
        fun decodeInt32(data: List<Byte>): Int = with(data) {
            if (this.size < 4) return 0
            var value = 0
            value += this[0].toInt() and 0xFF
            value += (this[1].toInt() and 0xFF) * 256
            value += (this[2].toInt() and 0xFF) * 65536
            value += (this[3].toInt() and 0xFF) * 16777216
            return value
        }

        /**
         * After negatives are clamped to 0, only the low 16 bits are kept, so 300 encodes as [2C,
         * 01] and 65536 as [00, 00].
         */
        fun encodeInt16(value: Int) : List<Byte> {
            var encodeVal = if (value < 0) 0 else value
            return listOf(
                (encodeVal and 0xFF).toByte(),
                ((encodeVal shr 8) and 0xFF).toByte(),
            )
        }

        /**
         * Returns a value in 0..65535 from the first two bytes, or 0 when fewer than two are
         * given.
         */
        fun decodeInt16(data: List<Byte>): Int = with(data) {
            if (this.size < 2) return 0
            var value = 0
            value += this[0].toInt() and 0xFF
            value += (this[1].toInt() and 0xFF) * 256
            return value
        }

        /**
         * Every chunk holds chunkSize bytes except the last, which holds the remainder: 10 bytes
         * with chunkSize 4 give chunks of 4, 4 and 2. Empty data gives an empty list.
         */
        fun split(data: ByteArray, chunkSize: Int): List<ByteArray> {
            var retval = mutableListOf<ByteArray>()
            var startIndex = 0
            while (startIndex < data.size) {
                var endIndex = startIndex + chunkSize
                retval.add(data.copyOfRange(startIndex, endIndex.coerceAtMost(data.size)))
                startIndex = endIndex
            }
            return retval
        }
    }
}
