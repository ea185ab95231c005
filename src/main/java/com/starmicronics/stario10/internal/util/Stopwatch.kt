/*
 * Measures elapsed wall-clock milliseconds from start. elapsedMillis reads the live time while
 * running and the fixed span once stopped.
 */
package com.starmicronics.stario10.internal.util

internal class Stopwatch {
    private var startTime: Long = -1
    private var stopTime: Long = -1
    var running: Boolean = false

    @Synchronized
    fun elapsedMillis(): Long {
        // Before any start, or after reset, the elapsed time is 0.
        if (startTime < 0) {
            return 0
        }
        val end : Long = if (stopTime < 0) {
            System.currentTimeMillis()
        } else {
            stopTime
        }
        return end - startTime
    }

    fun start() {
        startTime = System.currentTimeMillis()
        // Clearing stopTime makes elapsedMillis follow the current time again, so starting after a
        // stop begins a fresh span.
        stopTime = -1
        running = true
    }

    fun stop() {
        stopTime = System.currentTimeMillis()
        running = false
    }

    val isRunning: Boolean
        get() = running

    @Synchronized
    fun reset() {
        stopTime = System.currentTimeMillis()
        running = false
        startTime = -1
    }

    @Synchronized
    fun restart() {
        start()
    }

    @Synchronized
    fun startIfNotRunning() {
        if (running) {
            return
        }
        return start()
    }

    @Synchronized
    fun stopIfRunning() {
        if (!running) {
            return
        }
        return stop()
    }
}
