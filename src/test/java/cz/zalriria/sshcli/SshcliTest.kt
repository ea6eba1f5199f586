/*
 * Robolectric tests that launch MainActivity against a real SSH server named by the -D properties
 * host, port, user, key and session. `zamer` builds the Intent from these properties; `cekej` runs
 * the main looper until a condition holds, so posted UI work and background threads can progress.
 * `pis` and `klavesa` type through the view's input connection and key dispatch, and `text` reads
 * the emulator's transcript. The assertions expect a shell prompt ending in "$", the user
 * "sshuser" and `screen` on the server. Each launched scenario is closed after the test.
 */
package cz.zalriria.sshcli

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Settings of -D properties; [extra] overrides them. */
fun zamer(vararg extra: Pair<String, String>) = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
    // Only properties that are set are used; extras come after them, so putExtra replaces a
    // property with the same key.
    for ((k, v) in listOf("host", "port", "user", "key", "session").mapNotNull { k -> System.getProperty(k)?.let { k to it } } + extra) {
        // The port is stored as an Int to match getIntExtra; a non-numeric value throws here.
        if (k == "port") putExtra(k, v.toInt()) else putExtra(k, v)
    }
}

/**
 * Throws when there is no connection or no view yet.
 */
val MainActivity.terminal get() = okno!!.view!!

val MainActivity.text get() = okno?.view?.mEmulator?.screen?.transcriptText.orEmpty()

/** Runs the main looper until [podminka] holds, for [ms] at most; tells whether it held. */
fun cekej(ms: Long, podminka: () -> Boolean): Boolean {
    val konec = System.currentTimeMillis() + ms
    while (!podminka()) {
        // The deadline is checked before each idle, so the condition gets at least one check even
        // when `ms` is 0.
        if (System.currentTimeMillis() > konec) return false
        // Runs the tasks posted to the main thread, including those from runOnUiThread; the sleep
        // then lets worker threads run.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    return true
}

/**
 * Goes through View dispatch to onKeyDown and then the client's onKey hook.
 */
fun MainActivity.klavesa(kod: Int) = terminal.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, kod))

/** Types [radek] as the keyboard does: committed text, then Enter. */
fun MainActivity.pis(radek: String) {
    // A whole line is committed at once, so it is sent as plain text and never turned into a
    // control character.
    terminal.onCreateInputConnection(EditorInfo()).commitText(radek, 1)
    klavesa(KeyEvent.KEYCODE_ENTER)
}

