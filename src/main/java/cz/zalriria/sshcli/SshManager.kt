/*
 * Opens a JSch session authenticated with the configured key and starts one PTY exec channel
 * running interactive bash, optionally attached to a named screen session. Its streams are then
 * exposed for the terminal. connect is serialized by a lock, but disconnect is not. disconnect
 * sets a closed flag that connect rechecks once the channel is up, so a disconnect that races a
 * connect discards the new session. After a disconnect, reuse must run before connect will work
 * again. spustPrikazNaSession runs side commands on extra channels of the live session, while
 * spustPrikaz opens its own short-lived session.
 */
package cz.zalriria.sshcli

import android.util.Log
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

class SshManager(private val config: SshConfig) {

    @Volatile var session: Session? = null
        private set
    @Volatile var channel: ChannelExec? = null
        private set
    @Volatile private var vstup: InputStream? = null

    private val lock = Any()
    private val isClosed = AtomicBoolean(false)

    private fun prikazShellu(): String {
        val tmux = config.tmuxSession
        // Interaktivní bash s vlastním rc souborem (viz REMOTE_RCFILE). Pojmenovaná session
        // se otevírá jako `screen -x <název>`.
        val zaklad = "bash --rcfile $REMOTE_RCFILE -i"
        // A blank or missing name, or one that fails the whitelist, falls back to plain bash. Only
        // whitelisted names are placed unescaped inside the double- and single-quoted command
        // below.
        if (tmux.isNullOrBlank()) return zaklad
        // Whitelist znaků - odmítne mezery, apostrofy a shell metaznaky
        if (!tmux.matches(Regex("^[A-Za-z0-9._-]+$"))) return zaklad
        // Neexistující relaci nezakládá - místo ní se spustí holý interaktivní bash.
        return "bash --rcfile $REMOTE_RCFILE -ic \"if screen -ls | grep -qF '${tmux}'; then exec screen -x ${tmux}; else echo 'RELACE ${tmux} NEEXISTUJE - pripojuji se bez screenu'; exec bash -i; fi\""
    }

    fun connect() {
        synchronized(lock) {
            // A closed manager refuses to connect until reuse clears the flag.
            if (isClosed.get()) throw JSchException("SshManager already closed")
            val sess = JSch().apply {
                if (!config.passphrase.isNullOrEmpty()) {
                    addIdentity(config.ppkPath, config.passphrase)
                } else {
                    addIdentity(config.ppkPath)
                }
                JSch.setConfig("StrictHostKeyChecking", "no")
            }.getSession(config.user, config.host, config.port).also { s ->
                s.setConfig("PreferredAuthentications", "publickey,password,keyboard-interactive")
                // Keepalive: ping every 10s, allow 6 misses = max 60s gap
                s.setServerAliveInterval(10_000)
                s.setServerAliveCountMax(6)
                // In JSch, 0 means socket reads never time out, so a dead link is detected only
                // through the keepalive limits above.
                s.setTimeout(0)
            }
            // 15s timeouty na TCP spojení i na SSH kanál
            sess.connect(15_000)
            val ch = try {
                (sess.openChannel("exec") as ChannelExec).apply {
                    setPty(true)
                    // The initial PTY is 80 columns by 24 rows.
                    setPtyType("xterm-256color", 80, 24, 0, 0)
                    setCommand(prikazShellu())
                    // JSch zahodí výstup, který přijde před getInputStream().
                    vstup = inputStream
                    connect(15_000)
                }
            } catch (e: Exception) {
                // Closes the session if opening the channel fails, so a half-built connection is
                // not left open, then rethrows to the caller.
                try { sess.disconnect() } catch (_: Exception) {}
                throw e
            }
            // disconnect may have run on another thread while the lock was held. In that case the
            // fresh channel and session are closed instead of being published.
            if (isClosed.get()) {
                try { ch.disconnect() } catch (_: Exception) {}
                try { sess.disconnect() } catch (_: Exception) {}
                throw JSchException("SshManager closed during connect")
            }
            this.session = sess
            this.channel = ch
        }
    }

    /**
     * Returns the stream captured before the channel connected, but only while a channel is set;
     * after disconnect it throws.
     */
    fun getInput(): InputStream = channel?.let { vstup }
        ?: throw IllegalStateException("Not connected")

    fun getOutput(): OutputStream = channel?.outputStream
        ?: throw IllegalStateException("Not connected")

    fun isConnected(): Boolean = channel?.isConnected == true

