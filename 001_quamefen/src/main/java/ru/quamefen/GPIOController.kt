/*
 * Reads and drives one GPIO line on chip 0 through the gpioget and gpioset tools, printing
 * failures only in debug mode.
 */
package ru.quamefen

class GPIOController(private val pin: Int) {

    fun setValue(value: Int) {
        try {
            val commands = listOf("gpioset", "--chip=0", "$pin=$value")
            val process = ProcessBuilder(commands)
                .redirectErrorStream(true)
                .start()
            // The process gets 30 ms to apply the value before it is destroyed.
            Thread.sleep(30)
            process.destroy()
        } catch (e: Exception) {
            println(if (DebugMode.isDebug) "Ошибка установки GPIO $pin = $value: ${e.message}" else "")
        }
    }

    fun getValue(): Int {
        return try {
            val commands = listOf("gpioget", "--chip=0", "$pin")
            val process = ProcessBuilder(commands)
                .redirectErrorStream(true)
                .start()
            val result = process.inputStream.bufferedReader().readText().trim()
            process.waitFor()
            // Non-numeric output, such as an error merged from stderr, reads as 0, the same as a
            // failed start.
            result.toIntOrNull() ?: 0
        } catch (e: Exception) {
            println(if (DebugMode.isDebug) "Ошибка чтения GPIO $pin: ${e.message}" else "")
            0
        }
    }
}
