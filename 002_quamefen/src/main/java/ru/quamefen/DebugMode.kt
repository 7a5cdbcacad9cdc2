/*
 * Global switch that turns on the verbose GPIO and button logging.
 */
package ru.quamefen

// Режим отладки
object DebugMode {
    var isDebug = false
    fun enableDebugging() {
        isDebug = true
    }
}
