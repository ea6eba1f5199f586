package cz.zalriria.sshcli

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Collected text of the Prostredi screen. */
@Composable
internal fun EnvScreenSelectionContent(obsah: String) {
    Text(
        obsah,
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
        color = Color(0xFFB9F6CA),
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
