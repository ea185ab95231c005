package com.starmicronics.stario10.internal.settingdeviceport

import android.util.Range
import com.starmicronics.stario10.internal.rawport.Port

/**
 * Port for accessing printer settings through a raw communication port.
 * [close] should be called when the port is no longer needed.
 */
internal interface SettingPort {
    /**
     *  Communication interface port.
     */
    val rawPort: Port

    /**
     * If an object of this class is in the open state, true is returned.
     *
     * @return In case of the open state, true is returned. When it is not, false is returned.
     */
    fun isOpen(): Boolean

    /**
     * Returns a MutableList like readBytes. AbstractDevicePort answers it from rawPort.
     */
    fun peekBytes(size: Int): MutableList<Byte>

    /**
     * This is the only member AbstractDevicePort leaves abstract, so each concrete port must
     * supply it. BluetoothLePort ignores the timeout.
     */
    fun cancel(timeout: Int)

    /**
     * AbstractDevicePort implements this by delegating to rawPort, not by buffering anything
     * itself.
     */
    fun flush()

    // region from STPort

    fun clearBuffer(timeout: Int)

    /**
     * Closes the underlying communication port.
     */
    fun close()

    /**
     * Read data
     *
     * @param size a size of data to read
     * @return List<Byte> data
     */
    fun readBytes(size: Int): MutableList<Byte>

    /**
     * Read data in the range
     *
     * @param range Range of size read
     * @return List<Byte> data
     */
    fun readRange(range: Range<Int>): List<Byte>

    /**
     * Receives the data in the reception buffer.
     *
     * @param size a size of data to read
     * @param timeout The read is terminated after this many milliseconds elapse if desired data has not been received. milliseconds
     * @return Receive data represented by List<Byte>. It never returns null.
     */
    fun readBytesWithTimeout(size: Int, timeout: Int): MutableList<Byte>

    /**
     * It sends the data indicated by a parameter to the communication device.
     *
     * @param data transmit a list of bytes
     * @param timeout write timeout in milliseconds
     */
    fun writeBytes(data: List<Byte>, timeout: Int)

    // endregion from STPort
}
