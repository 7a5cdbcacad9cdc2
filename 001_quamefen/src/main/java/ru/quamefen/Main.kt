package ru.quamefen

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Runs freshclam at the next 03:00 local time and then every 24 hours.
 */
fun scheduleUpdaterAt3AM() {
    val scheduler = Executors.newSingleThreadScheduledExecutor()

    val now = Calendar.getInstance()
    val targetTime = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 3)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    // At 01:30 the delay is 1.5 h. At 04:00 it is negative, so the run moves to tomorrow's 03:00,
    // 23 h away.
    var initialDelay = targetTime.timeInMillis - now.timeInMillis

    // Если время уже прошло сегодня, переносим на завтра
    if (initialDelay <= 0) {
        targetTime.add(Calendar.DAY_OF_MONTH, 1)
        initialDelay = targetTime.timeInMillis - now.timeInMillis
    }

    // The rate counts elapsed time rather than clock time, so a clock change shifts the run hour.
    // An exception from the task stops all later runs.
    scheduler.scheduleAtFixedRate(
        { antivirusDatabaseUpdater() },
        initialDelay,
        TimeUnit.DAYS.toMillis(1), // каждые 24 часа
        TimeUnit.MILLISECONDS
    )
    println(if (DebugMode.isDebug)"Планировщик обновления антивирусных баз запущен." else "")
}

fun antivirusDatabaseUpdater() {
    println(if (DebugMode.isDebug) "Обновление базы данных антивируса" else "")

    val processBuilder = ProcessBuilder("freshclam", "-vvv")
    processBuilder.redirectErrorStream(true)

    val process = processBuilder.start()

    // Чтение вывода процесса
    val reader = BufferedReader(InputStreamReader(process.inputStream))

    // freshclam output is always read, so a full pipe cannot block it, and printed only in debug mode.
    if (DebugMode.isDebug) reader.useLines { lines -> lines.forEach { line ->
        // Здесь выводится вывод процесса, который обрабатывается по мере получения данных
        println("Process output: $line")
    }}
    else reader.useLines { lines -> lines.forEach { } }

    // Ожидаем завершения процесса
    process.waitFor()
}

fun main(args: Array<String>) {
    // Проверяем аргументы командной строки
    if (args.contains("--debug")) {
        // Enabled before the scheduler starts so its startup message follows the flag.
        DebugMode.enableDebugging()
    }

    scheduleUpdaterAt3AM()

    val scanner = USBVirusScanner()

    // Регистрируем обработчик завершения программы
    Runtime.getRuntime().addShutdownHook(Thread {
        scanner.shutdown()
    })

    try {
        scanner.initialize()
        val buttonListener = ButtonListener()
        buttonListener.addClickListener { _ ->
            // Короткое нажатие - запускаем сканирование
            scanner.startScan()
        }

        buttonListener.addLongPressListener { _ ->
            // Длинное нажатие - управление Samba
            scanner.sambaShutdown()
        }

        // Запуск прослушивания кнопки
        buttonListener.startListening()

        println(if (DebugMode.isDebug) "!!! ПРОГРАММА ПОЛНОСТЬЮ ГОТОВА К РАБОТЕ !!!" else "")
        // Бесконечный цикл для поддержания работы программы
        while (true) {
            Thread.sleep(1000)
        }
    } catch (e: Exception) {
        println(if (DebugMode.isDebug) "Критическая ошибка: ${e.message}" else "")
        if (DebugMode.isDebug) {
            e.printStackTrace()
        }
        if (DebugMode.isDebug) {
            println("Общий Exception")
        }
        scanner.shutdown()
        exitProcess(1)
    }
}
