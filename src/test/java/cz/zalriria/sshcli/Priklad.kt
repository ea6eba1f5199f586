package cz.zalriria.sshcli

import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, outside the suite: MainActivity with -D settings, types the lines of -Dinput, prints the terminal. */
@RunWith(RobolectricTestRunner::class)
class Priklad {
    @Test
    fun spust() {
        lateinit var a: MainActivity
        ActivityScenario.launch<MainActivity>(zamer()).onActivity { a = it }
        // Waits up to 15 s for the client, then runs the looper 1 s more so that the prompt can
        // arrive.
        cekej(15_000) { a.okno?.klient != null }
        cekej(1000) { false }
        for (radek in System.getProperty("input", "").lines().filter { it.isNotBlank() }) {
            a.pis(radek)
            cekej(1500) { false }
        }
        println(a.text)
    }
}
