/*
 * Tracks clicked element ids so that shouldClick returns false for any id recorded since the last
 * reset.
 */
package com.alvitec.autoflow_app.ai

class ExplorationMemory {
    private val clickedHistory = mutableSetOf<String>()

    fun shouldClick(elementId: String): Boolean {
        return !clickedHistory.contains(elementId)
    }

    fun recordClick(elementId: String) {
        clickedHistory.add(elementId)
    }

    fun reset() {
        clickedHistory.clear()
    }
}
