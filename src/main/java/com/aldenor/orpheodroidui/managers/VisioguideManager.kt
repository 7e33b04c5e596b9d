package com.aldenor.orpheodroidui.managers

import android.content.Context

import com.aldenor.orpheodroidui.R

object VisioguideManager {

    /**
     * Whether the app runs on a visioguide (a device lent by the museum), as the build's resources say.
     */
    fun isVisioguide(context: Context) = context.resources.getBoolean(R.bool.is_visioguide)
}
