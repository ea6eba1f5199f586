/*
 * Wraps one named terminal window's SSH link. It holds the SshManager, the TerminalView it draws
 * into and the SshTerminalClient that moves data between them. pripoj creates and connects the
 * manager, vytvorKlienta then binds a view and client to it, and zavri tears all of it down and
 * marks the window closed for good. Reconnects go through a flag: zacniReconnect claims it,
 * znovuPripoj does the work, and reconnectSkoncil releases it and records the error. Key, paste
 * and font calls forward to the client or view and do nothing when none is attached.
 */
package cz.zalriria.sshcli

import android.content.Context
import android.util.Log
import com.termux.view.TerminalView
import java.io.File

class SshConnection(val nazev: String, val tmuxSession: String, private val appContext: Context, private val config: SshConfig) {
    companion object {
        private const val TAG = "SshcliConn"
        const val MAX_NAZEV = 12

        /**
         * Copies the key asset out of the app assets into a cache file named after tmuxSession, so
         * JSch can load it by path. Calling it again with the same session name overwrites the
         * same file. The resulting config has no passphrase and uses the default port 22.
         */
        fun pripravKonfiguraci(appContext: Context, host: String, user: String, keyAsset: String, tmuxSession: String): SshConfig {
            val tmpKey = File(appContext.cacheDir, "ssh-key-$tmuxSession.ppk")
            appContext.assets.open(keyAsset).use { input ->
                tmpKey.outputStream().use { output -> input.copyTo(output) }
            }
            return SshConfig(host, user, tmpKey.absolutePath, null, tmuxSession = tmuxSession)
        }
    }

    /**
     * Null before pripoj and after zavri, so pripojeno is false in both cases.
     */
    var manager: SshManager? = null
        private set
    var view: TerminalView? = null
    var klient: SshTerminalClient? = null
        private set
    var aktivni: Boolean = false
    var zavreno: Boolean = false
        private set
    var chyba: String? = null
        private set

    /**
     * True from a successful zacniReconnect until reconnectSkoncil; zavri also clears it.
     */
    private var reconnectBezi: Boolean = false

    val pripojeno: Boolean get() = manager?.isConnected() == true

    fun pripoj() {
        // If connect throws, the assignment never happens, so the previous manager and chyba are
        // left unchanged.
        manager = SshManager(config).also { it.connect() }
        chyba = null
    }

    /**
     * Only drops the reference; unlike zavri it does not call shutdown on the client.
     */
    fun klientZahod() {
        klient = null
    }

    fun vytvorKlienta(v: TerminalView, listener: SshTerminalClient.SshTerminalListener): SshTerminalClient {
        // Requires that pripoj has set a manager; it checks only for non-null, not that the link
        // is still up.
        val mgr = manager ?: throw IllegalStateException("Okno neni pripojene")
        val k = SshTerminalClient(appContext, mgr, v, listener)
        klient = k
        this.view = v
        return k
    }

    /**
     * zavreno is never reset, so every later zacniReconnect returns false.
     */
    fun zavri() {
        zavreno = true
        reconnectBezi = false
        klient?.shutdown()
        klient = null
        manager?.disconnect()
        manager = null
        view = null
    }

    /**
     * Only one caller gets true; any further call returns false until reconnectSkoncil runs or the
     * window is closed.
     */
    fun zacniReconnect(): Boolean {
        if (zavreno || reconnectBezi) return false
        reconnectBezi = true
        return true
    }

    fun reconnectSkoncil(uspech: Boolean, chybaText: String? = null) {
        reconnectBezi = false
        chyba = if (uspech) null else chybaText
    }

    fun znovuPripoj(): Boolean {
        return try {
            // Reuses the existing manager when there is one. The disconnect/reuse/connect order
            // matters because disconnect leaves the manager flagged closed, and connect throws
            // while that flag is set. This method does not touch reconnectBezi.
            val mgr = manager ?: SshManager(config).also { manager = it }
            mgr.disconnect()
            mgr.reuse()
            mgr.connect()
            chyba = null
            true
        } catch (e: Exception) {
            Log.w(TAG, "Reconnect okna '$nazev' selhal: ${e.message}")
            chyba = e.message ?: "chyba site"
            false
        }
    }

    fun posliKlavesu(popis: String, keyCode: Int, modifikatory: Int = 0) {
        klient?.posliKlavesu(popis, keyCode, modifikatory)
    }
    fun posliCtrlC() { klient?.posliCtrlC() }
    fun vlozText(text: String) { klient?.vlozText(text) }
    fun prepniCtrl(): Boolean = klient?.prepniCtrl() ?: false

    fun nastavPismo(bod: Int) {
        view?.setTextSize(bod)
    }

    /**
     * topRow 0 is the live screen and negative values reach into history. For example, with 100
     * history rows, topRow -10 and radku -200, the target clamps to -100 and the method returns
     * -90, the shift actually applied.
     */
    fun scrolluj(radku: Int): Int {
        val v = view ?: return 0
        val emu = v.mEmulator ?: return 0
        val historie = emu.screen.activeTranscriptRows
        if (historie <= 0) return 0
        val puvodni = v.topRow
        val cil = (puvodni + radku).coerceIn(-historie, 0)
        v.topRow = cil
        v.invalidate()
        return cil - puvodni
    }

    fun historieRadku(): Int {
        return view?.mEmulator?.screen?.activeTranscriptRows ?: 0
    }

    fun poziceScrollu(): Int {
        return view?.topRow ?: 0
    }
}
