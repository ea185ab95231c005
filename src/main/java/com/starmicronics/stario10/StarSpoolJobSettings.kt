/*
 * Holds a spool job's retry flag, timeout and note. The no-argument constructor gives true, 0 and
 * an empty note. The secondary constructor clamps the timeout, so -5 becomes 0 and 5000 becomes
 * 3600.
 */
package com.starmicronics.stario10

class StarSpoolJobSettings() {
    var isRetryEnabled: Boolean = true
        internal set

    var timeout: Int = 0
        internal set

    var note: String = ""
        internal set


    override fun toString(): String {
        return "isRetryEnabled : $isRetryEnabled, timeout : $timeout, note : $note"
    }

    constructor(
        isRetryEnabled: Boolean,
        timeout: Int,
        note: String = "",
    ) : this() {
        this.isRetryEnabled = isRetryEnabled
        // Clamp the timeout to the range 0..3600.
        if (timeout < 0) {
            this.timeout = 0
        } else if (timeout > 3600) {
            this.timeout = 3600
        } else {
            this.timeout = timeout
        }
        this.note = note
    }
}
