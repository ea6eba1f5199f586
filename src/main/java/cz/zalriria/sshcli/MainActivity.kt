/*
 * Opens one SSH terminal from the Intent extras: it builds a configuration, connects on a worker
 * thread, and then, on the UI thread, has the connection create its client on a single
 * TerminalView with this activity as listener. Compose state fields hold the status, the last
 * error, the sent-key reports, the environment text, the font size and the scroll label, and they
 * drive every screen. `obrazovka` picks which screen is drawn. Client callbacks arrive off the
 * main thread and are moved onto it; a dropped link goes through `znovu`. A crash handler saves
 * the last stack trace to crash.log so the Pad screen can show it.
 */
package cz.zalriria.sshcli

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.termux.view.TerminalView
import java.io.File
import kotlin.concurrent.thread

/** Jedno okno terminálu nad SSH podle extras Intentu (host, port, user, key, session); obrazovky Prostredi, Pad, Klavesy. */
class MainActivity : ComponentActivity(), SshTerminalClient.SshTerminalListener {
    /**
     * Stays null when the configuration is invalid, so every use goes through `?.`; the getter is
     * public so tests can reach the connection.
     */
    var okno: SshConnection? = null
        private set
    private lateinit var terminal: TerminalView
    private lateinit var crashLog: File
    /**
     * Holds "prostredi", "pad" or "klavesy" for the side screens; any other value draws the
     * terminal screen.
     */
    private var obrazovka by mutableStateOf("terminal")
    private var stav by mutableStateOf("")
    /**
     * Set after each connect attempt, null on success; while non-null it replaces `stav` in the
     * status line and the Znovu button is shown.
     */
    private var chyba by mutableStateOf<String?>(null)
    /**
     * Appended to on every sent key or text and never trimmed; the terminal screen shows the last
     * entry and Klavesy shows all of them.
     */
    private val diagnostika = mutableStateListOf<String>()
    private var prostredi by mutableStateOf("")
    /**
     * Incremented after each finished `env` fetch; passed to the environment screen with the text.
     */
    private var obnoveno by mutableIntStateOf(0)
    /**
     * Mirrors the client's one-shot Ctrl only for the button label; it is reset in `vstupDiag`
     * because each send clears the client's flag.
     */
    private var ctrl by mutableStateOf(false)
    /**
     * Text size given to TerminalView.setTextSize, kept between 8 and 64 in steps of 2.
     */
    private var pismo by mutableIntStateOf(24)
    private var scroll by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler is installed before anything else, so a failure during the rest of setup is
        // also recorded; writeText overwrites, so only the latest crash is kept.
        crashLog = File(filesDir, "crash.log")
        val vychozi = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            crashLog.writeText(e.stackTraceToString())
            // The previous handler still runs after the log is written, so the crash ends the
            // process as it would without this hook.
            vychozi?.uncaughtException(t, e)
        }
        // One view instance for the activity's whole life; reconnects and screen switches reuse
        // it.
        terminal = TerminalView(this).apply { setTextSize(pismo) }
        val host = intent.getStringExtra("host").orEmpty()
        val session = intent.getStringExtra("session").orEmpty()
        // Missing extras become empty strings, the key falls back to "sshcli.ppk" and the port to
        // 22.
        val config = SshConnection.pripravKonfiguraci(
            this, host, intent.getStringExtra("user").orEmpty(), intent.getStringExtra("key") ?: "sshcli.ppk", session,
        ).copy(port = intent.getIntExtra("port", 22))
        if (config.isValid()) {
            // The display name is the session, or the host when the session is blank, cut to
            // MAX_NAZEV characters.
            val o = SshConnection(session.ifBlank { host }.take(SshConnection.MAX_NAZEV), session, applicationContext, config)
            okno = o
            stav = "pripojuji ${o.nazev}..."
            pripoj(o, false)
        } else {
            stav = "Chybi host nebo uzivatel, nepripojuji se."
        }
        setContent { MaterialTheme(darkColorScheme()) { Surface { Obsah() } } }
    }

    override fun onDestroy() {
        okno?.zavri()
        super.onDestroy()
    }

    /** Mimo hlavní vlákno, poprvé nebo znovu. */
    private fun pripoj(o: SshConnection, znovu: Boolean) = thread {
        // A null `text` means success; the first connect turns any exception into its message, or
        // its toString when there is no message.
        val text = when {
            znovu -> if (o.znovuPripoj()) null else o.chyba
            else -> runCatching { o.pripoj() }.exceptionOrNull()?.let { it.message ?: "$it" }
        }
        // Compose state and the view may only be touched on the main thread, so all results are
        // applied here.
        runOnUiThread {
            if (znovu) o.reconnectSkoncil(text == null, text)
            chyba = text
            // If the connection was closed while this attempt ran, it is closed again and gets no
            // client.
            if (o.zavreno) {
                o.zavri()
            } else if (text == null) {
                // Any earlier client is dropped before a new one is built on the same view and
                // emulator.
                o.klientZahod()
                o.vytvorKlienta(terminal, this)
                o.aktivni = true
                stav = "pripojeno: ${o.nazev}"
            }
        }
    }

    private fun znovu() {
        val o = okno ?: return
        // Returns early when the connection refuses to start a reconnect, for example after it was
        // closed.
        if (!o.zacniReconnect()) return
        stav = "obnovuji spojeni ${o.nazev}..."
        pripoj(o, true)
    }

    /**
     * Called from the client's reader thread.
     */
    override fun spojeniSpadlo() = runOnUiThread { znovu() }

    override fun vstupDiag(text: String) = runOnUiThread {
        ctrl = false
        setLastInputDiag(text)
    }

    fun kopirujDoSchranky(label: String, text: String) =
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))

    fun setLastInputDiag(text: String) = diagnostika.add(text)

    fun smazCrashLog() = crashLog.delete()

    /**
     * The manager is read on the UI thread and the blocking command runs on a worker; a missing
     * manager or a null result both show "(zadna relace)".
     */
    fun collectShellProps() {
        val manager = okno?.manager
        thread {
            val text = manager?.spustPrikazNaSession("env") ?: "(zadna relace)"
            runOnUiThread {
                prostredi = text
                obnoveno++
            }
        }
    }

    /**
     * Scrolls by `radku` rows (negative goes back) and then writes the label as position/history
     * rows.
     */
    private fun scrolluj(radku: Int) = okno?.run { scrolluj(radku); scroll = "${poziceScrollu()}/${historieRadku()}" }

    @Composable
    private fun Tlacitko(text: String, onClick: () -> Unit) = OutlinedButton(onClick) { Text(text) }

    @Composable
    private fun Obsah() {
        val zpet = { obrazovka = "terminal" }
        when (obrazovka) {
            "prostredi" -> EnvScreenContent(obnoveno, zpet, prostredi, this)
            "pad" -> CrashScreenContent(crashLog.takeIf { it.exists() }?.readText(), zpet, this)()
            "klavesy" -> Column {
                Tlacitko("Zpet", zpet)
                KeyDiagPad(diagnostika.joinToString("\n"))
            }
            else -> Column(Modifier.fillMaxSize()) {
                Text(chyba ?: stav)
                Text(diagnostika.lastOrNull().orEmpty(), fontSize = 10.sp)
                // The same TerminalView is returned each time this screen is composed again, so it
                // is first removed from any former parent, because a View may have only one.
                AndroidView({ (terminal.parent as? ViewGroup)?.removeView(terminal); terminal }, Modifier.weight(1f).fillMaxWidth())
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    // Each label is also the diagnostic prefix, so Esc is reported as "Esc: 1b".
                    mapOf(
                        "Esc" to KeyEvent.KEYCODE_ESCAPE, "Tab" to KeyEvent.KEYCODE_TAB, "←" to KeyEvent.KEYCODE_DPAD_LEFT,
                        "↑" to KeyEvent.KEYCODE_DPAD_UP, "↓" to KeyEvent.KEYCODE_DPAD_DOWN, "→" to KeyEvent.KEYCODE_DPAD_RIGHT,
                    ).forEach { (popis, kod) -> Tlacitko(popis) { okno?.posliKlavesu(popis, kod) } }
                    Tlacitko(if (ctrl) "CTRL" else "Ctrl") { ctrl = okno?.prepniCtrl() ?: false }
                    Tlacitko("^C") { okno?.posliCtrlC() }
                    // Only the first clip item is pasted, coerced to text; a single pasted
                    // character still gets the armed Ctrl.
                    Tlacitko("Vlozit") {
                        getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.coerceToText(this@MainActivity)
                            ?.let { okno?.vlozText(it.toString()) }
                    }
                    // From the default 24, one A- gives 22 and one A+ gives 26; the bounds are 8
                    // and 64.
                    Tlacitko("A-") { pismo = maxOf(8, pismo - 2); okno?.nastavPismo(pismo) }
                    Tlacitko("A+") { pismo = minOf(64, pismo + 2); okno?.nastavPismo(pismo) }
                    // Moves 12 rows per press; negative values go into history.
                    Tlacitko("▲") { scrolluj(-12) }
                    Tlacitko("▼") { scrolluj(12) }
                    Text(scroll)
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    Tlacitko("Prostredi") { obrazovka = "prostredi"; collectShellProps() }
                    Tlacitko("Pad") { obrazovka = "pad" }
                    Tlacitko("Klavesy") { obrazovka = "klavesy" }
                    if (chyba != null) Tlacitko("Znovu") { znovu() }
                    Tlacitko("Zavrit") { okno?.zavri(); finish() }
                }
            }
        }
    }
}
