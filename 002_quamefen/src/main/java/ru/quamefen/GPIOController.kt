/*
 * Drives and reads one GPIO pin on chip 0 by starting the gpioset and gpioget command-line tools.
 * setValue leaves gpioset running for 50 ms and then destroys it, blocking the caller for that
 * time. Failures are only logged.
 */
package ru.quamefen

class GPIOController(private val pin: Int) {

    var value: Int
        /**
         * The JvmName annotations keep these accessors from clashing with the explicit
         * getValue/setValue methods on the JVM.
         */
        @JvmName("readValue") get() = getValue()
        @JvmName("writeValue") set(value) = setValue(value)

    fun setValue(value: Int) {
        try {
            val command = listOf("gpioset", "--chip=0", "$pin=$value")
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()

            // Ждем маленько
            Thread.sleep(50)

            // Убиваем процесс
            process.destroy()
        } catch (e: Exception) {
            println(if (DebugMode.isDebug) "Ошибка установки GPIO $pin = $value: ${e.message}" else "")
        }
    }

    fun getValue(): Int {
        return try {
            val command = listOf("gpioget", "--chip=0", pin.toString())
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()

            // Output that is not an integer, and any exception, both give 0, so a failed read
            // looks the same as a low pin.
            val value = process.inputStream.bufferedReader().readText().trim().toIntOrNull() ?: 0
            process.waitFor()
            value
        } catch (e: Exception) {
            println(if (DebugMode.isDebug) "Ошибка чтения GPIO $pin: ${e.message}" else "")
            0
        }
    }

        fun close() {
        //TODO: ЗАКРОЙ МЕНЯ
    }
}
