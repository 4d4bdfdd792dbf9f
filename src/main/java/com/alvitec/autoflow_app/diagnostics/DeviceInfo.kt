/*
 * Immutable record of a device's model, Android release, SDK level and resolution.
 */
package com.alvitec.autoflow_app.diagnostics

data class DeviceInfo(
    val model: String,
    val androidVersion: String,
    val sdkVersion: Int,
    val resolution: String
)
