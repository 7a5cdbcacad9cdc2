/*
 * Runs a USB-stick checking appliance: three LEDs show a shared state, a scan coroutine finds
 * mounted media and runs clamdscan on each, and if every device is clean it starts smbd and waits
 * for a long button press. The currentState field links the parts: the init, scan and Samba code
 * write it, and the indication coroutine reads it on every loop pass to pick a blink pattern.
 * initialize must run first, because it assigns the LED controllers that the indication loop and
 * shutdown use. startScan, sambaShutdown and shutdown are then called from outside. All coroutines
 * share one IO scope with a SupervisorJob, so a failing child does not cancel its siblings.
 */
package ru.quamefen

import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Главный класс приложения
 */
class USBVirusScanner {

    /**
     * Starts as INIT, so the indication loop flashes all LEDs together until initialize sets IDLE.
     * It is written by initialize, the scan coroutine, sambaStartSharing and sambaShutdown, and
     * read by the indication coroutine.
     */
    private var currentState: SystemState = SystemState.INIT
    /**
     * Assigned only in initialize. shutdown checks only greenLed before touching all three.
     */
    private lateinit var greenLed: GPIOController
    private lateinit var yellowLed: GPIOController
    private lateinit var redLed: GPIOController
    /**
     * startScan uses isActive to allow one scan at a time. sambaShutdown and shutdown cancel it.
     */
    private var scanJob: Job? = null
    private var indicationJob: Job? = null
    /**
     * Loop condition of the indication coroutine. Only shutdown clears it.
     */
    private var isRunning = true

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun initialize() {
        println(if (DebugMode.isDebug) "Инициализация..." else "")

        try {
            // Runs before any controller is built, so a missing gpiodetect aborts initialization
            // with state ERROR and the exception rethrown.
            checkLibgpiod()

            // Инициализируем GPIO - напрямую в BCM
            greenLed = GPIOController(PinConfig.GREEN_LED)   // BCM17
            yellowLed = GPIOController(PinConfig.YELLOW_LED)  // BCM27
            redLed = GPIOController(PinConfig.RED_LED)     // BCM22

            // Гасим все светодиоды при запуске
            greenLed.setValue(0)
            yellowLed.setValue(0)
            redLed.setValue(0)
            // Launched while the state is still INIT, so during the update call and the one-second
            // sleep below all three LEDs flash at 200 ms on, 200 ms off.
            startStateIndication()
            antivirusDatabaseUpdater()
            // Holds the INIT pattern for at least one second before IDLE is set.
            Thread.sleep(1000)
            println(if (DebugMode.isDebug) "Инициализация завершена." else "")
            currentState = SystemState.IDLE

        } catch (e: Exception) {
            currentState = SystemState.ERROR
            println(if (DebugMode.isDebug) "Ошибка инициализации: ${e.message}" else "")
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Проверка наличия libgpiod
     */
    private fun checkLibgpiod() {
        try {
            val process = ProcessBuilder("gpiodetect").start()
            val exitCode = process.waitFor()

            // A non-zero exit is thrown here but caught just below, where it is replaced.
            if (exitCode != 0) {
                throw Exception(if (DebugMode.isDebug) "gpiodetect не найден" else "")
            }

            val output = process.inputStream.bufferedReader().readText()

            println(if (DebugMode.isDebug) "libgpiod найден" else "")

            if (output.isNotBlank()) {
                println(if (DebugMode.isDebug) "Доступные чипы: ${output.trim()}" else "")
            }

        } catch (e: Exception) {
            // Catches every failure: the non-zero exit above, and an IOException from start when
            // the executable is absent. All of them are rethrown with one message and no cause
            // attached.
            throw Exception(if (DebugMode.isDebug) "libgpiod Не установлен" else "")
        }
    }

    /**
     * Запуск индикации состояния
     */
    private fun startStateIndication() {
        // Each branch takes its own time, so one pass lasts 400 ms for INIT, 1000 for IDLE, 150
        // for SCANNING, 100 for CLEAN or INFECTED, 500 for ERROR and 400 for SAMBA. A state change
        // shows only on the next pass, up to that long after it is written.
        indicationJob = scope.launch {
            while (isRunning) {
                when (currentState) {
                    SystemState.INIT -> {
                        // Все светодиоды мигают одновременно
                        greenLed.setValue(1)
                        yellowLed.setValue(1)
                        redLed.setValue(1)
                        delay(200.milliseconds)
                        greenLed.setValue(0)
                        yellowLed.setValue(0)
                        redLed.setValue(0)
                        delay(200.milliseconds)
                    }

                    SystemState.IDLE -> {
                        // Режим ожидания: зелёный мигает каждую секунду
                        blinkLed(greenLed, 1000)
                        yellowLed.setValue(0)
                        redLed.setValue(0)
                    }

                    SystemState.SCANNING -> {
                        // Сканирование: жёлтый быстро мигает
                        greenLed.setValue(0)
                        blinkLed(yellowLed, 150)
                        redLed.setValue(0)
                    }

                    SystemState.CLEAN -> {
                        // Чисто: зелёный включён постоянно
                        greenLed.setValue(1)
                        yellowLed.setValue(0)
                        redLed.setValue(0)
                        delay(100.milliseconds)
                    }

                    SystemState.INFECTED -> {
                        // Зараза: красный включён постоянно
                        greenLed.setValue(0)
                        yellowLed.setValue(0)
                        redLed.setValue(1)
                        delay(100.milliseconds)
                    }

                    SystemState.ERROR -> {
                        // Ошибка: красный мигает
                        greenLed.setValue(0)
                        yellowLed.setValue(0)
                        blinkLed(redLed, 500)
                    }

                    SystemState.SAMBA -> {
                        // Поднял samba: быстро мигают зелёный и жёлтый поочерёдно
                        blinkLed(greenLed, 200)
                        blinkLed(yellowLed, 200)
                        redLed.setValue(0)
                    }
                }
            }
        }
    }

    /**
     * Мигание светодиода с указанным интервалом
     */
    private suspend fun blinkLed(led: GPIOController, intervalMs: Long) {
        // Each half is intervalMs / 2 in integer division: 150 gives 75 + 75, and 151 also gives
        // 75 + 75. delay suspends, so cancelling the indication job can stop it mid-blink with the
        // LED still lit, which shutdown then clears.
        led.setValue(1)
        delay((intervalMs / 2).milliseconds)
        led.setValue(0)
        delay((intervalMs / 2).milliseconds)
    }

    /**
     * Запуск процесса сканирования
     */
    fun startScan() {
        // A finished or cancelled job is not active, so a new scan is then allowed. A scan stays
        // active through the Samba button wait, so calls are refused until a long press or
        // sambaShutdown ends it.
        if (scanJob?.isActive == true) {
            println(if (DebugMode.isDebug) "Сканирование уже выполняется" else "")
            return
        }

        scanJob = scope.launch {
            // Set inside the coroutine, so the state changes only once the job actually starts
            // running.
            currentState = SystemState.SCANNING
            println(if (DebugMode.isDebug) "=== Начало сканирования ===" else "")

            try {
                // Ищем USB-устройства
                val usbDevices = findUSBDevices()

                if (usbDevices.isEmpty()) {
                    println(if (DebugMode.isDebug) "Устройства не найдены" else "")
                    // With no devices, red blinks for 5 s before IDLE. return@launch also skips
                    // the closing print at the end.
                    currentState = SystemState.ERROR

                    delay(5000.milliseconds)
                    currentState = SystemState.IDLE
                    return@launch
                }

                println(if (DebugMode.isDebug) "Найдены USB-устройства:" else "")
                // Mount points are printed whether or not debug mode is on.
                for (device in usbDevices) println("  - ${device.mountPoint}")
                println()

                var hasThreats = false
                var hasScanErrors = false
                val scanResults = mutableListOf<ScanResult>()

                for (device in usbDevices) {
                    println(if (DebugMode.isDebug) "Сканирование: ${device.mountPoint}" else "")

                    // Devices are scanned one after another, and each call blocks the IO thread
                    // until clamdscan exits.
                    val result = scanWithClamAV(device.mountPoint)
                    scanResults.add(result)

                    if (result.isInfected) {
                        hasThreats = true
                        println(if (DebugMode.isDebug) "ВНИМАНИЕ! Найдены угрозы!" else "")

                        for (file in result.infectedFiles.take(10)) {
                            println("  - ${file.take(100)}")
                        }

                        if (result.infectedFiles.size > 10) {
                            println(if (DebugMode.isDebug) "  ... и ещё ${result.infectedFiles.size - 10} файлов" else "")
                        }

                        // Unmounts the fixed /media/usb paths and device.mountPoint. The
                        // remaining devices are still scanned.
                        unmount(device.mountPoint)
                    } else if (!result.error.isNullOrEmpty() || (result.exitCode != 0 && result.exitCode != 1)) {
                        // Reached when the error text is non-empty or the exit code is neither 0
                        // nor 1. Outside debug mode every error text is empty, so only the code
                        // decides. Failures inside scanWithClamAV return -1 and therefore still
                        // land here.
                        hasScanErrors = true
                        println(if (DebugMode.isDebug) "Ошибка сканирования: ${result.error}" else "")
                    } else {
                        println(if (DebugMode.isDebug) "Сканирование завершено: угроз не найдено" else "")
                    }

                    println()
                }
                // INFECTED outranks ERROR, which outranks CLEAN. For example, one infected device
                // plus one failed device gives INFECTED.
                currentState = if (hasThreats) SystemState.INFECTED else if (hasScanErrors) SystemState.ERROR else SystemState.CLEAN
                println(if (DebugMode.isDebug) if (hasThreats) "Debug: Найдены вирусы" else "Debug: Флешка чиста" else "")
                // The result pattern is shown for 10 s before Samba starts or the state goes back
                // to IDLE.
                delay(10000.milliseconds)
                if (!hasThreats && !hasScanErrors) {
                    currentState = SystemState.SAMBA
                    // On failure this sets ERROR, waits 10 s and returns normally. The code below
                    // then still waits for the button, with the state left at ERROR until the
                    // press.
                    sambaStartSharing()

                    // 1. Создаём ButtonListener
                    val buttonListener = ButtonListener()

                    // 2. Флаг ожидания
                    var isEventHappened = false

                    // 3. Подписываемся на событие длительного удержания
                    buttonListener.addLongPressListener {
                        // Set from the listener's callback. The loop below polls it every 500 ms,
                        // so IDLE follows a press by up to half a second.
                        isEventHappened = true
                    }

                    // 4. Запускаем слушатель
                    buttonListener.startListening()

                    // 5. Ждем события
                    while (!isEventHappened) {
                        // Cancelling scanJob, as sambaShutdown does, interrupts this delay with a
                        // CancellationException.
                        delay(500.milliseconds)
                    }
                }
            // Reached after a clean scan and a long press, or after the 10 s result display when
            // threats or errors were found.
            currentState = SystemState.IDLE

            } catch (e: CancellationException) {
                // On the JVM, kotlinx.coroutines uses this JDK class for cancellation, so a cancel
                // from sambaShutdown or shutdown lands here. It is not rethrown, so the closing
                // print still runs.
                currentState = SystemState.IDLE
                println(if (DebugMode.isDebug) "Программа получила CancellationException. Возврат к состоянию IDLE." else "")
            } catch (e: Exception) {
                // Any other exception shows the red blink for 10 s, then the state returns to
                // IDLE.
                println(if (DebugMode.isDebug) "Критическая ошибка: ${e.message}" else "")
                e.printStackTrace()
                currentState = SystemState.ERROR
                delay(10000.milliseconds)
                currentState = SystemState.IDLE
            }

            println(if (DebugMode.isDebug) "=== Сканирование завершено ===\n" else "")
        }
    }

    /**
     * Поиск всех подключённых USB-устройств хранения
     */
    private fun findUSBDevices(): List<USBDevice> {
        // Collects candidates from two sources, the folders under /media and /media/pi and then
        // the mount table, skipping any mount point already listed.
        val devices = mutableListOf<USBDevice>()

        try {
            // Сначала проверяем стандартные точки монтирования
            listOf("/media", "/media/pi").forEach { mediaDir ->
                File(mediaDir).let { dir ->
                    if (dir.exists() && dir.isDirectory) {
                        // listFiles returns null for an unreadable directory, which is then
                        // skipped.
                        dir.listFiles()?.forEach { subDir ->
                            if (subDir.isDirectory && subDir.canRead()) {
                                // Hidden names and the names root and boot are excluded.
                                val isSystemDir = subDir.name.startsWith(".") ||
                                        subDir.name == "root" ||
                                        subDir.name == "boot"
                                if (!isSystemDir && devices.none { it.mountPoint == subDir.absolutePath }) {
                                    // Empty folders are left out, such as a mount directory with
                                    // nothing mounted on it.
                                    if (subDir.listFiles()?.isNotEmpty() == true) {
                                        devices.add(USBDevice("usb", subDir.absolutePath))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Проверяем /proc/mounts на автоматически смонтированные устройства
            val mountsFile = File("/proc/mounts")
            if (mountsFile.exists()) {
                // Lines are split on spaces, and the second field is the mount point. Any path
                // beginning with /media that exists on disk is accepted.
                mountsFile.readLines().forEach { line ->
                    val parts = line.split(" ")
                    if (parts.size >= 2) {
                        val mountPoint = parts[1]
                        if (mountPoint.startsWith("/media") && File(mountPoint).exists()) {
                            if (devices.none { it.mountPoint == mountPoint }) {
                                devices.add(USBDevice("auto", mountPoint))
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Errors are swallowed, and devices found before the error are still returned.
            println(if (DebugMode.isDebug) "Ошибка при поиске USB-устройств: ${e.message}" else "")
        }

        // Keeps the first entry per mount point, so a "usb" entry wins over an "auto" one, and
        // leaves out a folder that holds another device, such as /media/pi above /media/pi/STICK.
        return devices.distinctBy { it.mountPoint }.filter { dir -> devices.none { it.mountPoint.startsWith(dir.mountPoint + "/") } }
    }

    /**
     * Сканирование с помощью ClamAV
     */
    private fun scanWithClamAV(path: String): ScanResult {
        val infectedFiles = mutableListOf<String>()
        val virusNames = mutableMapOf<String, String>()

        try {
            // Проверяем доступность clamdscan
            val checkProcess = ProcessBuilder("which", "clamdscan").start()
            val checkExitCode = checkProcess.waitFor()

            // -1 is outside 0 and 1, so startScan counts this as a scan error in both modes.
            if (checkExitCode != 0) {
                return ScanResult(false, emptyList(), emptyMap(), -1, if (DebugMode.isDebug) "ClamAV не установлен." else "")
            }

            // Проверяем, существует ли путь
            val pathFile = File(path)
            if (!pathFile.exists() || !pathFile.isDirectory) {
                return ScanResult(false, emptyList(), emptyMap(), -1, if (DebugMode.isDebug) "Путь не существует или не является директорией: $path" else "")
            }

            // Выполняем сканирование
            println(if (DebugMode.isDebug) "   Запуск clamdcan..." else "")

            // --infected limits output to infected files, --multiscan lets the daemon scan in
            // parallel, and --stdout sends results to standard output.
            val processBuilder = ProcessBuilder(
                "clamdscan",
                "--multiscan",
                "--stdout",
                "--infected",
                path
            )
            // With stderr merged, error lines appear in the output too, but only lines containing
            // " FOUND" are parsed.
            processBuilder.redirectErrorStream(true)

            val process = processBuilder.start()
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()

            // Парсим вывод
            output.lines().forEach { line ->
                if (line.contains(" FOUND")) {
                    // For "/media/usb/a.exe: X.Y FOUND" the name is "/media/usb/a.exe" and the
                    // virus info is "X.Y". colonIndex > 0 requires a non-empty name, and a
                    // repeated name is listed twice while the map keeps its last value.
                    val colonIndex = line.indexOf(": ")
                    if (colonIndex > 0) {
                        val fileName = line.substring(0, colonIndex)
                        val virusInfo = line.substring(colonIndex + 2).substringBefore(" FOUND")

                        infectedFiles.add(fileName)
                        virusNames[fileName] = virusInfo
                    }
                }
            }

            // isInfected comes from the parsed lines, not the exit code. An exit of 1 with no
            // FOUND line therefore gives not infected and empty error text, which startScan treats
            // as clean.
            return ScanResult(
                isInfected = infectedFiles.isNotEmpty(),
                infectedFiles = infectedFiles,
                virusNames = virusNames,
                exitCode = exitCode,
                error = if (exitCode != 0 && exitCode != 1)
                    if (DebugMode.isDebug) "ClamAV вернул код ошибки: $exitCode" else ""
                else
                    ""
            )

        } catch (e: Exception) {
            println(if (DebugMode.isDebug) "Ошибка при выполнении clamdscan: ${e.message}" else "")
            // In debug mode e.message may be null. startScan's isNullOrEmpty accepts null, and the
            // -1 code still marks the result as an error.
            return ScanResult(false, emptyList(), emptyMap(), -1, if (DebugMode.isDebug) e.message else "")
        }
    }

    // Запуск сервиса Samba
    suspend fun sambaStartSharing() {
        try {
            // Set again here, so callers other than startScan also get the SAMBA pattern.
            currentState = SystemState.SAMBA
            val sambaStartServiceCmd = listOf(
                "systemctl",
                "start",
                "smbd"
            )
            val processBuilder = ProcessBuilder(sambaStartServiceCmd)
                .redirectErrorStream(true)
            // systemctl's exit is awaited, so a failed start of smbd reaches the catch as well as a
            // failure to start the process.
            val process = withContext(Dispatchers.IO) {
                processBuilder.start()
            }
            // exitValue is valid at this point because waitFor has already returned.
            if (process.waitFor() != 0) throw Exception(if (DebugMode.isDebug) "smbd не запущен, код ${process.exitValue()}" else "")
        } catch (e: Exception) {
            e.printStackTrace()
            // Shows ERROR for 10 s and then returns without rethrowing, so the caller continues.
            currentState = SystemState.ERROR
            delay(10000.milliseconds)
        }
    }
    fun sambaShutdown() {
        // Called with no arguments, so only the fixed /media/usb paths are unmounted.
        unmount()
        try {
            val sambaStopServiceCmd = listOf(
                "systemctl",
                "stop",
                "smbd"
            )
            val processBuilder = ProcessBuilder(sambaStopServiceCmd)
                .redirectErrorStream(true)
            // The stop command is started but not awaited.
            processBuilder.start()
            // This interrupts the scan coroutine's button wait. Its CancellationException handler
            // also sets IDLE.
            scanJob?.cancel()
            currentState = SystemState.IDLE
        } catch (e: Exception) {
        }
    }
    fun unmount(vararg mountPoints: String){
        // Paths /media/usb and /media/usb1 to /media/usb9, then mountPoints. A non-zero exit, such as
        // for a path not mounted, is silently passed over.
        for (path in (0..9).map { i -> if (i == 0) "/media/usb" else "/media/usb$i" } + mountPoints) {  // ← /media/usb, /media/usb1...
            try {
                val processBuilder = ProcessBuilder("umount", "-f", path).redirectErrorStream(true)
                val process = processBuilder.start()
                // Ждём завершения и логируем
                val exitCode = process.waitFor()
                // Success is logged only in debug mode.
                if (exitCode == 0) {
                    println(if (DebugMode.isDebug) "Успешно размонтировано: $path" else "")
                }
            } catch (e: Exception) {
                println(if (DebugMode.isDebug) "Ошибка при размонтировании $path: ${e.message}" else "")
            }
        }
    }
    /**
     * Завершение работы приложения
     */
    fun shutdown() {
        println(if (DebugMode.isDebug) "\nЗавершение работы..." else "")
        // Ends the indication loop at its next check. The cancels below also interrupt any delay
        // in progress.
        isRunning = false
        indicationJob?.cancel()
        scanJob?.cancel()
        // Cancels every coroutine in the scope. After this, later launches on it do not run.
        scope.cancel()

        try {
            // All three LEDs are assigned in sequence, so if a later constructor failed, touching
            // that LED throws UninitializedPropertyAccessException, which the catch ignores.
            if (::greenLed.isInitialized) {
                greenLed.setValue(0)
                yellowLed.setValue(0)
                redLed.setValue(0)
            }
        } catch (e: Exception) {
            // Игнорируем
        }

        println(if (DebugMode.isDebug) "✅ Система остановлена" else "")
    }
}
