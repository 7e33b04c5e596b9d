package com.aldenor.orpheodroidui.triggering.manager

import android.os.SystemClock

/**
 * Opens stops when the device receives an infrared signal.
 */
interface IInfraredTriggeringManager {

    /**
     * Pauses infrared triggering for [ms] milliseconds.
     */
    fun pauseInfraredTriggeringDuring(ms: String)
}

class InfraredTriggeringManager : IInfraredTriggeringManager {

    /**
     * When infrared triggering resumes, in SystemClock.elapsedRealtime() milliseconds.
     */
    var resumeTime = 0L
        private set

    override fun pauseInfraredTriggeringDuring(ms: String) {
        resumeTime = SystemClock.elapsedRealtime() + (ms.trim().toLongOrNull() ?: 0L)
    }
}
