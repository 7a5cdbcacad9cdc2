/*
 * Watches a GPIO button by running gpiomon as a child process and reading its output lines on an
 * IO coroutine. Each rising or falling edge updates currentButtonState and calls the optional
 * onStateChange callback. The time between the two edges decides whether click listeners,
 * long-press listeners or neither are called. When the process exits while isListening is still
 * set, the coroutine starts a new one. stopListening clears that flag before it kills the process,
 * so no restart follows.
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

/**
 * All mutable state is passed in through constructor defaults, so a caller may supply its own
 * AtomicBoolean instances and read the same pressed and listening flags.
 */
class ButtonListener(
    private var process: Process? = null,
    private val currentButtonState: AtomicBoolean = AtomicBoolean(false),
    private val isListening: AtomicBoolean = AtomicBoolean(false),
    private var listenerJob: Job? = null
) {
    /**
     * Listeners are called on the IO coroutine's thread, in the order they were added.
     */
    private val clickListeners = mutableListOf<(ButtonClickEvent) -> Unit>()
    private val longPressListeners = mutableListOf<(ButtonLongPressEvent) -> Unit>()


    // Таймеры для разных типов нажатий
    var shortPressThresholdMs = 100L  // Короткое нажатие

    /**
     * On release, the long threshold is checked first, then the short one. With the defaults, 1000
     * ms or more counts as a long press, 450 ms as a click, and 80 ms is ignored.
     */
    var longPressThresholdMs = 1000L  // Длинное нажатие (1 секунда)

    /**
     * Epoch millis of the last rising edge, read by the next falling edge. It starts at 0, so a
     * falling edge before any rising edge measures the current time as its duration and is
     * classified as long.
     */
    private var pressStartTime = 0L

    fun addClickListener(listener: (ButtonClickEvent) -> Unit) {
        clickListeners.add(listener)
    }

    fun removeClickListener(listener: (ButtonClickEvent) -> Unit) {
        clickListeners.remove(listener)
    }

    fun addLongPressListener(listener: (ButtonLongPressEvent) -> Unit) {
        longPressListeners.add(listener)
    }

    fun removeLongPressListener(listener: (ButtonLongPressEvent) -> Unit) {
        longPressListeners.remove(listener)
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
     * When already listening, no second gpiomon is started and the new onStateChange is ignored.
     * The returned state is read at once and may not yet reflect any output line.
     */
    fun startListening(onStateChange: ((Boolean) -> Unit)? = null): Boolean {
        if (isListening.get()) {
            return currentButtonState.get()
        }

        startListeningInternal(onStateChange)
        return currentButtonState.get()
    }

    private fun startListeningInternal(onStateChange: ((Boolean) -> Unit)?) {
        try {
            val cmd = listOf("gpiomon", "--chip=0", "${PinConfig.BUTTON}")
            // Stderr is merged into stdout, so error text from gpiomon also passes through the
            // edge matcher below.
            process = ProcessBuilder(cmd)
                .redirectErrorStream(true)
                .start()

            isListening.set(true)
            // The local copy keeps the coroutine bound to this process even after stopListening
            // sets the field to null.
            val gpiomonProcess = process!!

            listenerJob = CoroutineScope(Dispatchers.IO).launch {
                val reader = BufferedReader(InputStreamReader(gpiomonProcess.inputStream))

                try {
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        line?.let {
                            println(if (DebugMode.isDebug) it else "")

                            // Edges are recognised by substring. Lines with neither word are
                            // ignored.
                            when {
                                it.contains("rising") -> {
                                    // Нажатие начато
                                    currentButtonState.set(true)
                                    onStateChange?.invoke(true)
                                    pressStartTime = System.currentTimeMillis()
                                    println(if (DebugMode.isDebug) "Кнопка нажата, время: $pressStartTime" else "")
                                }

                                it.contains("falling") -> {
                                    // Нажатие отпущено
                                    val pressEndTime = System.currentTimeMillis()
                                    val pressDuration = pressEndTime - pressStartTime
                                    currentButtonState.set(false)
                                    onStateChange?.invoke(false)
                                    println(if (DebugMode.isDebug) "Кнопка отпущена, длительность: ${pressDuration}ms" else "")

                                    // Определяем тип нажатия по длительности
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
                    }
                } catch (e: Exception) {
                    println("Ошибка чтения процесса: ${e.message}")
                }

                val exitCode = gpiomonProcess.waitFor()
                println("Процесс завершён ($exitCode)")

                // getAndSet both tests and clears the flag. A restart happens only when
                // stopListening was not called, and the new call sets the flag again and replaces
                // listenerJob.
                if (isListening.getAndSet(false)) {
                    println("Перезапуск прослушивания...")
                    delay(100)
                    startListeningInternal(onStateChange)
                }
            }

        } catch (e: Exception) {
            // Resetting the flag lets a later startListening retry after a failed launch, for
            // example when gpiomon cannot be run.
            e.printStackTrace()
            isListening.set(false)
        }
    }

    fun stopListening() {
        // The flag is cleared first so the exit path of the reading coroutine does not restart
        // gpiomon.
        isListening.set(false)
        listenerJob?.cancel()
        process?.destroy()
        process = null
    }

    @Throws(InterruptedException::class)
    fun restartListening(onStateChange: ((Boolean) -> Unit)? = null) {
        stopListening()
        // Blocks the calling thread between stopping and starting, so this must not be called from
        // a thread that cannot block.
        Thread.sleep(200)
        startListening(onStateChange)
    }
}
