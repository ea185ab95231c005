package com.starmicronics.stario10.internal.printercontrol

import com.starmicronics.stario10.StarConfigurationSetResult
import com.starmicronics.stario10.StarSpoolJobSettings
import com.starmicronics.stario10.StarSpoolJobStatus
import com.starmicronics.stario10.internal.command.PasswordArea
import com.starmicronics.stario10.internal.spooler.SpoolJobSettings

/**
 * Interface for control of printer.
 */
interface PrinterControl {
    /**
     * This method is used to get the set value of the password-protected area.
     *
     * @param area PasswordArea to get
     * @param password Password to authenticate
     * @param timeout (unit: millisecond)
     * @return String of the area data
     */
    fun getAreaSetting(area: PasswordArea, password: String?, timeout: Int): String

    /**
     * This method is used to spool a print job.
     *
     * @param data List of data to spool
     * @param starSpoolJobSettings StarSpoolJobSettings of this job
     * @param additionalInfo SpoolJobSettings (that is used for internal use) of this job
     * @param timeout (unit: millisecond)
     * @return jobId
     */
    fun spoolPrintJob(data: List<Byte>, starSpoolJobSettings: StarSpoolJobSettings, additionalInfo: SpoolJobSettings, timeout: Int): Int

    /**
     * This method is used to get the list of spool job status.
     *
     * @param size The size of getting list
     * @param timeout (unit: millisecond)
     */
    fun getSpoolJobList(size: Int, timeout: Int): List<StarSpoolJobStatus>

    /**
     * This method is used to get the status of spool job.
     *
     * @param jobId Job id of the spool job
     * @param timeout (unit: millisecond)
     */
    fun getSpoolJobStatus(jobId: Int, timeout: Int): StarSpoolJobStatus

    /**
     * This method is used to set StarConfig.
     *
     * @param starConfig StarConfig to send
     * @param timeout (unit: millisecond)
     * @return StarConfigurationSetResult of set command
     */
    fun setStarConfig(starConfig: String, timeout: Int): StarConfigurationSetResult

    /**
     * This method is used to send single response command.
     *
     * @param command List of data to send
     * @param timeout (unit: millisecond)
     * @return Acceptability of this command
     *   - true  : Command is accepted and processed
     *   - false : Command is not accepted.
     */
    fun sendCommand(command: List<Byte>, timeout: Int): Boolean

    /**
     * This method is used to send data.
     *
     * @param data List of data to send
     * @param timeout (unit: millisecond)
     */
    fun sendData(data: List<Byte>, timeout: Int)

}
