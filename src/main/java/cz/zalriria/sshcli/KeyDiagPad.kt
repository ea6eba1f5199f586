/*
 * Shows the diagnostics text in small, light red monospace inside an area that fills its parent
 * and scrolls vertically.
 */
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

/**
 * Scrollable monospace text pad of the key diagnostics screen.
 */
@Composable
internal fun KeyDiagPad(text: String) {
    // Padding comes after verticalScroll, so it scrolls with the text; the remembered scroll state
    // keeps its position across recompositions.
    Text(
        text,
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(6.dp),
        color = Color(0xFFFFCDD2),
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
    )
}
