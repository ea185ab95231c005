/*
 * Declares what every raw port offers its callers: prepare and connect with a timeout, then read,
 * peek, ranged read or timed read of received bytes, write with a timeout, close, and report its
 * identity and interface type.
 */
package com.starmicronics.stario10.internal.rawport

import android.util.Range
import com.starmicronics.stario10.InterfaceType

internal interface Port {

    fun connect(timeout: Int)
    fun clearBuffer()
    fun readBytes(size: Int): List<Byte>
    fun writeBytes(data: List<Byte>, timeout: Int)
    fun isSameDevice(target: Port): Boolean
    fun getAddress(): String
    val identifier: String
    fun close()
    fun isOpen(): Boolean
    fun readBytesWithTimeout(size: Int, timeout: Int): List<Byte>
    fun peekBytes(size: Int): List<Byte>
    fun readRange(index: Range<Int>): List<Byte>
    fun getDeviceInfo(): List<String>
    fun prepare(timeout: Int)
    val interfaceType: InterfaceType
}
