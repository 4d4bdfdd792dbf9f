/*
 * Exercises LlamaCppBridge: copying a model out of the app's assets into filesDir/models, loading
 * it with initModel, counting words through infer, and freeing it. Assets are added at run time by
 * packing a zip with an assets/ entry and registering it with the asset manager. The model bytes
 * start with GGUF, which lets initModel accept them. Other files and missing paths are refused
 * with a negative code, and infer then returns an empty string.
 */
package com.alvitec.autoflow_app

import com.alvitec.autoflow_app.ai.LlamaCppBridge
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LlamaCppBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val bridge = LlamaCppBridge(context)
    private val model = "GGUF tiny model".toByteArray()

    private fun addAsset(name: String) {
        val zip = File.createTempFile("assets", ".zip")
        // The entry sits under assets/ as in an APK, so the asset manager serves it by its name
        // without that prefix.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("assets/$name")); it.write(model) }
        context.assets.addAssetPath(zip.path)
    }

    @Test
    fun extractsTheModelThenLoadsInfersAndFrees() {
        addAsset("models/tiny.gguf")
        val file = LlamaCppBridge.extractModel(bridge, "models/tiny.gguf")
        // The copy lands under filesDir/models by its file name.
        assertEquals(File(context.filesDir, "models/tiny.gguf"), file)
        assertArrayEquals(model, file.readBytes())
        assertEquals(0, bridge.initModel(file.path))
        // The double space counts as a single gap, which gives three words, prefixed by the
        // model's file name.
        assertEquals("tiny.gguf: 3 words", bridge.infer("what is  this"))
        bridge.free()
        // After free no model is loaded, so infer gives an empty string.
        assertEquals("", bridge.infer("what is this"))
    }

    @Test
    fun extractionReusesALargeCopyAndFallsBackWithoutTheAssetsPrefix() {
        // No big.gguf asset exists, so only an existing copy can satisfy this call; at 1,000,001
        // bytes it is over the 1,000,000 mark and is reused as is.
        val big = File(context.filesDir, "models/big.gguf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1_000_001)) }
        assertEquals(1_000_001L, LlamaCppBridge.extractModel(bridge, "big.gguf").length())
        // At exactly 1,000,000 bytes the copy is not reused, so extraction falls to the missing
        // asset and throws.
        big.writeBytes(ByteArray(1_000_000))
        assertThrows(IOException::class.java) { LlamaCppBridge.extractModel(bridge, "big.gguf") }
        addAsset("models/x.gguf")
        // A name that already starts with assets/ is expected to work as well, by falling back to
        // the name without that prefix.
        assertArrayEquals(model, LlamaCppBridge.extractModel(bridge, "assets/models/x.gguf").readBytes())
    }

    @Test
    fun aFileThatIsNotGgufLoadsNothing() {
        val file = File(context.filesDir, "notes.txt").apply { writeText("not a model") }
        assertTrue(bridge.initModel(file.path) < 0)
        assertTrue(bridge.initModel(File(context.filesDir, "absent.gguf").path) < 0)
        assertEquals("", bridge.infer("hello"))
    }
}
