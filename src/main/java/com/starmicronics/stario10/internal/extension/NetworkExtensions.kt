/*
 * Builds a four-byte IPv4 address from the network prefix length of the interface that owns this
 * address and returns it as dotted text.
 */
package com.starmicronics.stario10.internal.extension

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

val InetAddress.broadcastAddress: String
    get() {
        return NetworkInterface.getByInetAddress(this).interfaceAddresses.first {
            it.address is Inet4Address
        }.let { interfaceAddress ->
            val broadcastAddressNumber = 0xFFFFFFFFL shl 32 - interfaceAddress.networkPrefixLength
            InetAddress.getByAddress(
                byteArrayOf(
                    ((broadcastAddressNumber and 0xFF000000L) shr 24).toByte(),
                    ((broadcastAddressNumber and 0x00FF0000L) shr 16).toByte(),
                    ((broadcastAddressNumber and 0x0000FF00L) shr 8).toByte(),
                    (broadcastAddressNumber and 0x000000FFL).toByte()
                )
            )
        }.hostAddress
    }
