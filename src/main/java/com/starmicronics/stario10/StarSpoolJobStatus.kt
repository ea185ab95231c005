/*
 * Holds the details reported for one spool job: its id, elapsed time, state, receiving interface,
 * host information and job settings. Callers can read every property, but only code in the same
 * module can set them. A new instance starts from placeholder values that are later overwritten
 * field by field.
 */
package com.starmicronics.stario10

class StarSpoolJobStatus {
    var jobId: Int
        internal set
    var elapsedTime: Int
        internal set
    var jobState: SpoolJobState
        internal set
    var jobReceivedInterface: SpoolJobReceivedInterface
        internal set
    var appInfo: String
        internal set
    var hostModel: String
        internal set
    var hostOS: String
        internal set
    var hostIpAddress: String
        internal set
    var jobSettings: StarSpoolJobSettings
        internal set

    /**
     * Every property starts with a neutral value (zero, Unknown or an empty string), so a status
     * that is only partly filled never holds null.
     */
    init {
        this.jobId = 0
        this.elapsedTime = 0
        this.jobState = SpoolJobState.Unknown
        this.jobReceivedInterface = SpoolJobReceivedInterface.Unknown
        this.appInfo = ""
        this.hostModel = ""
        this.hostOS = ""
        this.hostIpAddress = ""
        this.jobSettings = StarSpoolJobSettings(false, 0)
    }

    override fun toString(): String {
        // Lists jobState before elapsedTime, unlike the order in which the properties are
        // declared.
        return "jobId : " + jobId +
                ", jobState : " + jobState +
                ", elapsedTime : " + elapsedTime +
                ", jobReceivedInterface : " + jobReceivedInterface +
                ", appInfo : " + appInfo +
                ", hostModel : " + hostModel +
                ", hostOS : " + hostOS +
                ", hostIpAddress : " + hostIpAddress +
                ", jobSettings : " + jobSettings

    }
}
