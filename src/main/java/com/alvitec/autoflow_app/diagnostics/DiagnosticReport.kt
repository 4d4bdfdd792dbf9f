/*
 * Bundles one numbered step's action, target and outcome with its UI hierarchy, Base64 screenshot,
 * device details and timestamp.
 */
package com.alvitec.autoflow_app.diagnostics

data class DiagnosticReport(
    val stepNumber: Int,
    val action: String,
    val target: String,
    val success: Boolean,
    val error: String?,
    val uiHierarchy: String,
    val screenshotBase64: String,
    val deviceInfo: DeviceInfo,
    val timestamp: Long
)
