package cz.zalriria.sshcli

data class SshConfig(
    val host: String,
    val user: String,
    val ppkPath: String,
    val passphrase: String?,
    val port: Int = 22,
    val tmuxSession: String? = null  // název Screen/tmux session (pouze [A-Za-z0-9._-], jinak se ignoruje)
) {
    /**
     * Only the three required strings are checked, not port or session.
     */
    fun isValid(): Boolean = host.isNotBlank() && user.isNotBlank() && ppkPath.isNotBlank()
}
