/*
 * Drives a USB stick checker on a board with three GPIO LEDs. initialize verifies libgpiod, opens
 * and clears the pins, then starts a coroutine that keeps rendering currentState as LED patterns.
 * startScan launches one scan job that finds mounted media, runs clamdscan on each, writes a log,
 * and moves currentState from SCANNING to INFECTED, ERROR or CLEAN; after a clean run it starts
 * smbd and waits for a long button press. The scan job talks to the indicator loop only through
 * currentState, so initialize must run before startScan, and shutdown cancels both jobs and then
 * the scope.
 */
package ru.quamefen

import java.io.File
import java.time.LocalDateTime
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

class USBVirusScanner {
    /**
     * Read by the indication loop once per pass and written by initialize, the scan job and the
     * samba methods. A change shows only after the current pattern's delays end, for example up to
     * 1000 ms in IDLE.
     */
    private var currentState = SystemState.INIT
    /**
     * Holds the latest scan coroutine. startScan refuses to start another while this one is
     * active, and sambaShutdown and shutdown cancel it.
     */
    private var scanJob: Job? = null
    private var indicationJob: Job? = null
    /**
     * Loop condition of the indication coroutine; only shutdown clears it.
     */
    private var isRunning = true

    /**
     * Assigned in initialize. Reading them earlier throws, which is why shutdown checks
     * ::greenLed.isInitialized.
     */
    private lateinit var greenLed: GPIOController
    private lateinit var yellowLed: GPIOController
    private lateinit var redLed: GPIOController

