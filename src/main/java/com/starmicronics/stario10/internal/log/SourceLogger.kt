/*
 * Writes log lines tagged with thread id, sender hash code and the captured class and method
 * names. Callers pass a message factory so the string is only built when StarIO10Logger.isLogging
 * is on.
 */
package com.starmicronics.stario10.internal.log

import com.starmicronics.stario10.StarIO10Logger
import com.starmicronics.starlogger.StarLogger

class SourceLogger internal constructor(val sender: Any, className: String, methodName: String, lineNumber: Int) {
    private val className: String = className
    private val methodName: String = methodName

    fun logLazy(level: LogLevel, messageFactory: () -> String) {
        // Skip building the message when logging is off
        if (StarIO10Logger.isLogging == false) {
            return
        }

        val message = messageFactory()
        write(level, message)
    }

    fun log(messageFactory: () -> String) {
        logLazy(LogLevel.Info, messageFactory)
    }

    /**
     * The level is not part of the output, so every line looks the same whatever level is passed.
     */
    internal fun write(level: LogLevel, message: String) {
        // Produces lines such as "Thread: 12, [123456] Foo#bar Write - 1bff".
        StarLogger.log("Thread: ${Thread.currentThread().id}, [${sender.hashCode()}] $className#$methodName $message")
    }

    /**
     * Ignores the level and reports the global logging switch.
     */
    fun isEnabled(level: LogLevel): Boolean {
        return StarIO10Logger.isLogging
    }
}
