/*
 * Holds what one LAN interface reported in its discovery reply, as nullable mutable properties
 * grouped by the section of the reply each comes from. The read-only properties at the end each
 * return one raw field unchanged. They give callers names such as deviceModel and firmwareVersion
 * without copying anything. Each one is therefore null exactly when its source field was not
 * filled.
 */
package com.starmicronics.stario10.internal.printerinformation

/**
 * What a LAN printer's network interface reports in its reply to the discovery broadcast
 * (BroadcastInfoParser fills it). Fields stay null when the reply does not reach them.
 */
internal class NicInformation {
    // Taken from the "RS" version token of the reply.
    var rsVersion: String? = null

    // Basic section.
    var modelName: String? = null
    var serialNumber: String? = null
    var hardwareRevision: String? = null
    var productName: String? = null
    var printerPort: Int? = null
    /**
     * uniqueId returns this field directly. Two replies carrying the same MAC string therefore
     * give the same id, and a reply without one gives a null id.
     */
    var macAddress: String? = null
    var ipAddress: String? = null
    var hostName: String? = null
    var subnetMask: String? = null
    var broadcastAddress: String? = null

    // Settings section.
    var deviceName: String? = null
    var deviceDescription: String? = null
    var deviceLocation: String? = null
    var deviceContact: String? = null

    // Flags section.
    var dhcpEnabled: Boolean? = null
    var staticIp: String? = null
    var gateway: String? = null
    var dnsServer: String? = null
    /**
     * Like dhcpEnabled, these flags are Boolean? so that a flag the reply did not reach reads null
     * rather than false.
     */
    var bonjourEnabled: Boolean? = null
    var bluetoothEnabled: Boolean? = null
    var wifiEnabled: Boolean? = null

    // Extended section.
    var nodeName: String? = null
    var bootDelay: Int? = null
    var serverAddress: String? = null
    /**
     * Kept as raw bytes. Nothing in this class reads or interprets them.
     */
    var reserved: List<Byte>? = null
    var channel: String? = null
    /**
     * location and description in the extended section are separate fields from deviceLocation and
     * deviceDescription in the settings section. No property here maps one to the other.
     */
    var location: String? = null
    var description: String? = null

    /**
     * The MAC address identifies the interface.
     */
    val uniqueId: String?
        get() = macAddress

    /**
     * The printer's device model string, such as "TSP143IIILAN (STR_T-001)". Such strings run
     * past the 16 bytes of the basic model name, so they come from the 32-byte device name.
     */
    val deviceModel: String?
        get() = deviceName

    /**
     * The short model name from the basic section, used where the device model alone does not
     * tell the models apart.
     */
    val exModelName: String?
        get() = modelName

    /**
     * The version the interface reports, without the "RS" prefix.
     */
    val firmwareVersion: String?
        get() = rsVersion

    /**
     * The name of the interface model from the basic section (an interface board such as
     * "IFBD-HE05/06").
     */
    val name: String?
        get() = modelName
}
