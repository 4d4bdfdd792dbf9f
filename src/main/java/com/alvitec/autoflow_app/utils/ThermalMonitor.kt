/*
 * Maps battery temperature onto four thermal bands and derives a throttle flag and a thread count
 * from the band. Both derived methods call checkTemperature afresh, so each reading is current.
 */
package com.alvitec.autoflow_app.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class ThermalMonitor(private val context: Context) {

    enum class ThermalStatus {
        NORMAL,    // < 35°C
        WARM,      // 35-40°C
        HOT,       // 40-45°C
        CRITICAL   // >= 45°C
    }

    fun checkTemperature(): ThermalStatus {
        // Passing a null receiver for the sticky battery broadcast returns its last intent without
        // registering anything.
        val batteryIntent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        
        // Battery temperature is reported in tenths of a degree Celsius
        val temp = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 300) ?: 300
        // Missing data defaults to 300, i.e. 30.0°C and NORMAL; a reading of 412 gives 41.2°C, so
        // HOT.
        val celsius = temp / 10.0

        return when {
            celsius < 35 -> ThermalStatus.NORMAL
            celsius < 40 -> ThermalStatus.WARM
            celsius < 45 -> ThermalStatus.HOT
            else -> ThermalStatus.CRITICAL
        }
    }

    fun shouldThrottle(): Boolean {
        val status = checkTemperature()
        return status == ThermalStatus.HOT || status == ThermalStatus.CRITICAL
    }

    fun getRecommendedThreads(): Int {
        return when (checkTemperature()) {
            ThermalStatus.NORMAL -> 6
            ThermalStatus.WARM -> 4
            ThermalStatus.HOT -> 2
            ThermalStatus.CRITICAL -> 1
        }
    }
}
