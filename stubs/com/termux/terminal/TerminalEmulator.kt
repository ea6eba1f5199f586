// Stand-in for the termux terminal emulator, which no registry serves here: a screen of rows x columns
// with its history, fed with the shell's bytes. Only what the project calls.
package com.termux.terminal

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

class TerminalBuffer(val columns: Int, val rows: Int) {
    internal val history = ArrayList<CharArray>()
    internal val lines = MutableList(rows) { blank() }

    val activeTranscriptRows: Int get() = history.size

    /** Row [r] of the screen, or of the history counted back from the screen when [r] is negative. */
    fun row(r: Int): CharArray = if (r < 0) history[history.size + r] else lines[r]

    val transcriptText: String
        @Synchronized get() = (history + lines).joinToString("\n") { String(it).trimEnd() }.trimEnd()

    internal fun blank() = CharArray(columns) { ' ' }
}

class TerminalEmulator(columns: Int, rows: Int) {
    val screen = TerminalBuffer(columns, rows)
    var cursorRow = 0
    var cursorCol = 0
    private val decoder = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
    private var rest = ByteArray(0)
    private var state = 0
    private val params = StringBuilder()

    /** A UTF-8 sequence cut at the end of [data] waits for the next call. */
    fun append(data: ByteArray, length: Int) = synchronized(screen) {
        val bytes = ByteBuffer.allocate(rest.size + length).put(rest).put(data, 0, length).flip()
        val chars = CharBuffer.allocate(bytes.remaining())
        decoder.decode(bytes, chars, false)
        rest = ByteArray(bytes.remaining()).also { bytes.get(it) }
        chars.flip().forEach(::process)
    }

    private fun process(c: Char) {
        val s = screen
        when (state) {
            1 -> state = when (c) {
                '[' -> { params.clear(); 2 }
                ']' -> 3
                '(', ')' -> 4
                'M' -> { if (cursorRow == 0) { s.lines.removeAt(s.rows - 1); s.lines.add(0, s.blank()) } else cursorRow--; 0 }
                else -> 0
            }
            2 -> if (c in ' '..'?') params.append(c) else { state = 0; csi(params.toString(), c) }
            3 -> if (c == '\u0007') state = 0 else if (c == '\u001b') state = 4
            4 -> state = 0
            else -> when (c) {
                '\u001b' -> state = 1
                '\r' -> cursorCol = 0
                '\n', '\u000b', '\u000c' -> lineFeed()
                '\b' -> cursorCol = maxOf(0, minOf(cursorCol, s.columns - 1) - 1)
                '\t' -> cursorCol = minOf(s.columns - 1, (cursorCol / 8 + 1) * 8)
                in '\u0000'..'\u001f' -> {}
                else -> {
                    if (cursorCol >= s.columns) { cursorCol = 0; lineFeed() }
                    s.lines[cursorRow][cursorCol++] = c
                }
            }
        }
    }

    private fun lineFeed() {
        if (cursorRow < screen.rows - 1) cursorRow++ else {
            screen.history.add(screen.lines.removeAt(0))
            screen.lines.add(screen.blank())
            if (screen.history.size > 2000) screen.history.removeAt(0)
        }
    }

    private fun csi(p: String, f: Char) {
        // Private-mode sequences such as ESC[?1049h and ESC[?25l are dropped in this stub, so
        // full-screen programs draw over the normal screen; the termux emulator acts on them,
        // including its alternate screen buffer.
        if (p.startsWith("?") || p.startsWith(">")) return
        val a = p.split(';').map { it.toIntOrNull() ?: 0 }
        val n = maxOf(1, a[0])
        val s = screen
        val line = s.lines[cursorRow]
        val col = minOf(cursorCol, s.columns - 1)
        // Any final letter not listed, among them m (colours and attributes) and r (scroll
        // region), changes nothing here, while the termux emulator keeps colours per cell and
        // honours scroll margins.
        when (f) {
            'A' -> cursorRow = maxOf(0, cursorRow - n)
            'B' -> cursorRow = minOf(s.rows - 1, cursorRow + n)
            'C' -> cursorCol = minOf(s.columns - 1, col + n)
            'D' -> cursorCol = maxOf(0, col - n)
            'G' -> cursorCol = minOf(s.columns, n) - 1
            'd' -> cursorRow = minOf(s.rows, n) - 1
            'H', 'f' -> { cursorRow = minOf(s.rows, n) - 1; cursorCol = minOf(s.columns, maxOf(1, a.getOrElse(1) { 0 })) - 1 }
            'J' -> {
                when (a[0]) {
                    0 -> { line.fill(' ', col); for (r in cursorRow + 1 until s.rows) s.lines[r].fill(' ') }
                    1 -> { line.fill(' ', 0, col + 1); for (r in 0 until cursorRow) s.lines[r].fill(' ') }
                    else -> s.lines.forEach { it.fill(' ') }
                }
            }
            'K' -> when (a[0]) { 0 -> line.fill(' ', col); 1 -> line.fill(' ', 0, col + 1); else -> line.fill(' ') }
            'P' -> { line.copyInto(line, col, minOf(col + n, s.columns)); line.fill(' ', maxOf(col, s.columns - n)) }
            '@' -> { line.copyInto(line, minOf(col + n, s.columns), col, maxOf(col, s.columns - n)); line.fill(' ', col, minOf(col + n, s.columns)) }
            'L' -> repeat(minOf(n, s.rows - cursorRow)) { s.lines.removeAt(s.rows - 1); s.lines.add(cursorRow, s.blank()) }
            'M' -> repeat(minOf(n, s.rows - cursorRow)) { s.lines.removeAt(cursorRow); s.lines.add(s.blank()) }
        }
    }
}