    /**
     * Spustí příkaz přes nový exec kanál na už navázané session a vrátí, co během
     * [cekaniMs] napsal na stdout. Vrátí null, pokud session neběží nebo dotaz selže.
     */
    fun spustPrikazNaSession(prikaz: String, cekaniMs: Int = 2000): String? {
        // Needs a session from an earlier connect; otherwise it returns null without trying.
        val sess = session ?: return null
        var kanal: ChannelExec? = null
        return try {
            val ch = sess.openChannel("exec") as ChannelExec
            ch.setCommand("bash -c ${shellQuote(prikaz)}")
            ch.inputStream = null
            ch.setErrStream(null)
            // The stdout stream is taken before connect so output written right at startup is not
            // missed.
            val out = ch.inputStream
            ch.connect(3000)
            kanal = ch
            val vystup = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            // With the default 2000 ms and a 20 ms sleep, the loop polls about 100 times. Output
            // still pending at the deadline is dropped, so the result may be cut short.
            val konec = System.currentTimeMillis() + cekaniMs
            // Zavření se zjistí před čtením, aby se dočetl i konec výstupu.
            var zavreno = false
            while (System.currentTimeMillis() < konec && !zavreno) {
                zavreno = ch.isClosed
                while (out.available() > 0) {
                    val n = out.read(buf)
                    if (n <= 0) break
                    vystup.write(buf, 0, n)
                }
                Thread.sleep(20)
            }
            // Whatever was collected is decoded as UTF-8, which is an empty string if the command
            // printed nothing.
            vystup.toString("UTF-8")
        } catch (e: Exception) {
            Log.w(TAG_SPUST, "Dotaz na server selhal: ${e.message}")
            null
        } finally {
            // kanal is set only after connect succeeds, so a channel that failed to connect is not
            // disconnected here.
            kanal?.let { try { it.disconnect() } catch (_: Exception) {} }
        }
    }

    fun disconnect() {
        // The flag stays set until reuse, which also stops any connect in progress from keeping
        // its session.
        isClosed.set(true)
        val ch = channel
        if (ch != null) {
            // The fields are nulled before the disconnect calls, so concurrent readers see the
            // manager as disconnected at once, and errors from closing are ignored.
            channel = null
            try { ch.disconnect() } catch (_: Exception) {}
        }
        val sess = session
        if (sess != null) {
            session = null
            try { sess.disconnect() } catch (_: Exception) {}
        }
    }

    fun reuse() {
        isClosed.set(false)
    }

    companion object {
        private const val TAG_SPUST = "SshcliCmd"

        private const val REMOTE_RCFILE = "/home/sshuser/.sshcli_bashrc"

        /**
         * Jednorázově otevře samostatné SSH spojení, spustí na něm příkaz a po dobu [cekaniMs]
         * jen odčerpává jeho výstup; nic nevrací.
         */
        fun spustPrikaz(config: SshConfig, prikaz: String, cekaniMs: Int = 6000) {
            // A separate one-off session, independent of any manager; failures are only logged.
            var sess: Session? = null
            var kanal: ChannelExec? = null
            try {
                sess = JSch().apply {
                    if (!config.passphrase.isNullOrEmpty()) {
                        addIdentity(config.ppkPath, config.passphrase)
                    } else {
                        addIdentity(config.ppkPath)
                    }
                    JSch.setConfig("StrictHostKeyChecking", "no")
                }.getSession(config.user, config.host, config.port).also { s ->
                    s.setConfig("PreferredAuthentications", "publickey,password,keyboard-interactive")
                    s.setTimeout(10_000)
                    s.connect(10_000)
                }
                val ch = sess.openChannel("exec") as ChannelExec
                ch.setCommand("bash -c ${shellQuote(prikaz)}")
                val out = ch.inputStream
                ch.connect(5_000)
                kanal = ch
                val buf = ByteArray(512)
                val konec = System.currentTimeMillis() + cekaniMs
                // Output is read and thrown away, so the remote side is not blocked on a full
                // pipe. The method returns when the channel closes or after cekaniMs, 6000 ms by
                // default.
                while (System.currentTimeMillis() < konec && !ch.isClosed) {
                    while (out.available() > 0) out.read(buf)
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                Log.w(TAG_SPUST, "Prikaz na serveru selhal: ${e.message}")
            } finally {
                kanal?.let { try { it.disconnect() } catch (_: Exception) {} }
                sess?.let { try { it.disconnect() } catch (_: Exception) {} }
            }
        }

        /** Zabalí řetězec do POSIX shellových apostrofů - apostrofy uvnitř escapuje. */
        private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"
    }
}
