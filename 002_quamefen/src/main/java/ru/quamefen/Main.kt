/*
 * Runs the device's main flow: it schedules a daily ClamAV database refresh through freshclam at
 * 3:00 and prints the pin numbers in debug mode. It then initializes the scanner and binds a
 * button click to startScan and a long press to sambaShutdown. The scheduler works on its own
 * thread while the main thread only sleeps. Scanner shutdown is reached from a shutdown hook and
 * from the error path, which then exits with status 1.
 */
package ru.quamefen

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

// Автоматическое обновление БД в 3:00
fun scheduleUpdaterAt3AM() {
    val scheduler = Executors.newSingleThreadScheduledExecutor()
    val now = Calendar.getInstance()
    val targetTime = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 3)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    // Если уже после 3:00 сегодня - переносим на завтра
    var initialDelay = targetTime.timeInMillis - now.timeInMillis
    // If 3:00 today is now or already past, the target moves to tomorrow, so at 14:30 the delay
    // becomes 12.5 hours rather than minus 11.5.
    if (initialDelay <= 0) {
        targetTime.add(Calendar.DAY_OF_MONTH, 1)
        initialDelay = targetTime.timeInMillis - now.timeInMillis
    }

    // The period is a fixed 24 hours in milliseconds, and an exception thrown by the task cancels
    // all later runs.
    scheduler.scheduleAtFixedRate(
        { antivirusDatabaseUpdater() },
        initialDelay,
        TimeUnit.DAYS.toMillis(1),
        TimeUnit.MILLISECONDS
    )
    // Integer division truncates, so a delay of 90,000 ms prints 1 minute.
    println("Планировщик запущен. Первый запуск через ${initialDelay / 1000 / 60} минут")
}

fun antivirusDatabaseUpdater() {
    println(if (DebugMode.isDebug) "Обновление базы данных антивируса" else "")
    // Команда для обновления баз ClamAV
    val processBuilder = ProcessBuilder("freshclam", "-vvv")
    // Merging stderr into stdout lets the one reader drain both streams.
    processBuilder.redirectErrorStream(true)
    // обновляем БД
    val process = processBuilder.start()
    // читаем вывод команды
    val reader = process.inputStream.bufferedReader()
    if (DebugMode.isDebug) {
        reader.useLines { lines ->
            lines.forEach { line ->
                println("Process output: $line")
            }
        }
    } else {
        // Вывод вычитывается, чтобы процесс не завис на заполненном канале
        reader.useLines { lines -> lines.forEach { } }
    }

    // This is called after the output has been fully read, and the exit code is ignored.
    process.waitFor()
}

fun main(args: Array<String>) {
    if (args.contains("--debug")) {
        DebugMode.enableDebugging()
    }
    // Запускаем планировщик обновлений базы в 3 ночи
    scheduleUpdaterAt3AM()

    println(if (DebugMode.isDebug) "Зелёный - ${PinConfig.GREEN_LED}" else "")

    println(if (DebugMode.isDebug) "Жёлтый - ${PinConfig.YELLOW_LED}" else "")

    println(if (DebugMode.isDebug) "Красный - ${PinConfig.RED_LED}" else "")

    println(if (DebugMode.isDebug) "Кнопка - ${PinConfig.BUTTON}" else "")


    // Создаём сканер
    val scanner = USBVirusScanner()

    // Добавляем обработчик завершения программы (Ctrl+C)
    Runtime.getRuntime().addShutdownHook(Thread {
        // exitProcess in the catch block also triggers this hook, so shutdown runs twice on that
        // path.
        scanner.shutdown()
    })

    try {
        // Инициализируем сканер
        scanner.initialize()

        // Настраиваем обработчики кнопки
        val buttonListener = ButtonListener()

        // Одиночное нажатие - сканирование
        buttonListener.addClickListener {
            scanner.startScan()
        }

        // Долгое нажатие - отключение Samba
        buttonListener.addLongPressListener {
            scanner.sambaShutdown()
        }

        // Both callbacks are registered before listening starts.
        buttonListener.startListening()

        println(
            if (DebugMode.isDebug) """
        ════════════════════════════════════════
          USB Virus Scanner готов к работе
        ════════════════════════════════════════
        📌 Вставьте флешку и нажмите кнопку
        📌 Зелёный LED мигает - режим ожидания
        📌 Жёлтый LED мигает - идёт проверка
        📌 Зелёный LED горит - флешка чиста
        📌 Красный LED горит - найдены вирусы
        📌 Для выхода нажмите Ctrl+C
        """.trimIndent() else ""
        )


        // Даём программе работать бесконечно
        while (true) {
            Thread.sleep(1000)
        }

    } catch (e: Exception) {
        println(if (DebugMode.isDebug) "❌ Критическая ошибка: ${e.message}" else "")

        e.printStackTrace()

        // Очищаем ресурсы
        scanner.shutdown()

        exitProcess(1)
    }
}
