// Stand-in for the termux terminal view, which no registry serves here: draws the emulator's rows from
// topRow at the set text size and hands typed keys and the keyboard's committed text on.
package com.termux.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.termux.terminal.TerminalEmulator

class TerminalView(context: Context) : View(context) {
    var mEmulator: TerminalEmulator? = null

    /** First row shown: 0 shows the screen, negative values rows of the history. */
    var topRow = 0
    var onKey: ((Int, KeyEvent) -> Boolean)? = null
    var onText: ((String) -> Unit)? = null
    val paint = Paint().apply { typeface = Typeface.MONOSPACE; color = Color.LTGRAY; isAntiAlias = true }
    private val cursor = Paint().apply { color = Color.argb(128, 0, 255, 0) }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundColor(Color.BLACK)
    }

    fun setTextSize(size: Int) {
        paint.textSize = size.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val screen = mEmulator?.screen ?: return
        val h = paint.fontSpacing
        val w = paint.measureText("m")
        synchronized(screen) {
            for (i in 0 until screen.rows) canvas.drawText(String(screen.row(topRow + i)), 0f, h * (i + 1) - paint.descent(), paint)
            val e = mEmulator!!
            val y = e.cursorRow - topRow
            canvas.drawRect(w * e.cursorCol, h * y, w * (e.cursorCol + 1), h * (y + 1), cursor)
        }
    }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_NULL
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                onText?.invoke(text.toString())
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent) = onKey?.invoke(keyCode, event) ?: super.onKeyDown(keyCode, event)

    /**
     * Touch here only takes focus and raises the soft keyboard on release; the termux view also
     * scrolls the history and selects text by gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            requestFocus()
            context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, 0)
        }
        return true
    }
}
