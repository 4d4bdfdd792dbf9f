/*
 * Checks two helpers. ExplorationMemory answers whether an element key should still be clicked.
 * ThermalMonitor reads the battery temperature and maps it to a status, a throttle flag and a
 * thread count. Each monitor is built after a sticky battery broadcast that sets the reading
 * directly, in tenths of a degree Celsius.
 */
package com.alvitec.autoflow_app

import android.content.Intent
import android.os.BatteryManager
import com.alvitec.autoflow_app.ai.ExplorationMemory
import com.alvitec.autoflow_app.utils.ThermalMonitor
import com.alvitec.autoflow_app.utils.ThermalMonitor.ThermalStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExplorationAndThermalTest {
    @Test
    fun anElementIsClickableUntilRecordedAndResetForgetsIt() {
        val memory = ExplorationMemory()
        assertTrue(memory.shouldClick("ok"))
        memory.recordClick("ok")
        assertFalse(memory.shouldClick("ok"))
        // Recording one key leaves the other keys clickable.
        assertTrue(memory.shouldClick("cancel"))
        memory.reset()
        assertTrue(memory.shouldClick("ok"))
    }

    private fun monitorAt(tenths: Int?): ThermalMonitor {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric keeps the sticky intent for later battery queries, and a later broadcast
        // replaces an earlier one; each test gets a fresh application, so with null there is no
        // reading at all.
        if (tenths != null) app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths)
        )
        return ThermalMonitor(app)
    }

    @Test
    fun fortyDegreesIsHotAndThrottles() {
        // 400 tenths is 40.0 °C, which is expected to be HOT, to throttle and to allow two
        // threads.
        val monitor = monitorAt(400)
        assertEquals(ThermalStatus.HOT, monitor.checkTemperature())
        assertTrue(monitor.shouldThrottle())
        assertEquals(2, monitor.getRecommendedThreads())
    }

    @Test
    fun eachBandGivesItsThreads() {
        // These checks pin the band edges: 39.9 °C still gets four threads, 45.0 °C gets only one,
        // and 34.9 °C is not throttled.
        assertEquals(4, monitorAt(399).getRecommendedThreads())
        assertEquals(1, monitorAt(450).getRecommendedThreads())
        assertFalse(monitorAt(349).shouldThrottle())
    }

    @Test
    fun noBatteryIntentFallsBackToThirtyDegrees() {
        // Without a battery intent the monitor is expected to assume 30 °C, which is NORMAL with
        // six threads.
        val monitor = monitorAt(null)
        assertEquals(ThermalStatus.NORMAL, monitor.checkTemperature())
        assertEquals(6, monitor.getRecommendedThreads())
    }
}
