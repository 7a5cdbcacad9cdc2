/*
 * Runs the program's main class as a child JVM and drives it end to end. Each test builds sticks
 * as folders under /media, with a tmpfs for /media/usb, then starts a Program and presses the
 * button on pin 24 through the gpioset script. It then waits on the captured output, the smbd
 * state file and the recorded pin writes. Program owns the child process, a STUB_STATE folder
 * shared with the scripts in stubs/bin, and a reader thread that collects output lines. start
 * waits for the ready message before any press, and cleanUp stops the process tree, unmounts and
 * deletes the sticks after each test.
 */
package ru.quamefen

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.time.LocalDate
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * The standard EICAR antivirus test string, written as virus.com so that the scan finds a threat;
 * the scan log test expects Eicar-Test-Signature for it.
 */
private const val EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*"

/**
 * One test a job of the scanner, run by each part against its own classes: the part's main runs
 * in a child JVM with stubs/bin first on PATH, sticks are folders or a tmpfs under /media, and the
 * button is pressed through the GPIO stand-in.
 */
class JobsTest {
    /**
     * True when the working folder's name starts with 002; the ready message, the pin list and the
     * scan log test depend on it.
     */
    private val part002 = File("").absoluteFile.name.startsWith("002")
    /**
     * Resolved against the working folder, so tests must run from a folder that has ../stubs/bin
     * beside it.
     */
    private val stubs = File("../stubs/bin").canonicalPath
    private val sticks = mutableListOf<File>()
    /**
     * Set in Program's init so that cleanUp stops the latest started process; an earlier one is no
     * longer referenced.
     */
    private var program: Program? = null

    /**
     * stubs comes first, so its scripts shadow system commands of the same name for the child.
     */
    private val path = "$stubs:${System.getenv("PATH")}"

    /**
     * Building a Program starts the process at once; prefix puts a command such as faketime before
     * java, which makes java that command's child.
     */
    inner class Program(path: String = this.path, prefix: List<String> = emptyList()) {
        /**
         * A fresh folder per Program, passed as STUB_STATE to the child and to gpioset, so pin and
         * smbd state of one run cannot leak into the next.
         */
        val state: File = Files.createTempDirectory("stub-state").toFile()
        /**
         * Filled by the reader thread and read by the test thread; output and count lock it,
         * because iterating a synchronized list needs the caller to hold its lock.
         */
        private val lines = Collections.synchronizedList(mutableListOf<String>())
        /**
         * stderr is merged into the same lines, and the test JVM's class path is reused, so the
         * child runs the classes under test.
         */
        val process: Process = ProcessBuilder(prefix + listOf("${System.getProperty("java.home")}/bin/java",
            "-cp", System.getProperty("java.class.path"), "ru.quamefen.MainKt", "--debug"))
            .redirectErrorStream(true)
            .apply { environment()["PATH"] = path; environment()["STUB_STATE"] = state.path }
            .start()

        init {
            program = this
            // A daemon thread, so a child that never closes its output cannot keep the test JVM
            // alive; it ends when the stream closes.
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }
        }

        val output get() = synchronized(lines) { lines.joinToString("\n") }
        fun count(text: String) = synchronized(lines) { lines.count { text in it } }
        /**
         * Matches a substring of all output so far, so a message seen once stays matched; later
         * repeats need count.
         */
        fun await(text: String, seconds: Long = 20) = awaitTrue(seconds, text) { text in output }

        /**
         * Polls every 50 ms and on timeout fails with the full output; with seconds = 20 the
         * deadline is 20000 ms away, about 400 polls.
         */
        fun awaitTrue(seconds: Long = 20, what: String = "", condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (!condition()) {
                if (System.currentTimeMillis() > deadline) fail<Unit>("no $what after $seconds s:\n$output")
                Thread.sleep(50)
            }
        }

        /**
         * Holds pin 24 high for ms; the tests use 40 ms as too short, 300 ms to start a scan and
         * 1300 ms as a long press.
         */
        fun press(ms: Long) {
            gpioset("24=1")
            Thread.sleep(ms)
            gpioset("24=0")
        }

