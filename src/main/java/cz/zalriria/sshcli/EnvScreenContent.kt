/*
 * Lays out the environment screen as a full-size column: a header row with the title, a muted
 * refresh counter and two buttons, then a dark box filling the rest of the height that shows the
 * text inside a selection container. The refresh button calls collectShellProps on the activity,
 * and the back button calls onBack. The counter and text arrive as parameters, so new values
 * appear only when the caller recomposes this with them.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Prostredi screen: header with refresh counter, refresh and back buttons,
 * and the collected text shown in a selectable box.
 */
@Composable
internal fun EnvScreenContent(
    obnoveno: Int,
    onBack: () -> Unit,
    obsah: String,
    activity: MainActivity,
) {
    Column(modifier = Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Prostredi", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(8.dp))
            Text("(obnoveno ${obnoveno}x)", color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.labelSmall)
            // Weighted spacer takes all leftover row width, pushing both buttons to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // Keyed on activity, the click lambda stays the same instance across recompositions
            // until a different activity is passed.
            OutlinedButton(onClick = remember(activity) { { activity.collectShellProps() } }) { Text("Obnovit") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = onBack) { Text("Zavrit") }
        }
        Spacer(Modifier.height(8.dp))
        // weight(1f) gives the box all height left after the header and spacer; this works because
        // the column fills its bounded parent.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).background(Color(0xFF101010)), contentAlignment = Alignment.TopStart) {
            SelectionContainer { EnvScreenSelectionContent(obsah) }
        }
    }
}