    /**
     * SupervisorJob keeps a failed scan job from cancelling the indicator loop, which shares this
     * scope. Dispatchers.IO fits children that block on processes and file reads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The pins are opened and zeroed before startStateIndication, because the loop writes them at
     * once. currentState stays INIT for the one-second sleep, so the all-LED flash shows before
     * the state switches to IDLE.
     */
    fun initialize() {
        // Outside debug mode, every status print here and below emits an empty line instead of
        // text.
        println(if (DebugMode.isDebug) "Инициализация..." else "")

        try {
            checkLibgpiod()

            // Инициализация GPIO
            greenLed = GPIOController(PinConfig.GREEN_LED)
            yellowLed = GPIOController(PinConfig.YELLOW_LED)
            redLed = GPIOController(PinConfig.RED_LED)

            greenLed.value = 0
            yellowLed.value = 0
            redLed.value = 0

            startStateIndication()
            antivirusDatabaseUpdater()

            Thread.sleep(1000)
            println(if (DebugMode.isDebug) "Инициализация завершена." else "")
            currentState = SystemState.IDLE

        } catch (e: Exception) {
            // Any failure sets ERROR and rethrows. If the indication loop was already started, it
            // then blinks red; if checkLibgpiod failed, no loop exists.
            currentState = SystemState.ERROR
            println(if (DebugMode.isDebug) "❌ Ошибка инициализации: ${e.message}" else "")
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Runs gpiodetect and waits for it; a nonzero exit counts as failure. The catch replaces every
     * exception, including the one thrown inside the try, with one "not installed" exception.
     */
    private fun checkLibgpiod() {
        try {
            val process = ProcessBuilder("gpiodetect").start()
            val exitCode = process.waitFor()

            if (exitCode != 0) {
                throw Exception(if (DebugMode.isDebug) "gpiodetect не найден" else "")
            }

            // Standard output is read only after the process has exited.
            val output = process.inputStream.bufferedReader().readText()
            println(if (DebugMode.isDebug) "✅ libgpiod найден" else "")
            if (output.isNotBlank()) {
                println(if (DebugMode.isDebug) "Доступные чипы: ${output.trim()}" else "")
            }
        } catch (e: Exception) {
            throw Exception(if (DebugMode.isDebug) "libgpiod Не установлен!" else "")
        }
    }

    /**
     * The result starts as defaultButtonState and can only change from false to true, through the
     * listener callback. The method returns whatever the variable holds once startListening
     * returns.
     */
    fun buttonPress(defaultButtonState: Boolean): Boolean {

        var finalButtonState = defaultButtonState
        println(if (DebugMode.isDebug) "Начало finalButtonState: $finalButtonState" else "")

        val buttonListener = ButtonListener()
        buttonListener.startListening { isPressed ->
            if (isPressed) {
                finalButtonState = true
            }
        }

        println(if (DebugMode.isDebug) "finalButtonState: $finalButtonState" else "")
        return finalButtonState
    }

    private fun startStateIndication() {
        // Each pass renders one cycle of the current state's pattern and then re-reads
        // currentState. For example, SCANNING blinks yellow with 75 ms on and 75 ms off. CLEAN and
        // INFECTED hold one LED steady and check the state again every 100 ms.
        indicationJob = scope.launch {
            while (isRunning) {
                when (currentState) {
                    // All three LEDs flash together with a 400 ms period.
                    SystemState.INIT -> {
                        greenLed.value = 1
                        yellowLed.value = 1
                        redLed.value = 1
                        delay(200.milliseconds)
                        greenLed.value = 0
                        yellowLed.value = 0
                        redLed.value = 0
                        delay(200.milliseconds)
                    }

                    SystemState.IDLE -> {
                        blinkLed(greenLed, 1000)
                        yellowLed.value = 0
                        redLed.value = 0
                    }

                    SystemState.SCANNING -> {
                        greenLed.value = 0
                        blinkLed(yellowLed, 150)
                        redLed.value = 0
                    }

                    SystemState.CLEAN -> {
                        greenLed.value = 1
                        yellowLed.value = 0
                        redLed.value = 0
                        delay(100.milliseconds)
                    }

                    SystemState.INFECTED -> {
                        greenLed.value = 0
                        yellowLed.value = 0
                        redLed.value = 1
                        delay(100.milliseconds)
                    }

                    SystemState.ERROR -> {
                        greenLed.value = 0
                        yellowLed.value = 0
                        blinkLed(redLed, 500)
                    }

                    // Green and then yellow blink one after the other, each 100 ms on and 100 ms
                    // off, so one pass takes 400 ms.
                    SystemState.SAMBA -> {
                        blinkLed(greenLed, 200)
                        blinkLed(yellowLed, 200)
                        redLed.value = 0
                    }
                }
            }
        }
    }

    /**
     * Splits the interval evenly between on and off using integer division, so 150 gives 75 ms
     * each and an odd value loses 1 ms. The LED is always left off on return.
     */
    private suspend fun blinkLed(led: GPIOController, intervalMs: Long) {
        led.value = 1
        delay((intervalMs / 2).milliseconds)
        led.value = 0
        delay((intervalMs / 2).milliseconds)
    }

    /**
     * Returns right away, since the work runs in the scope. The guard checks only whether the
     * previous job is still active, so a finished or cancelled job allows a new scan.
     */
    fun startScan() {
        if (scanJob?.isActive == true) {
            println(if (DebugMode.isDebug) "Сканирование уже выполняется" else "")
            return
        }

        scanJob = scope.launch {
            currentState = SystemState.SCANNING
            println(if (DebugMode.isDebug) "=== Начало сканирования ===" else "")

            try {
                val usbDevices = findUSBDevices()
                // With no media, red blinks for 5 s and the state returns to IDLE without writing
                // a log.
                if (usbDevices.isEmpty()) {
                    println(if (DebugMode.isDebug) "Устройства не найдены" else "")
                    currentState = SystemState.ERROR
                    delay(5000.milliseconds)
                    currentState = SystemState.IDLE
                    return@launch
                }

                println(if (DebugMode.isDebug) "📀 Найдены USB-устройства:" else "")
                // The mount points, and the infected file names below, print even outside debug
                // mode.
                usbDevices.forEach { device ->
                    println("  - ${device.mountPoint}")
                }
                println()

                var infected = false
                var scanFailed = false
                val scanResults = mutableListOf<ScanResult>()

                // Devices are scanned one after another in discovery order. Results keep that
                // order, so "Device N" in the log matches.
                for (device in usbDevices) {
                    println(if (DebugMode.isDebug) "🔍 Сканирование: ${device.mountPoint}" else "")

                    val result = scanWithClamAV(device.mountPoint)
                    scanResults.add(result)

                    // The infected check comes first, so a stick with findings counts as infected
                    // even if clamdscan also returned an error code. The stick is unmounted
                    // together with the default /media/usb paths.
                    if (result.isInfected) {
                        infected = true
                        println(if (DebugMode.isDebug) "⚠️ ВНИМАНИЕ! Найдены угрозы!" else "")
                        // Prints at most 10 names, each cut to 100 characters. For 13 findings, 10
                        // names print, then "3 more".
                        for (file in result.infectedFiles.take(10)) {
                            println("  🦠 ${file.take(100)}")
                        }

                        if (result.infectedFiles.size > 10) {
                            println(if (DebugMode.isDebug) "  ... и ещё ${result.infectedFiles.size - 10} файлов" else "")
                        }

                        unmount(device.mountPoint)
                    } else if (result.error != null || result.exitCode !in 0..1) {
                        // Outside debug mode, scanWithClamAV reports an error as an empty string,
                        // not null, so this branch still matches. Exit codes outside 0..1, such as
                        // 2, also count as failure.
                        scanFailed = true
                        println(if (DebugMode.isDebug) "❌ Ошибка сканирования: ${result.error}" else "")
                    } else {
                        println(if (DebugMode.isDebug) "✅ Сканирование завершено: угроз не найдено" else "")
                    }
                    println()
                }

                saveScanLog(scanResults)

                // Priority across all devices is INFECTED, then ERROR, then CLEAN. One infected
                // stick among several makes the whole run INFECTED.
                currentState = if (infected) {
                    SystemState.INFECTED
                } else if (scanFailed) {
                    SystemState.ERROR
                } else {
                    SystemState.CLEAN
                }

                val message = if (infected) {
                    if (DebugMode.isDebug) "🦠 Найдены вирусы! Красный LED горит" else ""
                } else if (scanFailed) {
                    if (DebugMode.isDebug) "❌ Сканирование не завершено, флешка не проверена" else ""
                } else {
                    if (DebugMode.isDebug) "✅ Флешка чиста! Зелёный LED горит" else ""
                }
                println(if (DebugMode.isDebug) message else "")

                // Holds the result pattern for 10 s before moving on.
                delay(10000.milliseconds)

                // Only a fully clean run gets here. It starts smbd, then polls the long-press flag
                // every 500 ms. The job stays in this loop until a long press or until it is
                // cancelled by sambaShutdown or shutdown.
                if (!infected && !scanFailed) {
                    currentState = SystemState.SAMBA
                    sambaStartSharing()

                    var isEventHappened = false

                    val buttonListener = ButtonListener()
                    buttonListener.addLongPressListener { isEventHappened = true }
                    buttonListener.startListening()

                    while (true) {
                        if (isEventHappened) {
                            break
                        }
                        delay(500.milliseconds)
                    }
                }
                currentState = SystemState.IDLE

            } catch (e: CancellationException) {
                currentState = SystemState.IDLE
                println(if (DebugMode.isDebug) "Программа получила CancellationException. Возврат к состоянию IDLE." else "")
            } catch (e: Exception) {
                // Any other failure shows red for 10 s and then returns to IDLE.
                println(if (DebugMode.isDebug) "❌ Критическая ошибка: ${e.message}" else "")
                e.printStackTrace()
                currentState = SystemState.ERROR
                delay(10000.milliseconds)
                currentState = SystemState.IDLE
            }

            println(if (DebugMode.isDebug) "=== Сканирование завершено ===\n" else "")
        }
    }

    /**
     * Candidates come from readable, non-empty subdirectories of /media and /media/pi, skipping
     * hidden, root and boot, plus any /proc/mounts entry under /media. A folder that holds another
     * candidate, such as /media/pi above /media/pi/STICK, is left out.
     */
    private fun findUSBDevices(): List<USBDevice> {
        val devices = mutableListOf<USBDevice>()

        try {
            // Ищем в /media
            val mediaDirs = listOf("/media", "/media/pi")
            for (mediaDirPath in mediaDirs) {
                val mediaDir = File(mediaDirPath)
                if (mediaDir.exists() && mediaDir.isDirectory) {
                    mediaDir.listFiles()?.forEach { dir ->
                        if (dir.isDirectory && dir.canRead()) {
                            val isSystemDir = dir.name.startsWith(".") ||
                                    dir.name == "root" ||
                                    dir.name == "boot"
                            // /media/pi is listed both as a child of /media and as its own root,
                            // so paths already collected are skipped.
                            if (!isSystemDir && devices.none { it.mountPoint == dir.absolutePath }) {
                                // Empty folders are not candidates, which also leaves out a
                                // mounted stick that holds no files.
                                if (dir.listFiles()?.isNotEmpty() == true) {
                                    devices.add(USBDevice("usb", dir.absolutePath))
                                }
                            }
                        }
                    }
                }
            }

            // Также проверяем /proc/mounts
            val mountsFile = File("/proc/mounts")
            if (mountsFile.exists()) {
                // Lines are split on spaces, and the second field is the mount point. Entries
                // added here have the type "auto".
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
            // An exception ends the search, but devices found so far are still returned.
            println(if (DebugMode.isDebug) "Ошибка при поиске USB-устройств: ${e.message}" else "")
        }

        // The trailing "/" limits the parent test to real subfolders. For example, /media/usb is
        // kept next to /media/usb1, because "/media/usb1" does not start with "/media/usb/".
        return devices.distinctBy { it.mountPoint }.filter { dir -> devices.none { it.mountPoint.startsWith(dir.mountPoint + "/") } }
    }

    /**
     * An exitCode of -1 marks a result where clamdscan never ran or could not be started.
     * Otherwise, the code is clamdscan's own exit status.
     */
    private fun scanWithClamAV(path: String): ScanResult {
        val infectedFiles = mutableListOf<String>()
        val virusNames = mutableMapOf<String, String>()

        try {
            // Проверяем установлен ли clamdscan
            val checkProcess = ProcessBuilder("which", "clamdscan").start()
            val checkExitCode = checkProcess.waitFor()

            if (checkExitCode != 0) {
                return ScanResult(
                    isInfected = false,
                    infectedFiles = emptyList(),
                    virusNames = emptyMap(),
                    exitCode = -1,
                    error = if (DebugMode.isDebug) "ClamAV не установлен. Установите: sudo apt install clamdscan" else ""
                )
            }

            // Проверяем доступность пути
            val pathFile = File(path)
            if (!pathFile.exists() || !pathFile.isDirectory) {
                return ScanResult(
                    isInfected = false,
                    infectedFiles = emptyList(),
                    virusNames = emptyMap(),
                    exitCode = -1,
                    error = if (DebugMode.isDebug) "Путь не существует или не является директорией: $path" else ""
                )
            }

            println(if (DebugMode.isDebug) "   Запуск clamscan (это может занять некоторое время)..." else "")

            // Запускаем clamdscan
            val processBuilder = ProcessBuilder(
                "clamdscan",
                "--multiscan",
                "--stdout",
                "--infected",
                path
            )

            // Merging stderr into stdout lets one full read drain both streams before waitFor.
            // Only lines containing " FOUND" are parsed as findings.
            processBuilder.redirectErrorStream(true)
            val process = processBuilder.start()

            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()

            // Парсим вывод clamdscan
            output.lines().forEach { line ->
                if (line.contains(" FOUND")) {
                    // Splits at the first ": ". For example, "/media/usb/a.exe: Some.Virus FOUND"
                    // gives the file "/media/usb/a.exe" and the name "Some.Virus". A repeated file
                    // overwrites its name in the map but appears twice in the list.
                    val colonIndex = line.indexOf(": ")
                    if (colonIndex > 0) {
                        val fileName = line.substring(0, colonIndex)
                        val virusInfo = line.substring(colonIndex + 2).substringBefore(" FOUND")
                        infectedFiles.add(fileName)
                        virusNames[fileName] = virusInfo
                    }
                }
            }

            return ScanResult(
                isInfected = infectedFiles.isNotEmpty(),
                infectedFiles = infectedFiles,
                virusNames = virusNames,
                exitCode = exitCode,
                error = if (exitCode == 0 || exitCode == 1) {
                    null
                } else {
                    if (DebugMode.isDebug) "ClamAV вернул код ошибки: $exitCode" else ""
                }
            )

        } catch (e: Exception) {
            println(if (DebugMode.isDebug) "Ошибка при выполнении clamscan: ${e.message}" else "")
            return ScanResult(
                isInfected = false,
                infectedFiles = emptyList(),
                virusNames = emptyMap(),
                exitCode = -1,
                error = if (DebugMode.isDebug) e.message else ""
            )
        }
    }

    /**
     * Writes one file per run, named by epoch milliseconds, with a numbered block per result.
     * INFECTED is checked first, then any non-null error, including an empty one. Up to 20
     * findings per device are listed with virus names, e.g. 25 files give 20 lines plus "5 more".
     * Failures are printed, not thrown, so the scan result stands either way.
     */
    private fun saveScanLog(results: List<ScanResult>) {
        try {
            // The folder is built from the user.name property under /home, not from the home
            // directory property.
            val logDir = File("/home/${System.getProperty("user.name")}/usb-scanner-logs")
            if (!logDir.exists()) logDir.mkdirs()

            val logFile = File(logDir, "scan_${System.currentTimeMillis()}.log")
            logFile.bufferedWriter().use {
                it.write("=== USB Virus Scanner Log ===\n")
                it.write("Time: ${LocalDateTime.now()}\n\n")

                results.forEachIndexed { index, result ->
                    it.write("Device ${index + 1}:\n")
                    if (result.isInfected) {
                        it.write("Status: INFECTED\n")
                        it.write("Found ${result.infectedFiles.size} infected files:\n")
                        result.infectedFiles.take(20).forEach { file ->
                            it.write("  $file: ${result.virusNames[file]}\n")
                        }
                        if (result.infectedFiles.size > 20) {
                            it.write("  ... and ${result.infectedFiles.size - 20} more files\n")
                        }
                    } else if (result.error != null) {
                        it.write("Status: ERROR\n")
                        it.write("Error: ${result.error}\n")
                    } else {
                        it.write("Status: CLEAN\n")
                    }
                    it.write("\n")
                }
            }

            println(if (DebugMode.isDebug) "📝 Лог сохранён: ${logFile.absolutePath}" else "")
        } catch (e: Exception) {
            println(if (DebugMode.isDebug) "Ошибка сохранения лога: ${e.message}" else "")
        }
    }

    suspend fun sambaStartSharing() {
        try {
            // Sets SAMBA itself, even though startScan already does. A failure sets ERROR and
            // pauses 10 s, but it is not rethrown, so the caller goes on to its button wait.
            currentState = SystemState.SAMBA
            val sambaStartServiceCmd = listOf("systemctl", "start", "smbd")
            val processBuilder = ProcessBuilder(sambaStartServiceCmd).redirectErrorStream(true)
            // systemctl's exit is awaited, so a failed start of smbd reaches the ERROR branch as
            // well as a failure to start the process.
            val process = withContext(Dispatchers.IO) {
                processBuilder.start()
            }
            if (process.waitFor() != 0) throw Exception(if (DebugMode.isDebug) "smbd не запущен, код ${process.exitValue()}" else "")
        } catch (e: Exception) {
            e.printStackTrace()
            currentState = SystemState.ERROR
            delay(10000.milliseconds)
        }
    }

    fun sambaShutdown() {
        // The default /media/usb paths are unmounted first. Then stop is sent to smbd without
        // waiting for its exit, and the scan job is cancelled. If the job is in its long-press
        // wait, that cancellation ends it through its CancellationException branch.
        unmount()
        try {
            val sambaStopServiceCmd = listOf("systemctl", "stop", "smbd")
            val processBuilder = ProcessBuilder(sambaStopServiceCmd).redirectErrorStream(true)
            processBuilder.start()

            scanJob?.cancel()
            currentState = SystemState.IDLE

        } catch (e: Exception) {
            // If systemctl cannot be started, the method returns before cancelling the scan job,
            // so a waiting job keeps running.
            return
        }

    }

    fun unmount(vararg mountPoints: String) {
        // Tries /media/usb and /media/usb1 through /media/usb9, then mountPoints, with a forced
        // unmount. A nonzero exit, such as for a path that is not mounted, is ignored.
        for (path in (0 until 10).map { i -> if (i == 0) "/media/usb" else "/media/usb$i" } + mountPoints) {
            try {
                val processBuilder = ProcessBuilder("umount", "-f", path).redirectErrorStream(true)
                val process = processBuilder.start()
                // Each path waits for its own umount process, so the ten defaults plus any extra
                // paths unmount in series on the calling thread.
                val exitCode = process.waitFor()
                if (exitCode == 0) {
                    println(if (DebugMode.isDebug) "Успешно размонтировано: $path" else "")
                }
            } catch (e: Exception) {
                println(if (DebugMode.isDebug) "Ошибка при размонтировании $path: ${e.message}" else "")
            }
        }
    }

    fun shutdown() {
        println(if (DebugMode.isDebug) "\nЗавершение работы..." else "")
        isRunning = false

        // Cancels the indicator, the scan job and then the whole scope, so nothing started in the
        // scope keeps running.
        indicationJob?.cancel()

        scanJob?.cancel()

        scope.cancel()

        try {
            // The check covers a shutdown that happens before initialize. The empty catch also
            // absorbs an access to yellowLed or redLed if initialize failed after assigning
            // greenLed.
            if (::greenLed.isInitialized) {
                greenLed.value = 0
                yellowLed.value = 0
                redLed.value = 0
            }
        } catch (e: Exception) {
            // Игнорируем
        }

        println(if (DebugMode.isDebug) "✅ Система остановлена" else "")
    }
}
