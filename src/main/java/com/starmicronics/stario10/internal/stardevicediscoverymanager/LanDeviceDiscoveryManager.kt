/*
 * Finds printers on the local IPv4 networks by sending UDP probe packets to port 22222 and turning
 * their replies into printer records. scanLocalNetworks returns at once and starts a background
 * coroutine. For each IPv4 interface address it builds a target list (an optional remote address
 * plus a computed broadcast address) and runs sendProbesAndReceive for it in its own async job.
 * Each parsed reply that passes the firmware check goes to a DiscoveryCallback, and
 * onDiscoveryFinished is called after the jobs are awaited. discover adapts this to the public
 * callback by converting replies to StarPrinter objects. findPrinter blocks a thread until a
 * matching printer is found or the deadline passes. Setting the shared DeadlineTimer to expired is
 * what ends the probe loops.
 */
package com.starmicronics.stario10.internal.stardevicediscoverymanager

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarConnectionSettings
import com.starmicronics.stario10.StarDeviceDiscoveryManager
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinter
import com.starmicronics.stario10.StarPrinterInformation
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.command.BroadcastCommands
import com.starmicronics.stario10.internal.commandparser.BroadcastInfoParser
import com.starmicronics.stario10.internal.commandparser.ParseState
import com.starmicronics.stario10.internal.extension.broadcastAddress
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.NicInformation
import com.starmicronics.stario10.internal.printerspec.PrinterProfile
import com.starmicronics.stario10.internal.printerspec.getEmulation
import com.starmicronics.stario10.internal.printerspec.getFirmwareVersion
import com.starmicronics.stario10.internal.printerspec.requiresExModelName
import com.starmicronics.stario10.internal.printerspec.specForDeviceModel
import com.starmicronics.stario10.internal.printerspec.specForExModelName
import com.starmicronics.stario10.internal.util.IpAddressValidator
import com.starmicronics.stario10.internal.util.DeadlineTimer
import com.starmicronics.stario10.internal.util.NetworkUtils
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.TextUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LanDeviceDiscoveryManager(context: Context) : BaseDeviceDiscoveryManager(context) {
    /**
     * Calls arrive on Dispatchers.IO threads, not on the caller's thread. onPrinterFound can run
     * in parallel from several interface jobs, and the same printer is reported again in every
     * probe round.
     */
    interface DiscoveryCallback {
        fun onPrinterFound(printerInformation: NicInformation)
        fun onDiscoveryFinished()
    }

    /**
     * When set, this address is added to every interface's target list, so probes also go straight
     * to it in addition to the broadcast.
     */
    var remoteAddress: String? = null

    /**
     * On API level 37 and above, a denied ACCESS_LOCAL_NETWORK permission fails first. A host with
     * no IPv4 address fails next. Both raise the same exception type with the NetworkUnavailable
     * code, logged at Info before it is thrown.
     */
    override fun checkAvailability() {
        if (Build.VERSION.SDK_INT >= 37) {
            if (context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_DENIED) {
                val exception = StarIO10IllegalHostDeviceStateException(
                    StarIO10ErrorMessage.LocalNetworkAccessIsNotPermitted.message,
                    StarIO10ErrorCode.NetworkUnavailable
                )
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }
        }

        if (!NetworkUtils.hasIpv4Address()) {
            val exception = StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.NetworkUnavailable.message,
                StarIO10ErrorCode.NetworkUnavailable
            )
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }

    /**
     * Returns null, so the reply is silently dropped, when the reply has no IP address, no device
     * model, or a model that needs an extended model name the reply lacks. The IP address serves
     * as both the connection identifier and the specified identifier.
     */
    private fun NicInformation.toStarPrinter(): StarPrinter? {
        val ipAddress = this@toStarPrinter.ipAddress ?: return null

        val connectionSettings = StarConnectionSettings(
            interfaceType = InterfaceType.Lan,
            identifier = ipAddress
        )
        val starPrinterInformation = StarPrinterInformation()
        starPrinterInformation.nicInformation = this
        starPrinterInformation.connectionIdentifier.setSpecifiedIdentifier(this@toStarPrinter.ipAddress)
        val modelDetectionInformation = deviceModel?.let {
            val modelDetectionInfo = PrinterProfile.specForDeviceModel(it)
            // Some models are only told apart by their extended model name
            if (modelDetectionInfo.model.requiresExModelName) {
                // Because let is inline, this return null leaves toStarPrinter itself, not just
                // the lambda.
                exModelName?.let { name ->
                    PrinterProfile.specForExModelName(name)
                } ?: return null
            } else {
                modelDetectionInfo
            }
        } ?: return null
        starPrinterInformation.modelDetectionInformation = modelDetectionInformation
        starPrinterInformation.model = modelDetectionInformation.model
        starPrinterInformation.emulation =
            getEmulation(starPrinterInformation.model)

        return StarPrinter(starPrinterInformation, connectionSettings, context = context)
    }

    override suspend fun discover(
        callback: StarDeviceDiscoveryManager.Callback,
        cancellationToken: DeadlineTimer
    ) {
        // Wraps the suspending caller's context, so user callbacks run on the caller's dispatcher
        // as children of its job rather than on the IO thread that received the reply.
        val callerScope = CoroutineScope(coroutineContext)
        val complete = AtomicBoolean(false)

        scanLocalNetworks(object : DiscoveryCallback {
            override fun onPrinterFound(printerInformation: NicInformation) {
                printerInformation.toStarPrinter()?.let { starPrinter ->
                    callerScope.launch {
                        callback.onPrinterFound(starPrinter)
                    }
                }
            }

            override fun onDiscoveryFinished() {
                callerScope.launch {
                    callback.onDiscoveryFinished()
                    // The flag is set only after the user's onDiscoveryFinished has run, so
                    // discover returns after the caller has seen the finish event.
                    complete.set(true)
                }
            }
        }, cancellationToken, remoteAddress)

        // delay suspends instead of blocking, which leaves the caller's dispatcher free to run the
        // callbacks launched above, even when that dispatcher is single-threaded.
        while (!complete.get()) {
            delay(10L)
        }
    }

    companion object {
        /**
         * Length in milliseconds of each listening window after a round of probes. It is compared
         * against the stopwatch's elapsed time.
         */
        const val RESPONSE_TIMEOUT_MS = 500

        /**
         * Strips "RS", splits on dots and drops parts that are not numbers. For example, "RS1.2.x"
         * becomes [1, 2].
         */
        private fun parseVersion(version: String): List<Int> =
            version.replace("RS", "").split(".").mapNotNull { it.toIntOrNull() }

        /**
         * Compares part by part over the shorter list. For threshold "1.5", target "1.10" gives
         * [1,10] against [1,5] and returns true, while "1.4" returns false. A null target returns
         * false. When the common prefix is equal, the result is true, so "1" counts as at least
         * "1.2".
         */
        private fun isVersionAtLeast(thresholdVersion: String, targetVersion: String?): Boolean {
            if (targetVersion == null) {
                return false
            }

            val thresholdParts = parseVersion(thresholdVersion)
            val targetParts = parseVersion(targetVersion)
            val minLength = minOf(thresholdParts.size, targetParts.size)

            for (i in 0 until minLength) {
                if (targetParts[i] > thresholdParts[i]) {
                    return true
                }
                if (targetParts[i] < thresholdParts[i]) {
                    return false
                }
            }

            return true
        }

        /**
         * The scope uses its own SupervisorJob and is not tied to any caller. Cancelling a
         * caller's coroutine therefore does not stop the scan; only the DeadlineTimer does.
         */
        fun scanLocalNetworks(
            callback: DiscoveryCallback,
            cancellationToken: DeadlineTimer,
            remoteAddress: String? = null
        ) {
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                val jobs = mutableListOf<Deferred<Unit>>()

                try {
                    for (address in NetworkUtils.getIpv4Addresses()) {
                        // Non-IPv4 addresses from the list are skipped.
                        if (address is Inet4Address) {
                            try {
                                val ipAddress = address.hostAddress
                                val subnetMask = address.broadcastAddress
                                if (ipAddress == null || subnetMask == null) {
                                    continue
                                }
                                val addresses = mutableListOf<String>()
                                if (remoteAddress != null) {
                                    addresses.add(remoteAddress)
                                }
                                val broadcastAddress = computeBroadcastAddress(ipAddress, subnetMask)
                                if (broadcastAddress != null) {
                                    addresses.add(broadcastAddress)
                                }
                                if (addresses.isEmpty()) {
                                    continue
                                }
                                // Each interface gets its own job, which sends from its own
                                // socket, so interfaces are probed in parallel.
                                jobs.add(async {
                                    sendProbesAndReceive(addresses, callback, cancellationToken)
                                })
                            } catch (_: StarIO10IllegalHostDeviceStateException) {
                            }
                        }
                    }
                    // The probe loops only end when the deadline expires. So this waits for the
                    // deadline, and onDiscoveryFinished comes after every onPrinterFound from
                    // these jobs.
                    jobs.forEach { it.await() }
                } catch (ex: Exception) {
                    // An exception here still reaches onDiscoveryFinished below, so callers that
                    // poll for completion are released.
                    ex.printStackTrace()
                }

                callback.onDiscoveryFinished()
            }
        }

        /**
         * Repeats rounds until cancellation. Each round sends a V4 probe and then a V1 probe to
         * each address, 10 ms apart, and then listens for one response window. A single parser is
         * reused, and its printerInformation is read only after a successful parse.
         */
        private fun sendProbesAndReceive(
            addresses: List<String>,
            callback: DiscoveryCallback,
            cancellationToken: DeadlineTimer
        ) {
            val broadcastInfoParser = BroadcastInfoParser()
            val v4BroadcastPacket =
                BroadcastCommands.buildBroadcastPacket(BroadcastCommands.FirmwareVersion.V4_0_0)
            val v1BroadcastPacket =
                BroadcastCommands.buildBroadcastPacket(BroadcastCommands.FirmwareVersion.V1_0_0)
            // Bound to an ephemeral local port; printer replies come back to this port.
            val socket = DatagramSocket()
            val stopwatch = Stopwatch()

            do {
                try {
                    for (address in addresses) {
                        val inetAddress = InetAddress.getByName(address)
                        socket.send(
                            DatagramPacket(
                                v4BroadcastPacket.toByteArray(),
                                v4BroadcastPacket.size,
                                inetAddress,
                                22222
                            )
                        )
                        Thread.sleep(10L)
                        socket.send(
                            DatagramPacket(
                                v1BroadcastPacket.toByteArray(),
                                v1BroadcastPacket.size,
                                inetAddress,
                                22222
                            )
                        )
                        Thread.sleep(10L)
                    }

                    // Starts timing the listening window only after all probes of this round have
                    // been sent.
                    synchronized(stopwatch) {
                        stopwatch.start()
                    }

                    // Collect replies until the response window ends or discovery is cancelled
                    while (true) {
                        val buffer = ByteArray(1024)
                        val packet = DatagramPacket(buffer, buffer.size)
                        // The short receive timeout throws into the inner catch about every 10 ms.
                        // This lets the window and cancellation checks run again instead of
                        // blocking on receive.
                        socket.soTimeout = 10
                        // For example, once more than 500 ms have elapsed, the loop breaks and the
                        // outer do-while sends a new round of probes, unless the deadline has
                        // expired.
                        if (RESPONSE_TIMEOUT_MS < stopwatch.elapsedMillis() || cancellationToken.expired) {
                            break
                        }
                        try {
                            socket.receive(packet)
                            // packet.length limits parsing to the bytes actually received. A reply
                            // longer than the 1024-byte buffer is cut off.
                            val result =
                                broadcastInfoParser.parseResponse(
                                    packet.data.toList(),
                                    packet.length
                                )
                            if (result.state != ParseState.Success) {
                                continue
                            }
                            val modelName =
                                broadcastInfoParser.printerInformation.deviceModel
                            // Looks up the minimum firmware version for the reported model;
                            // replies below it are ignored.
                            val model = PrinterProfile.specForDeviceModel(modelName).model
                            val firmwareVersion = getFirmwareVersion(model)
                            if (!isVersionAtLeast(
                                    firmwareVersion,
                                    broadcastInfoParser.printerInformation.firmwareVersion
                                )
                            ) {
                                continue
                            }
                            // Runs synchronously on this IO thread, so a slow callback delays
                            // reading further replies.
                            callback.onPrinterFound(
                                broadcastInfoParser.printerInformation
                            )
                        } catch (_: Exception) {
                        }
                    }
                } catch (_: Exception) {
                }
            } while (!cancellationToken.expired)
            socket.close()
        }

        /**
         * Blocks the calling thread, polling every 10 ms. Identifiers are normalized as MAC
         * addresses, and the first one that is a valid IP is also probed directly as the remote
         * address. It throws StarIO10NotFoundException when nothing matches before the timeout.
         */
        @Throws(StarIO10NotFoundException::class)
        fun findPrinter(identifiers: List<String>, timeoutMs: Int): NicInformation {
            val cancellationToken = DeadlineTimer()
            var printer: NicInformation? = null
            val complete = AtomicBoolean(false)
            // Sets the deadline: for example, 5000 gives about five seconds of probe rounds before
            // every loop exits.
            cancellationToken.schedule(timeoutMs.toLong())
            val macAddresses = identifiers.map { TextUtils.normalizeMacAddress(it) }
            val ipAddresses = identifiers.filter { IpAddressValidator.isValid(it) }

            LanDeviceDiscoveryManager.scanLocalNetworks(object :
                LanDeviceDiscoveryManager.DiscoveryCallback {
                override fun onPrinterFound(printerInformation: NicInformation) {
                    val matchesAnyDevice =
                        identifiers.any { BaseDeviceDiscoveryManager.isFirstFoundDeviceIdentifier(it) }
                    val matchesIpAddress =
                        macAddresses.any { it.compareTo(printerInformation.ipAddress ?: "") == 0 }
                    val matchesMacAddress =
                        macAddresses.any { it.compareTo(printerInformation.macAddress ?: "") == 0 }
                    // A match records the printer and expires the token, which ends every probe
                    // loop. If another reply matches before the loops stop, it overwrites the
                    // stored printer.
                    if (matchesAnyDevice or matchesIpAddress or matchesMacAddress) {
                        printer = printerInformation
                        cancellationToken.expired = true
                    }
                }

                override fun onDiscoveryFinished() {
                    complete.set(true)
                }
            }, cancellationToken, ipAddresses.firstOrNull())

            // Waits for onDiscoveryFinished rather than the match itself, so the scan coroutine
            // has ended before the result is returned.
            while (!complete.get()) {
                Thread.sleep(10L)
            }

            printer?.let { return it }

            val exception = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message)
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }

        private fun computeBroadcastAddress(ipAddress: String, subnetMask: String): String? {
            if (!IpAddressValidator.isValid(ipAddress) || !IpAddressValidator.isValid(subnetMask)) {
                val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }

            val broadcastAddress = ByteArray(4)
            val ipBytes = ipAddress.split('.')
            val subnetBytes = subnetMask.split('.')

            // Setting every host bit to 1 gives the broadcast address
            for (i in 0 until 4) {
                // inv works on a 32-bit Int, so high bits are set, but toByte keeps only the low 8
                // bits. For example, 23 or (0).inv() is -1, which becomes byte 255.
                broadcastAddress[i] =
                    (ipBytes[i].toInt() or subnetBytes[i].toInt().inv()).toByte()
            }

            return InetAddress.getByAddress(broadcastAddress).hostAddress
        }
    }
}
