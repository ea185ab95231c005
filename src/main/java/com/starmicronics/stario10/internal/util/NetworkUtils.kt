/*
 * Inspects the device's network interfaces to list its non-loopback IPv4 addresses and to pick the
 * local address that shares a subnet with a destination. findLocalAddressFor uses applyNetmask to
 * mask each local address and the destination with that interface address's prefix length. It then
 * compares the two results byte for byte. Socket and host-lookup failures yield an empty list or
 * an empty string rather than an exception.
 */
package com.starmicronics.stario10.internal.util

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import kotlin.experimental.and

internal class NetworkUtils {
    companion object {
        fun getIpv4Addresses(): List<InetAddress> {
            val ipv4Addresses = mutableListOf<InetAddress>()
            try {
                val nif = NetworkInterface.getNetworkInterfaces()
                while (nif.hasMoreElements()) {
                    val iface = nif.nextElement()
                    for (interfaceAddress in iface.interfaceAddresses) {
                        if (interfaceAddress.address is Inet4Address &&
                            !interfaceAddress.address.isLoopbackAddress) {
                            ipv4Addresses.add(interfaceAddress.address)
                        }
                    }
                }
            } catch (ex: SocketException) {
            }
            // If interface enumeration fails partway, the addresses collected so far are returned,
            // possibly none.
            return ipv4Addresses
        }

        fun hasIpv4Address(): Boolean {
            val ipv4Addresses = getIpv4Addresses()
            return ipv4Addresses.isNotEmpty()
        }

        fun findLocalAddressFor(destIpAddress: String): String {
            try {
                val nif = NetworkInterface.getNetworkInterfaces()
                while (nif.hasMoreElements()) {
                    val iface = nif.nextElement()
                    for (interfaceAddress in iface.interfaceAddresses) {
                        // Get the network prefix length of this local address
                        val prefixLength = interfaceAddress.networkPrefixLength

                        // Extract subnet network number by applying the subnet mask to the local address
                        val subnetNumber = applyNetmask(interfaceAddress.address.address, prefixLength)

                        // Extract subnet network number by applying the subnet mask to the destination address
                        val destSubnetNumber = applyNetmask(InetAddress.getByName(destIpAddress).address, prefixLength)

                        // Compare the subnet addresses
                        if (subnetNumber.contentEquals(destSubnetNumber)) {
                            // The first matching interface address in enumeration order wins; a
                            // null host address gives an empty string.
                            return interfaceAddress.address.hostAddress ?: ""
                        }
                    }
                }
            } catch (ex: Exception) {
                // Only SocketException and UnknownHostException are swallowed; any other exception
                // propagates to the caller.
                if (ex !is SocketException && ex !is UnknownHostException) {
                    throw ex
                }
            }
            return ""
        }

        fun applyNetmask(address: ByteArray, prefixLength: Short): ByteArray {
            val newAddress = ByteArray(address.size)

            // Get byte array containing subnet mask
            val subnetMaskBytes = ByteArray(4)
            // Shifts all ones left by the host-bit count and keeps the low 32 bits through the
            // byte masks. Prefix 24 gives FF FF FF 00, that is 255.255.255.0.
            val subnetMask = 0xFFFFFFFFL shl (32 - prefixLength)
            subnetMaskBytes[0] = ((subnetMask and 0xFF000000L) ushr 24).toByte()
            subnetMaskBytes[1] = ((subnetMask and 0x00FF0000L) ushr 16).toByte()
            subnetMaskBytes[2] = ((subnetMask and 0x0000FF00L) ushr 8).toByte()
            subnetMaskBytes[3] = (subnetMask and 0x000000FFL).toByte()

            try {
                // Addresses longer than four bytes, such as IPv6, throw past the fourth index, so
                // only the first four bytes are masked and the rest stay zero.
                for (i in address.indices) {
                    newAddress[i] = (address[i] and subnetMaskBytes[i])
                }
            } catch (ex: IndexOutOfBoundsException) {
                // Leave the remaining bytes of newAddress as 0s
            }

            return newAddress
        }
    }
}