        /**
         * Runs with this Program's STUB_STATE so the write lands in the same state folder as the
         * child's commands; waitFor blocks until the script exits.
         */
        private fun gpioset(value: String) = ProcessBuilder("$stubs/gpioset", "--chip=0", value)
            .apply { environment()["STUB_STATE"] = state.path }.start().waitFor()

        /**
         * The last value of the pin, or "0" while the file does not exist.
         */
        fun line(pin: Int) = File(state, "line$pin").takeIf { it.exists() }?.readText()?.trim() ?: "0"
        fun smbd() = File(state, "smbd.state").takeIf { it.exists() }?.readText()?.trim()
        fun history() = File(state, "gpio.history").takeIf { it.exists() }?.readLines() ?: emptyList()

        /** The LED writes of [during] ms, [after] ms from now, so that a pass begun in the state before (IDLE: 1 s) is left out. */
        fun leds(after: Long = 1200, during: Long = 1500): List<String> {
            // With the defaults the window covers writes from 1.2 s to 2.7 s after the call;
            // taking the size first counts only lines appended later.
            Thread.sleep(after)
            val from = history().size
            Thread.sleep(during)
            return history().drop(from)
        }

        fun assertIdle() {
            val leds = leds()
            // IDLE means green 17 blinks, both on and off within the window, while yellow 27 and
            // red 22 are never switched on.
            assertTrue("17=1" in leds && "17=0" in leds && "27=1" !in leds && "22=1" !in leds, "IDLE: $leds")
        }
    }

    private fun start(path: String = this.path) = Program(path).apply {
        await(if (part002) "готов к работе" else "ГОТОВА К РАБОТЕ")
        // A further 300 ms after the ready message before a test presses.
        Thread.sleep(300)
    }

    private fun stick(name: String, vararg files: Pair<String, String>) = File("/media/$name").also { dir ->
        dir.mkdirs()
        sticks += dir
        // Only the name usb gets a tmpfs mount, which mounted and cleanUp check; other names,
        // nested ones like pi/CLEAN too, stay plain folders.
        if (name == "usb") assertEquals(0, ProcessBuilder("mount", "-t", "tmpfs", "tmpfs", dir.path).start().waitFor())
        files.forEach { (file, text) -> File(dir, file).writeText(text) }
    }

    /** A stick that root reads but clamd, running as the clamav user, cannot. */
    private fun lockedStick() = stick("locked", "a.txt" to "text").also {
        Files.setPosixFilePermissions(it.toPath(), PosixFilePermissions.fromString("rwx------"))
    }

    /** A PATH with clamdscan but without clamscan. */
    private fun pathWithoutClamscan() = Files.createTempDirectory("bin").also { bin ->
        File("/usr/bin").listFiles()!!.filter { it.name != "clamscan" }.forEach { Files.createSymbolicLink(bin.resolve(it.name), it.toPath()) }
    }.let { "$stubs:$it" }

    /**
     * The second field of a /proc/mounts line is the mount point.
     */
    private fun mounted() = File("/proc/mounts").readLines().any { it.split(" ")[1] == "/media/usb" }

    @AfterEach
    fun cleanUp() {
        // descendants first: faketime runs the program as its child
        program?.process?.run { descendants().forEach { it.destroy() }; destroy(); waitFor(10, TimeUnit.SECONDS) }
        // Forced and only when still mounted, since a scan may have unmounted it already.
        if (mounted()) ProcessBuilder("umount", "-f", "/media/usb").start().waitFor()
        sticks.forEach { it.deleteRecursively() }
    }

    @Test
    fun `start until ready`() {
        val p = start()
        for (text in listOf("Планировщик", "libgpiod найден", "Обновление базы данных антивируса", "Process output:")) {
            assertTrue(text in p.output, text)
        }
        if (part002) for (pin in listOf("Зелёный - 17", "Жёлтый - 27", "Красный - 22", "Кнопка - 24")) assertTrue(pin in p.output, pin)
        // INIT: the three pins are written high one right after another, in this order, somewhere
        // in the history.
        assertTrue(listOf("17=1", "27=1", "22=1") in p.history().windowed(3), "INIT: ${p.history()}")
        // Finds the button listener among all descendants by its command line; exactly one is
        // expected.
        val gpiomon = p.process.descendants().filter { "gpiomon --chip=0 24" in it.info().commandLine().orElse("") }.toList()
        assertEquals(1, gpiomon.size)
        p.assertIdle()
        // a gpiomon that ends is started again, and the button works on
        gpiomon.forEach { it.destroy() }
        p.await("Перезапуск прослушивания")
        Thread.sleep(300)
        p.press(40)
        p.await("Слишком короткое нажатие")
    }

    @Test
    fun `start without libgpiod`() {
        // Precondition: with stubs left off PATH, no gpiodetect must be reachable, so the start
        // has to fail with exit code 1.
        assertFalse(File("/usr/bin/gpiodetect").exists() || File("/bin/gpiodetect").exists())
        val p = Program(path = "/usr/bin:/bin")
        assertTrue(p.process.waitFor(30, TimeUnit.SECONDS))
        assertEquals(1, p.process.exitValue())
        p.await("Критическая ошибка")
    }

    @Test
    fun `daily database update at 3 00`() {
        // The clock starts six seconds before 3:00, so the update at start counts once and the
        // scheduled one must add a second within 15 s.
        val p = Program(prefix = listOf("faketime", "${LocalDate.now()} 02:59:54"))
        p.await(if (part002) "готов к работе" else "ГОТОВА К РАБОТЕ")
        assertEquals(1, p.count("Обновление базы данных антивируса"))
        if (part002) assertTrue("Первый запуск через 0 минут" in p.output)
        p.awaitTrue(15, "second update") { p.count("Обновление базы данных антивируса") == 2 }
        p.await("Database update completed", 5)
    }

    @Test
    fun `scan an infected stick`() {
        stick("usb", "virus.com" to EICAR)
        val p = start()
        p.press(300)
        p.await("Найдены вирусы")
        for (text in listOf("Найдены USB-устройства", "Найдены угрозы", "  - /media/usb\n", "/media/usb/virus.com")) assertTrue(text in p.output, text)
        val leds = p.leds()
        // Red switched on and never off in the window means steady red for an infected stick.
        assertTrue("22=1" in leds && "22=0" !in leds, "INFECTED: $leds")
        assertFalse(mounted())
        p.await("=== Сканирование завершено ===", 15)
        p.assertIdle()
    }

    @Test
    fun `scan a clean stick and share it`() {
        // a stick under the user's folder, as automounted, is scanned once
        stick("pi")
        stick("pi/CLEAN", "readme.txt" to "text")
        val p = start(pathWithoutClamscan())
        p.press(300)
        p.await("угроз не найдено")
        // The nested stick is reached through /media, and only one scan of /media is expected.
        assertEquals(1, p.count("Сканирование: /media"), p.output)
        val leds = p.leds()
        assertTrue("17=1" in leds && "17=0" !in leds, "CLEAN: $leds")
        assertNull(p.smbd())
        p.awaitTrue(15, "smbd") { p.smbd() == "active" }
        val samba = p.leds()
        // Sharing blinks green and yellow; red never comes on.
        assertTrue(samba.containsAll(listOf("17=1", "17=0", "27=1", "27=0")) && "22=1" !in samba, "SAMBA: $samba")
    }

    @Test
    fun `end sharing with a long press`() {
        stick("usb", "readme.txt" to "text")
        val p = start()
        p.press(300)
        p.awaitTrue(20, "smbd") { p.smbd() == "active" }
        p.press(1300)
        p.await("=== Сканирование завершено ===")
        assertEquals("inactive", p.smbd())
        assertFalse(mounted())
        assertFalse("Критическая ошибка" in p.output, p.output)
        p.assertIdle()
    }

    @Test
    fun `long press outside sharing`() {
        stick("usb", "readme.txt" to "text")
        val p = start()
        p.press(1300)
        p.awaitTrue(10, "smbd stop") { p.smbd() == "inactive" }
        assertFalse(mounted())
        assertFalse("Начало сканирования" in p.output)
        p.assertIdle()
    }

    @Test
    fun `no stick`() {
        // Precondition: no non-empty folder under /media and nothing mounted there, so no device
        // can be found.
        assertFalse(File("/media").listFiles()!!.any { it.isDirectory && it.list()!!.isNotEmpty() })
        assertFalse(File("/proc/mounts").readText().contains(" /media"))
        val p = start()
        p.press(300)
        p.await("Устройства не найдены")
        // A window from 0.3 s to 1.8 s after the message, taken while the error blink lasts; the
        // later 3.5 s sleep lets it end before the IDLE check.
        val leds = p.leds(after = 300)
        assertTrue("22=1" in leds && "22=0" in leds, "ERROR: $leds")
        Thread.sleep(3500)
        p.assertIdle()
    }

    @Test
    fun `scan that fails`() {
        // clamd cannot read the stick, so its scan reports an error.
        lockedStick()
        val p = start()
        p.press(300)
        p.await("Ошибка сканирования")
        val leds = p.leds()
        assertTrue("22=1" in leds && "22=0" in leds && "17=1" !in leds, "ERROR: $leds")
        p.await("=== Сканирование завершено ===", 15)
        assertNull(p.smbd())
        p.assertIdle()
    }

    @Test
    fun `too short a press`() {
        stick("clean", "readme.txt" to "text")
        val p = start()
        p.press(40)
        p.await("Слишком короткое нажатие")
        // Gives the program a second in which a scan could wrongly start.
        Thread.sleep(1000)
        assertFalse("Начало сканирования" in p.output)
    }

    @Test
    fun `press during a scan`() {
        stick("clean", "readme.txt" to "text")
        val p = start()
        p.press(300)
        p.await("Начало сканирования")
        p.press(300)
        p.await("Сканирование уже выполняется")
        assertEquals(1, p.count("Начало сканирования"))
    }

    @Test
    fun `scan log`() {
        assumeTrue(part002)
        stick("usb", "virus.com" to EICAR)
        stick("clean", "readme.txt" to "text")
        lockedStick()
        val since = System.currentTimeMillis()
        val p = start()
        p.press(300)
        p.await("Лог сохранён")
        // The newest log modified since the start, less 1 s of slack for mtime precision; maxBy
        // throws when no file matches.
        val log = File("/home/${System.getProperty("user.name")}/usb-scanner-logs").listFiles()!!
            .filter { it.lastModified() >= since - 1000 }.maxBy { it.lastModified() }.readText()
        // One log covers all three sticks: infected, error and clean.
        for (text in listOf("Time: ", "Status: INFECTED", "/media/usb/virus.com: Eicar-Test-Signature", "Status: ERROR", "Error: ", "Status: CLEAN")) {
            assertTrue(text in log, log)
        }
    }

    @Test
    fun `stop on SIGTERM`() {
        val p = start()
        p.process.toHandle().destroy() // SIGTERM; Process.destroy would also close the output
        assertTrue(p.process.waitFor(10, TimeUnit.SECONDS))
        Thread.sleep(200)
        p.await("Завершение работы...")
        p.await("Система остановлена")
        // Every LED pin ends low after shutdown.
        assertEquals(listOf("0", "0", "0"), listOf(17, 27, 22).map { p.line(it) })
    }

    @Test
    fun `several sticks - infected outweighs failed, failed outweighs clean`() {
        stick("usb", "virus.com" to EICAR)
        lockedStick()
        var p = start()
        p.press(300)
        p.await("Найдены вирусы")
        assertTrue("Ошибка сканирования" in p.output)
        val infected = p.leds()
        assertTrue("22=1" in infected && "22=0" !in infected, "INFECTED: $infected")
        // Called mid-test to reset sticks and the process; @AfterEach runs again for the second
        // program.
        cleanUp()

        stick("clean", "readme.txt" to "text")
        lockedStick()
        p = start()
        p.press(300)
        p.awaitTrue(what = "both results") { "угроз не найдено" in p.output && "Ошибка сканирования" in p.output }
        val failed = p.leds()
        // Failed outweighs clean: red blinks and green is never switched on.
        assertTrue("22=1" in failed && "22=0" in failed && "17=1" !in failed, "ERROR: $failed")
    }
}
