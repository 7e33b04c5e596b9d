package com.aldenor.orpheodroidui.triggering.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.aldenor.orpheodroidui.triggering.manager.InfraredTriggeringManager

/**
 * Holds the managers that open stops on a signal; screens bind to it to reach them.
 */
class TriggeringService : Service() {

    private val binder = TriggeringBinder()
    private val infraredTriggeringManager = InfraredTriggeringManager()

    override fun onBind(intent: Intent?): IBinder = binder

    inner class TriggeringBinder : Binder() {

        fun getTriggeringManager(type: String): Any? =
                if (type == MANAGER_TYPE_INFRARED) infraredTriggeringManager else null
    }

    companion object {
        const val MANAGER_TYPE_INFRARED = "MANAGER_TYPE_INFRARED"
    }
}