@RunWith(RobolectricTestRunner::class)
class SshcliTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val spustene = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * Lazy, so the properties are read only by tests that use `config`; a missing port fails in
     * toInt.
     */
    private val config by lazy {
        SshConnection.pripravKonfiguraci(ApplicationProvider.getApplicationContext(), System.getProperty("host"), System.getProperty("user"), "sshcli.ppk", "")
            .copy(port = System.getProperty("port").toInt())
    }

    @After
    fun zavri() = spustene.forEach { it.close() }

    private fun spust(vararg extra: Pair<String, String>, pripojit: Boolean = true): MainActivity {
        lateinit var a: MainActivity
        spustene += ActivityScenario.launch<MainActivity>(zamer(*extra)).onActivity { a = it }
        // Connected means the transcript, with trailing blanks trimmed, ends in the prompt's "$".
        if (pripojit) cekej { a.text.endsWith("$") }
        return a
    }

    private fun cekej(podminka: () -> Boolean) = assertTrue(cekej(15_000, podminka))

    /**
     * Needs an exact trimmed line, so the echoed command ("echo ahoj $((6*7))") does not match its
     * output ("ahoj 42").
     */
    private fun MainActivity.radek(radek: String) = cekej { text.lines().any { it.trim() == radek } }

    private fun ukazuje(text: String) = cekej { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolling fails for nodes outside a scrollable container; that failure is ignored before the
     * click.
     */
    private fun klik(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * The port is bound and released at once, so a connect to it is expected to be refused.
     */
    private fun volnyPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun prazdnyHostSeOdmitneBezPripojeni() {
        val a = spust("host" to "", pripojit = false)
        ukazuje("Chybi host nebo uzivatel")
        assertNull(a.okno)
    }

    @Test
    fun terminalUkazePromptAVystupPrikazu() {
        val a = spust()
        assertTrue(a.text.contains("sshuser@"))
        a.pis("echo ahoj $((6*7))")
        a.radek("ahoj 42")
    }

    @Test
    fun screenRelace() {
        val relace = "sshcli${System.currentTimeMillis()}"
        // A detached screen session is made first, so the session extra has something to attach
        // to; STY then contains ".name".
        SshManager.spustPrikaz(config, "screen -dmS $relace", 1000)
        spust("session" to relace).run {
            pis("echo STY=\$STY")
            cekej { text.contains(".$relace") }
        }
        SshManager.spustPrikaz(config, "screen -S $relace -X quit", 1000)
        // A missing session name leaves a notice in the terminal; a name with a space still gives
        // a plain shell with no notice.
        assertTrue(spust("session" to "chybi").text.contains("RELACE chybi NEEXISTUJE"))
        spust("session" to "a b").run {
            pis("echo bez $((1+1))")
            radek("bez 2")
            assertFalse(text.contains("RELACE"))
        }
    }

    @Test
    fun klavesyCtrlAVlozeni() {
        val a = spust()
        a.pis("echo $((40+2))")
        a.radek("42")
        // Up recalls the last command from the shell history and Enter runs it again, so "42"
        // appears twice.
        klik("↑")
        a.klavesa(KeyEvent.KEYCODE_ENTER)
        cekej { a.text.lines().count { it == "42" } == 2 }
        a.pis("sleep 30")
        klik("^C")
        a.pis("echo a$((1+1))")
        a.radek("a2")
        a.pis("sleep 30")
        // Ctrl arms, the next click (now labelled CTRL) disarms, the third arms again; KEYCODE_C
        // then sends 0x03 and stops the sleep.
        klik("Ctrl")
        klik("CTRL")
        klik("Ctrl")
        a.klavesa(KeyEvent.KEYCODE_C)
        a.pis("echo b$((1+1))")
        a.radek("b2")
        a.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", "echo vlozeno$((2+3))"))
        klik("Vlozit")
        a.klavesa(KeyEvent.KEYCODE_ENTER)
        a.radek("vlozeno5")
    }

    @Test
    fun velikostPisma() {
        val a = spust()
        klik("A+")
        // The default 24 plus 2; two presses of A- then give 22.
        assertEquals(26f, a.terminal.paint.textSize)
        klik("A-")
        klik("A-")
        assertEquals(22f, a.terminal.paint.textSize)
    }

    @Test
    fun scrollJeOmezenHistoriiAVratiSeNaNulu() {
        val a = spust()
        a.pis("seq 1 60")
        a.radek("60")
        val historie = a.okno!!.historieRadku()
        assertTrue(historie > 20)
        // Six presses go back 72 rows, which is more than the history, so the label shows the
        // position held at minus the history size.
        repeat(6) { klik("▲") }
        ukazuje("-$historie/$historie")
        repeat(6) { klik("▼") }
        assertEquals(0, a.okno!!.poziceScrollu())
    }

    @Test
    fun reconnectPoPaduShelluAZavreni() {
        val a = spust()
        val puvodni = a.okno!!.klient
        // Killing the shell ends the output stream, which starts the reconnect and gives a new
        // client object.
        a.pis("kill -9 \$\$")
        cekej { a.okno!!.klient.let { it != null && it !== puvodni } }
        a.pis("echo znovu$((1+1))")
        a.radek("znovu2")
        klik("Zavrit")
        assertTrue(a.isFinishing)
        cekej(1500) { false }
        // Once closed, the connection has no manager and refuses a new reconnect.
        assertNull(a.okno!!.manager)
        assertFalse(a.okno!!.zacniReconnect())
    }

    @Test
    fun chybaPripojeniSeUkazeAZnovuSelze() {
        val a = spust("port" to "${volnyPort()}", pripojit = false)
        ukazuje("Connection refused")
        klik("Znovu")
        // The retry goes through the reconnect path, whose failure text is then shown on screen.
        cekej { a.okno!!.chyba != null }
        ukazuje(a.okno!!.chyba!!)
    }

    @Test
    fun prostrediUkazeHodnotyServeruAObnovitPocita() {
        spust()
        klik("Prostredi")
        ukazuje("USER=sshuser")
        // The first fetch counts 1 and Obnovit adds 1 more.
        ukazuje("(obnoveno 1x)")
        klik("Obnovit")
        ukazuje("(obnoveno 2x)")
        klik("Zavrit")
        ukazuje("Klavesy")
    }

    @Test
    fun padSeZaznamenaZkopirujeASmaze() {
        val a = spust("host" to "", pripojit = false)
        klik("Pad")
        ukazuje("Zadny pad zaznamenan.")
        klik("Zpet do relace")
        // The uncaught exception goes through the handler from onCreate, which writes crash.log.
        thread { throw IllegalStateException("testovaci pad") }.join()
        klik("Pad")
        ukazuje("testovaci pad")
        klik("Zkopirovat")
        assertTrue(a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.contains("IllegalStateException: testovaci pad"))
        klik("Smazat")
        assertFalse(a.filesDir.resolve("crash.log").exists())
        klik("Zpet")
        ukazuje("duvod padu zkopirovan do schranky")
    }

    @Test
    fun klavesovaDiagnostikaUkazeOdeslanouKlavesu() {
        spust()
        klik("Esc")
        klik("Klavesy")
        // The diagnostic format from the client: the label, then the bytes in hex.
        ukazuje("Esc: 1b")
    }

    @Test
    fun spustPrikazZmeniServerASpustPrikazNaSessionVratiVystup() {
        val znacka = "znacka${System.nanoTime()}"
        SshManager.spustPrikaz(config, "echo $znacka > /tmp/sshcli-spust", 1000)
        val manager = SshManager(config)
        // Null before connect; after connect the command's output comes back with its newline.
        assertNull(manager.spustPrikazNaSession("true"))
        manager.connect()
        assertEquals("$znacka\n", manager.spustPrikazNaSession("cat /tmp/sshcli-spust"))
        manager.disconnect()
        // Called with no try, so the test fails if a refused connection makes spustPrikaz throw.
        SshManager.spustPrikaz(config.copy(port = volnyPort()), "true")
    }
}
