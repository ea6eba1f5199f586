package cz.zalriria.sshcli

import androidx.compose.runtime.Composable

/** Collected text of the Prostredi screen, shown in the same scrollable monospace pad as the key diagnostics. */
@Composable
internal fun EnvScreenSelectionContent(obsah: String) = KeyDiagPad(obsah)
