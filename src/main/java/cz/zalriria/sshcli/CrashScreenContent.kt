/*
 * Shows a crash-report screen built from the nullable text pad, drawn when a CrashScreenContent
 * instance is invoked as a composable. A null pad shows a short notice and a back button.
 * Otherwise the text appears in a selectable monospace box, with buttons that hand it to
 * MainActivity for copying or ask MainActivity to delete the log. Every action goes through either
 * onBack or the activity.
 */
package cz.zalriria.sshcli

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * pad is a read-only val, so deleting the log does not change the text shown here; the screen only
 * changes if the caller builds a new instance.
 */
internal class CrashScreenContent(
    private val pad: String?,
    private val onBack: () -> Unit,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Duvod padu", style = MaterialTheme.typography.titleMedium)
                // The weighted spacer takes all free width in the row, pushing the back button to
                // the right edge.
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = onBack) { Text("Zpet") }
            }
            Spacer(Modifier.height(8.dp))
            // With no crash text there is nothing to copy or delete, so only a second back button
            // is offered.
            if (pad == null) {
                Text("Zadny pad zaznamenan.", color = Color(0xFF2E7D32))
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onBack) { Text("Zpet do relace") }
            } else {
                Text(
                    "Oznac prstem a zkopiruj, nebo pouzij tlacitko:",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.outline
                )
                Spacer(Modifier.height(6.dp))
                // weight(1f) makes this box fill the height the column has left after its fixed
                // rows, so the button row stays at the bottom.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(Color(0xFF2A0000))
                ) {
                    SelectionContainer {
                        Text(
                            pad,
                            color = Color(0xFFFF8A80),
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(10.dp)
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Passes pad with a fixed label to the activity, then records a status message
                    // there; pad is smart-cast to non-null because it is a private val checked
                    // above.
                    Button(onClick = {
                        activity.kopirujDoSchranky("SSHcli crash", pad)
                        activity.setLastInputDiag("duvod padu zkopirovan do schranky")
                    }) { Text("Zkopirovat") }
                    OutlinedButton(onClick = {
                        activity.smazCrashLog()
                    }) { Text("Smazat") }
                }
            }
        }
    }
}
