package cz.zalriria.sshcli

import androidx.test.core.app.ActivityScenario
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, outside the test suite: does the host's part. Launches MainActivity with the settings of
 * -D properties (host, port, user, key, session), types each line of -Dinput into the terminal through
 * the keyboard's path and prints the terminal's text:
 * mvn test -Dtest=Priklad -Dhost=127.0.0.1 -Dport=2222 -Duser=sshuser -Dinput="$(printf 'uname\nls /')"
 */
@RunWith(RobolectricTestRunner::class)
class Priklad {
    @Test
    fun spust() {
        lateinit var a: MainActivity
        ActivityScenario.launch<MainActivity>(zamer()).onActivity { a = it }
        cekej(15_000) { a.okno?.klient != null }
        cekej(1000) { false }
        for (radek in System.getProperty("input", "").lines().filter { it.isNotBlank() }) {
            a.pis(radek)
            cekej(1500) { false }
        }
        println(a.text)
    }
}
