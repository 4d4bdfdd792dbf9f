/*
 * Sends a prompt and a screen image to a remote vision server and returns the server's text reply.
 * runInference compresses the bitmap to JPEG and Base64-encodes it into a JSON body. It then POSTs
 * that body to the endpoint built from serverUrl and reads the "text" field of the reply.
 * initialize and unload do no work.
 */
package com.alvitec.autoflow_app.ai

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class MobileVLMBridge(val context: Context) {
    
    // Base URL of the vision server; requests are sent to "<serverUrl>/api/vlm"
    var serverUrl = "http://203.0.113.11/playtest/public"

    fun initialize(): Boolean {
        return true
    }

    fun unload() {
        // No-op
    }

    fun runInference(
        prompt: String,
        bitmap: Bitmap
    ): String {
        try {
            val outputStream = ByteArrayOutputStream()
            // A JPEG at quality 80 keeps the upload small, and NO_WRAP leaves out line breaks so
            // the Base64 text sits on one line inside the JSON string.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            val base64Image = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)

            val jsonBody = JSONObject().apply {
                put("prompt", prompt)
                put("image", base64Image)
            }

            val cleanUrl = serverUrl.trim().let {
                if (it.endsWith("/")) it.substring(0, it.length - 1) else it
            }
            val endpoint = URL("$cleanUrl/api/vlm")
            val connection = endpoint.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                connectTimeout = 12000
                readTimeout = 12000
                setRequestProperty("Content-Type", "application/json")
            }

            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(jsonBody.toString())
                writer.flush()
            }

            // A non-200 status, a reply with no "text" field or any exception (such as a timeout
            // or bad JSON) all give back an empty string.
            if (connection.responseCode == 200) {
                val responseText = InputStreamReader(connection.inputStream).use { reader ->
                    reader.readText()
                }
                val resJson = JSONObject(responseText)
                return resJson.optString("text", "")
            } else {
                return ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }
}
