/*
 * Runs AdbController under Robolectric and checks the commands it builds and the results it
 * returns: shell execution with its success and failure codes, a UI dump, a screenshot, tap, swipe
 * and text input, device info, and a step report that bundles all of these. The expected values
 * are fixed: the screenshot must match the bytes of stubs/screen.png, read relative to the working
 * directory, and the device and hierarchy must match the constants below.
 */
package com.alvitec.autoflow_app

import android.util.Base64
import com.alvitec.autoflow_app.diagnostics.AdbController
import com.alvitec.autoflow_app.diagnostics.DeviceInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdbControllerTest {
    private val adb = AdbController()
    private val screen = File("stubs/screen.png").readBytes()
    private val device = DeviceInfo("Stand-in Phone", "15", 35, "1080x1920")
    /**
     * Only the start of the dump is given, with the node tag left open, so it is checked with
     * contains and any attributes after text may follow.
     */
    private val hierarchy = "<hierarchy rotation=\"0\"><node index=\"0\" text=\"OK\""

    @Test
    fun executeRunsAShellCommand() = runBlocking {
        val result = adb.execute("getprop ro.build.version.sdk")
        // Comparing the four fields as one list shows all of them when one differs; the output
        // keeps its trailing newline, so execute is expected not to trim it.
        assertEquals(listOf(true, "35\n", 0, "getprop ro.build.version.sdk"), listOf(result.success, result.output, result.exitCode, result.command))
        // An unknown command is expected to fail with 127, the shell's exit code for a command it
        // cannot find.
        val missing = adb.execute("reboot now")
        assertFalse(missing.success)
        assertEquals(127, missing.exitCode)
    }

    @Test
    fun dumpsTheUiAndCapturesTheScreenAsSent() = runBlocking {
        assertTrue(adb.dumpUiHierarchy().contains(hierarchy))
        assertArrayEquals(screen, adb.captureScreenshot())
    }

    @Test
    fun sendsInput() = runBlocking {
        assertTrue(adb.tap(10, 20).success)
        // No duration is passed, so the command is expected to carry 300 by default.
        assertEquals("input swipe 1 2 3 4 300", adb.swipe(1, 2, 3, 4).command)
        val typed = adb.inputText("héllo")
        assertTrue(typed.output.startsWith("Broadcasting: Intent { act=ADB_INPUT_B64"))
        // The text goes as Base64 of its UTF-8 bytes: héllo is six bytes, since é takes two, and
        // they encode to aMOpbGxv, quoted as one shell word.
        assertEquals("am broadcast -a ADB_INPUT_B64 --es msg 'aMOpbGxv'", typed.command)
    }

    @Test
    fun readsDeviceInfoAndDiagnosesAStep() = runBlocking {
        assertEquals(device, adb.getDeviceInfo())
        // A null target is expected back as an empty string, and the report's device info must
        // equal what getDeviceInfo returns.
        val report = adb.diagnoseStep(3, "tap", null, false, "timeout")
        assertEquals(listOf(3, "tap", "", false, "timeout", device), listOf(report.stepNumber, report.action, report.target, report.success, report.error, report.deviceInfo))
        assertTrue(report.uiHierarchy.contains(hierarchy))
        // The report carries the screenshot as Base64, and decoding it must give the captured
        // bytes unchanged.
        assertArrayEquals(screen, Base64.decode(report.screenshotBase64, Base64.DEFAULT))
    }
}
