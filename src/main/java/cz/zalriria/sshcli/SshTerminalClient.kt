/*
 * Connects an SSH stream pair to a terminal view. A daemon thread reads the remote output into the
 * view's emulator and redraws the view. Keys and committed text from the view are turned into
 * terminal bytes and written by a single background writer, which keeps them in order. A one-shot
 * Ctrl flag is shared by `prepniCtrl`, `posliKlavesu` and `vlozText` and is cleared by every send.
 * The end of the output stream is reported through `spojeniSpadlo`, unless `shutdown` came first.
 */
package cz.zalriria.sshcli

import android.content.Context
import android.view.KeyEvent
import com.termux.terminal.TerminalEmulator
import com.termux.view.TerminalView
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Spojuje kanál SSH s terminálovým oknem: výstup čte do emulátoru, klávesy a text píše do kanálu. */
class SshTerminalClient(
    appContext: Context,
    manager: SshManager,
    private val view: TerminalView,
    private val listener: SshTerminalListener,
) {
    interface SshTerminalListener {
        /** Z vlákna čtení, když výstup kanálu skončí. */
        fun spojeniSpadlo()
        fun vstupDiag(text: String)
    }

    private val vstup = manager.getInput()
    private val vystup = manager.getOutput()
    // Zápis do sítě nesmí běžet na hlavním vlákně; jedno vlákno (jen když je co psát) drží pořadí kláves.
    private val zapisovac = ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Written by `shutdown` on one thread and read by the reader thread, hence volatile.
     */
    @Volatile private var bezi = true
    private var ctrl = false

    init {
        // An emulator already on the view is kept, so the screen and history survive when a new
        // client is made after a reconnect.
        val emulator = view.mEmulator ?: TerminalEmulator(80, 24).also { view.mEmulator = it }
        // Physical keys are labelled with their key-code name, such as KEYCODE_ENTER, in the
        // diagnostics.
        view.onKey = { kod, e -> posliKlavesu(KeyEvent.keyCodeToString(kod), kod, e.metaState) }
        view.onText = ::vlozText
        thread(isDaemon = true, name = "SshcliCteni") {
            val buf = ByteArray(8192)
            try {
                while (bezi) {
                    val n = vstup.read(buf)
                    // A negative count is end of stream: the remote side closed the channel.
                    if (n < 0) break
                    emulator.append(buf, n)
                    view.postInvalidate()
                }
            } catch (_: IOException) {
            }
            // Skipped after `shutdown`, so an intended close does not start a reconnect.
            if (bezi) listener.spojeniSpadlo()
        }
    }

    /** Pošle, co pro klávesu s modifikátory (meta state) posílá xterm-256color. */
    fun posliKlavesu(popis: String, keyCode: Int, modifikatory: Int = 0): Boolean {
        // This is the xterm modifier sum (Shift 1, Alt 2, Ctrl 4), sent as m+1; Ctrl+Up gives m=4
        // and ESC[1;5A, and Shift+PageUp gives ESC[5;2~.
        val m = (if (modifikatory and KeyEvent.META_SHIFT_ON != 0) 1 else 0) +
            (if (modifikatory and KeyEvent.META_ALT_ON != 0) 2 else 0) +
            (if (ctrl || modifikatory and KeyEvent.META_CTRL_ON != 0) 4 else 0)
        val kurzor = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to 'A', KeyEvent.KEYCODE_DPAD_DOWN to 'B', KeyEvent.KEYCODE_DPAD_RIGHT to 'C',
            KeyEvent.KEYCODE_DPAD_LEFT to 'D', KeyEvent.KEYCODE_MOVE_HOME to 'H', KeyEvent.KEYCODE_MOVE_END to 'F',
        )[keyCode]
        val vlnovka = mapOf(
            KeyEvent.KEYCODE_FORWARD_DEL to 3, KeyEvent.KEYCODE_PAGE_UP to 5, KeyEvent.KEYCODE_PAGE_DOWN to 6,
        )[keyCode]
        val text = when {
            kurzor != null -> if (m == 0) "\u001b[$kurzor" else "\u001b[1;${m + 1}$kurzor"
            vlnovka != null -> if (m == 0) "\u001b[$vlnovka~" else "\u001b[$vlnovka;${m + 1}~"
            keyCode == KeyEvent.KEYCODE_ESCAPE -> "\u001b"
            // Shift+Tab sends the back-tab sequence ESC[Z.
            keyCode == KeyEvent.KEYCODE_TAB -> if (m and 1 != 0) "\u001b[Z" else "\t"
            keyCode == KeyEvent.KEYCODE_ENTER -> "\r"
            keyCode == KeyEvent.KEYCODE_DEL -> "\u007f"
            else -> {
                // Only the Shift bits are passed, so Ctrl and Alt do not change the character; a
                // result of 0 returns false, and the view then handles the key itself.
                val c = KeyEvent(KeyEvent.ACTION_DOWN, keyCode).getUnicodeChar(modifikatory and KeyEvent.META_SHIFT_MASK)
                if (c == 0) return false
                (if (m and 2 != 0) "\u001b" else "") + ridici(c.toChar(), m and 4 != 0)
            }
        }
        // Reached only when bytes were produced; true tells the view the key was consumed.
        posli(popis, text)
        return true
    }

    fun posliCtrlC() = posli("^C", "\u0003")

    /** Jako psaní; jediný znak po zapnutém Ctrl se stane řídicím. */
    fun vlozText(text: String) = posli("text", if (text.length == 1) ridici(text[0], ctrl) else text)

    /** Jednorázový Ctrl pro příští znak; vrací nový stav. */
    fun prepniCtrl(): Boolean {
        ctrl = !ctrl
        return ctrl
    }

    fun shutdown() {
        // Cleared before the streams are closed, so the read that fails because of the close is
        // not reported as a dropped link.
        bezi = false
        view.onKey = null
        view.onText = null
        zapisovac.shutdown()
        try {
            vstup.close()
            vystup.close()
        } catch (_: IOException) {
        }
    }

    /**
     * Characters '@' to '_' after uppercasing are masked to 5 bits: 'c' becomes 'C' (0x43), which
     * gives 0x03, and '[' gives ESC; any other character passes through unchanged.
     */
    private fun ridici(c: Char, zapnuto: Boolean): String =
        if (zapnuto && c.uppercaseChar() in '@'..'_') (c.uppercaseChar().code and 0x1f).toChar().toString() else c.toString()

    /** Zapíše [text], zruší jednorázový Ctrl a hlásí, co odešlo. */
    private fun posli(popis: String, text: String) {
        ctrl = false
        val data = text.toByteArray()
        // Reports the label and the bytes in hex, for example "^C: 03".
        listener.vstupDiag("$popis: " + data.joinToString(" ") { "%02x".format(it) })
        zapisovac.execute {
            // Write errors are ignored here; a broken link is noticed by the reader thread.
            try {
                vystup.write(data)
                vystup.flush()
            } catch (_: IOException) {
            }
        }
    }
}
