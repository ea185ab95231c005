/*
 * Process-wide logging switch. The first getInstance call creates the singleton under
 * double-checked locking, points StarLogger at a logs folder in app storage and captures
 * environment details. start hands those details plus any accumulated header text to StarLogger
 * once, then sets the shared isLogging flag. stop only clears the flag.
 */
package com.starmicronics.stario10

import android.content.Context
import android.os.Build

import com.starmicronics.stario10.internal.util.AppStorage
import com.starmicronics.starlogger.StarLogger

import java.io.File

class StarIO10Logger {
    companion object {
        @Volatile
        private var instance: StarIO10Logger? = null

        internal var isLogging = false

        private var environmentInformation: String? = null

        private var header: String? = null

        /**
         * Appends rather than replaces. Text added after the first start is never passed to
         * StarLogger.
         */
        internal fun addStringToHeader(string: String) {
            header = header.orEmpty() + string
        }

        fun getInstance(context: Context): StarIO10Logger {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = StarIO10Logger()
                        // Runs inside the lock, so the logger root is set up only once per
                        // process.
                        initialize(context)
                    }
                }
            }

            return instance!!
        }

        private fun getEnvironmentInformationString(context: Context): String {
            return """
                - OS: ${Build.VERSION.SDK_INT}
                - Device: ${Build.MODEL}
                - App: ${context.packageName}
                - StarIO10 Version: 1.13.0
                
                """.trimIndent()
        }

        private fun initialize(context: Context) {
            val rootDirectory = File(
                AppStorage.getStorageDirectory(context),
                "logs"
            )
            StarLogger.initialize(rootDirectory.path)
            environmentInformation = getEnvironmentInformationString(context)
        }
    }

    private var started = false

    fun start() {
        if (!started && (environmentInformation != null || header != null)) {
            StarLogger.setHeader(
                environmentInformation.orEmpty() + header.orEmpty()
            )
        }

        // started becomes true even when no header was written, so a later start never writes one.
        started = true
        isLogging = true
    }

    /**
     * started stays true, so calling start again does not resend the header.
     */
    fun stop() {
        isLogging = false
    }
}
