/*
 * Drives MobileVLMBridge against a local HTTP server that each test starts as a separate Java
 * process; the server echoes the prompt with the image's size and mean colour.
 */
package com.alvitec.autoflow_app

import android.graphics.Bitmap
import android.graphics.Color
import com.alvitec.autoflow_app.ai.MobileVLMBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MobileVLMBridgeTest {
    private val server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VlmServer.java", "0").start()
    /**
     * Port 0 lets the server pick a free port, and reading its first output line blocks until the
     * server listens and prints that port.
     */
    private val port = server.inputStream.bufferedReader().readLine()
    private val bridge = MobileVLMBridge(RuntimeEnvironment.getApplication()).apply { serverUrl = "http://127.0.0.1:$port/" }
    private val bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(0, 0, 255)) }

    @After
    fun stopServer() = server.destroy()

    @Test
    fun theServerDescribesThePromptAndImage() {
        // Blue 255 is expected back as fe because the image travels as lossy JPEG; the quotes
        // survive because the server copies the prompt's escapes into its reply unchanged.
        assertEquals("what is \"this\"? [16x8, mean #0000fe]", bridge.runInference("what is \"this\"?", bitmap))
    }

    @Test
    fun aRefusedPromptOrNoServerGivesEmptyText() {
        // Both the 400 for an empty prompt and the lack of a listener on port 1 are expected to
        // give an empty string.
        assertEquals("", bridge.runInference("", bitmap))
        bridge.serverUrl = "http://127.0.0.1:1"
        assertEquals("", bridge.runInference("what is this?", bitmap))
    }
}
