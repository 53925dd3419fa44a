package com.beldavia.fliport.model

/**
 * The admin's settings, kept on the device. The defaults give the first admin login:
 * name "admin", password "fliport123".
 */
data class AdminSettings(
    val studioName: String = "Fliport Studio",
    val adminUsername: String = "admin",
    val adminPassword: String = "fliport123",
    // The Drive OAuth client JSON: client_id, client_secret and refresh_token
    val driveCredentialsJson: String = "",
    val driveRootFolderId: String = ""
)
