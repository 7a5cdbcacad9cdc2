/*
 * Runs gpiomon on chip 0 for the button pin as a child process and reads its output on an IO
 * coroutine, turning "rising" and "falling" lines into a pressed state and timed press events. A
 * rising line sets the state to true and records the start time. A falling line computes how long
 * the button was held, sets the state to false, and calls either the long-press or the click
 * listeners by threshold. Listeners run on the IO thread, so they should be added before
 * startListening is called. When gpiomon's output ends, the code waits for the process to exit and
 * restarts it after 100 ms.
 */
package ru.quamefen

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

class ButtonListener(
    private var process: Process? = null,
    private var currentButtonState: AtomicBoolean = AtomicBoolean(false),
    private var isListening: AtomicBoolean = AtomicBoolean(false),
    private var listenerJob: Job? = null
) {
    private val clickListeners = mutableListOf<(ButtonClickEvent) -> Unit>()
    private val longPressListeners = mutableListOf<(ButtonLongPressEvent) -> Unit>()
    /**
     * A release is sorted by the two thresholds, long first. With the defaults, 1500 ms is a long
     * press, 400 ms is a click, and 50 ms is ignored.
     */
    var shortPressThresholdMs = 100L
    var longPressThresholdMs = 1000L
    /**
     * Written on a rising line and read on the next falling line, both on the reader coroutine.
     */
    private var pressStartTime = 0L

    fun addClickListener(listener: (ButtonClickEvent) -> Unit) {
        clickListeners.add(listener)
    }

    fun addLongPressListener(listener: (ButtonLongPressEvent) -> Unit) {
        longPressListeners.add(listener)
    }

    private fun notifyClick() {
        println("=== [CLICK] Короткое нажатие ===")
        val event = ButtonClickEvent()
        clickListeners.forEach { it(event) }
    }

    private fun notifyLongPress() {
        println("=== [LONG] Длинное нажатие ===")
        val event = ButtonLongPressEvent()
        longPressListeners.forEach { it(event) }
    }

    /**
     * A call made while already listening starts no second process and drops its onStateChange.
     * Either way it returns the last known state, which is false right after a fresh start.
     */
    fun startListening(onStateChange: ((Boolean) -> Unit)? = null): Boolean {
        if (isListening.get()) {
            return currentButtonState.get()
        }
        startListeningInternal(onStateChange)
        return currentButtonState.get()
    }

    private fun startListeningInternal(onStateChange: ((Boolean) -> Unit)? = null) {
        try {
            val cmd = listOf("gpiomon", "--chip=0", "${PinConfig.BUTTON}")
            // Merging stderr into stdout lets one reader drain both streams. Error text is then
            // matched for "rising" and "falling" too.
            process = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .start()
            // Set once the process has started, so repeated startListening calls return early.
            isListening.set(true)

            // Используем CoroutineScope для чтения
            listenerJob = CoroutineScope(Dispatchers.IO).launch {
                val reader = BufferedReader(InputStreamReader(process!!.inputStream))
                try {
                    while (true) {
                        // readLine returns null when gpiomon closes its output, which ends the
                        // loop.
                        val line = reader.readLine() ?: break
                        println(if (DebugMode.isDebug) line else "")
                        when {
                            "rising" in line -> {
                                currentButtonState.set(true)
                                onStateChange?.invoke(true)
                                pressStartTime = System.currentTimeMillis()
                                println(if (DebugMode.isDebug) "Кнопка нажата, время: $pressStartTime" else "")
                            }
                            "falling" in line -> {
                                // For example, a rising line at 10000 and a falling line at 10400
                                // give 400 ms, which is a click.
                                val pressDuration = System.currentTimeMillis() - pressStartTime
                                currentButtonState.set(false)
                                onStateChange?.invoke(false)
                                println(if (DebugMode.isDebug) "Кнопка отпущена, длительность: ${pressDuration}ms" else "")
                                when {
                                    pressDuration >= longPressThresholdMs -> {
                                        println(if (DebugMode.isDebug) "Длинное нажатие (${pressDuration}ms)" else "")
                                        notifyLongPress()
                                    }
                                    pressDuration >= shortPressThresholdMs -> {
                                        println(if (DebugMode.isDebug) "Короткое нажатие (${pressDuration}ms)" else "")
                                        notifyClick()
                                    }
                                    else -> {
                                        println(if (DebugMode.isDebug) "Слишком короткое нажатие (${pressDuration}ms) - игнорируем" else "")
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    println("Ошибка чтения процесса: ${e.message}")
                }
                // Runs after the stream ends, so waitFor only collects the exit code of a process
                // that is finishing.
                val exitCode = process!!.waitFor()
                println("Процесс завершён ($exitCode)")
                // Если прослушивание должно быть активным, перезапускаем после паузы
                if (isListening.getAndSet(false)) {
                    // getAndSet(false) clears the flag before restarting. The restart starts a new
                    // process, sets the flag again, and reuses the same onStateChange.
                    println("Перезапуск прослушивания...")
                    delay(100.milliseconds)
                    startListeningInternal(onStateChange)
                }
            }
        } catch (e: Exception) {
            // If gpiomon cannot be started, the error is printed rather than thrown, and the flag
            // is cleared so a later startListening call can try again.
            e.printStackTrace()
            isListening.set(false)
        }
    }
}
