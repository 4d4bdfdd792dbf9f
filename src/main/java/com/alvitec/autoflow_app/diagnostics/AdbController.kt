/*
 * Runs adb shell commands on the IO dispatcher and wraps their results for step diagnostics. Most
 * helpers go through execute. captureScreenshot starts its own process instead, because it needs
 * raw bytes rather than text. diagnoseStep gathers a UI dump, a screenshot and device info, in
 * that order, into one report.
 */
package com.alvitec.autoflow_app.diagnostics

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdbController {
    suspend fun execute(command: String): AdbResult = withContext(Dispatchers.IO) {
        // Splitting on single spaces passes each word as its own argument, and merging stderr into
        // stdout puts any error text in output.
        val process = ProcessBuilder("adb", "shell", *command.split(" ").toTypedArray())
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()
        AdbResult(exitCode == 0, output, exitCode, command, System.currentTimeMillis())
    }

    suspend fun dumpUiHierarchy(): String {
        val result = execute("uiautomator dump /sdcard/ui_dump.xml")
        // If the dump fails, a JSON error string is returned in place of XML; otherwise the dumped
        // file is read back with cat.
        if (!result.success) return "{\"error\": \"Failed to dump UI\"}"
        return execute("cat /sdcard/ui_dump.xml").output
    }

    suspend fun captureScreenshot(): ByteArray {
        return withContext(Dispatchers.IO) { ProcessBuilder("adb", "shell", "screencap", "-p").start().inputStream.readBytes() }
    }

    suspend fun tap(x: Int, y: Int): AdbResult = execute("input tap $x $y")
    suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, duration: Int = 300): AdbResult =
        execute("input swipe $x1 $y1 $x2 $y2 $duration")
    suspend fun inputText(text: String): AdbResult {
        val base64Text = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // Base64 text has no spaces, so the message survives the space split in execute as a
        // single argument.
        return execute("am broadcast -a ADB_INPUT_B64 --es msg '$base64Text'")
    }

    suspend fun getDeviceInfo(): DeviceInfo {
        val model = execute("getprop ro.product.model")
        val version = execute("getprop ro.build.version.release")
        val sdk = execute("getprop ro.build.version.sdk")
        return DeviceInfo(
            model.output.trim(), version.output.trim(),
            sdk.output.trim().toIntOrNull() ?: 0, "1080x1920"
        )
    }

    suspend fun diagnoseStep(
        stepNumber: Int, action: String?, target: String?,
        success: Boolean, error: String?
    ): DiagnosticReport {
        val uiHierarchy = dumpUiHierarchy()
        val screenshot = captureScreenshot()
        val deviceInfo = getDeviceInfo()
        return DiagnosticReport(
            stepNumber, action.orEmpty(), target.orEmpty(), success, error,
            uiHierarchy, Base64.encodeToString(screenshot, Base64.NO_WRAP), deviceInfo,
            System.currentTimeMillis()
        )
    }
}
