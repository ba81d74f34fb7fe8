package com.torbenix.core

import android.content.Context
import android.os.Build
import android.os.PowerManager

/**
 * Thermal self-monitoring (warn-only). Reads the platform thermal status
 * (API 29+; on older APIs there's no status available, so this returns
 * null). Only statuses at or above THERMAL_STATUS_MODERATE produce a
 * warning — ordinary operating temperatures read as no warning.
 */
object ThermalMonitor {

    /** Returns the thermal status if it warrants a warning (>= MODERATE), else null. */
    fun warnStatusOrNull(context: Context): Int? {
        // currentThermalStatus exists only from API 29, so older devices never warn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return null
        // If reading the status throws, it counts as NONE and gives no warning.
        val status = runCatching { pm.currentThermalStatus }.getOrDefault(PowerManager.THERMAL_STATUS_NONE)
        // Relies on thermal status constants rising with severity. Returns the raw constant, such
        // as MODERATE or SEVERE.
        return if (status >= PowerManager.THERMAL_STATUS_MODERATE) status else null
    }
}
