/*
 * Flag that turns expired when a scheduled daemon-timer task fires or when it is set directly;
 * reset() cancels pending tasks and clears it.
 */
package com.starmicronics.stario10.internal.util

import java.util.Timer
import java.util.TimerTask

class DeadlineTimer {
    private var timer: Timer = Timer(true)
    @Volatile internal var expired: Boolean = false

    fun isExpired(): Boolean {
        return expired
    }

    fun schedule(timeMillis: Long) {
        // Negative delays are clamped to zero, so the flag then expires almost at once.
        timer.schedule(object: TimerTask() {
            override fun run() {
                expired = true
            }
        }, timeMillis.coerceAtLeast(0))
    }

    fun reset() {
        timer.cancel()
        timer = Timer(true)
        expired = false
    }

    fun markExpired() {
        expired = true
    }

    fun expire() {
        expired = true
    }
}
