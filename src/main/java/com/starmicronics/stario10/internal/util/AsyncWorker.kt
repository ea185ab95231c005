/*
 * Runs one subclass-defined suspend task at a time on a background coroutine, with an optional
 * deadline that the task can poll. start() first waits up to 10 seconds for an earlier run that
 * has overstayed its deadline, and refuses to start while a run is active. It then calls
 * prepare(), resets and optionally schedules the deadline, and launches run(). The running flag
 * clears when run() returns or throws, and exceptions from run() are only logged.
 */
package com.starmicronics.stario10.internal.util

import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal abstract class AsyncWorker {


    val job: CompletableJob = SupervisorJob()
    val scope = CoroutineScope(Dispatchers.Default + job)

    @Volatile private var running = false
    private val lock = Object()

    private val deadlineTimer = DeadlineTimer()
    /**
     * A negative value means no deadline is scheduled; zero or more is the deadline in
     * milliseconds, counted from start().
     */
    var delayMillis: Int = -1

    // region Abstract methods
    abstract suspend fun run(cancellationToken: DeadlineTimer)
    abstract fun prepare()
    // endregion

    var isRunning: Boolean
        get() = running
        set(value) {
            running = value
        }

    /**
     * True only while a run is active and its deadline has passed, e.g. delayMillis 500 with run()
     * still busy after 500 ms.
     */
    val isTimedOut: Boolean
        get() = running && deadlineTimer.isExpired()

    fun start() {
        synchronized(lock) {
            // Blocks the caller in 10 ms sleeps while an earlier run overstays its deadline, and
            // throws once 10 seconds pass.
            awaitTimeout(10000)

            if (running) {
                val exception = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyStarted.message)
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                throw exception
            }

            prepare()
            running = true
            deadlineTimer.reset()

            if (delayMillis >= 0) {
                deadlineTimer.schedule(delayMillis.toLong())
            }

            scope.launch {
                try {
                    run(deadlineTimer)
                } catch (exception: Exception) {
                    Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                } finally {
                    // Cleared even on failure, so the next start() is accepted.
                    running = false
                }
            }
        }
    }

    fun expireDeadline() {
        synchronized(lock) {
            deadlineTimer.expire()
        }
    }

    fun awaitTimeout(timeout: Int) {
        val stopwatch = Stopwatch()
        synchronized(stopwatch) {
            if (!stopwatch.isRunning) {
                stopwatch.start()
            }
        }
        while (isTimedOut) {
            if (timeout > stopwatch.elapsedMillis()) {
                Thread.sleep(10)
                continue
            }
            val exception = StarIO10UnknownException("Unknown error.")
            Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(exception) }
            throw exception
        }
    }
}
