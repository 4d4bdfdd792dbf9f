/*
 * Immutable record of one command's success flag, output, exit code and timestamp.
 */
package com.alvitec.autoflow_app.diagnostics

data class AdbResult(
    val success: Boolean,
    val output: String,
    val exitCode: Int,
    val command: String,
    val timestamp: Long
)
