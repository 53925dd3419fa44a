/*
 * Holds the route strings that name the auth, admin and client screens. Two admin routes carry
 * {clientId} and {clientName} placeholders, and adminChat and adminClientView fill them in. Each
 * slash in the name becomes a hyphen, so the name stays in one path segment.
 */
package com.beldavia.fliport.navigation

object Routes {
    // Auth
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REQUEST_ACCESS = "request_access"

    // Admin
    const val ADMIN_DASHBOARD = "admin_dashboard"
    const val ADMIN_INBOX = "admin_inbox"
    /**
     * The segment order here must match the path that adminChat builds below.
     */
    const val ADMIN_CHAT = "admin_chat/{clientId}/{clientName}"
    const val ADMIN_CLIENTS = "admin_clients"
    const val ADMIN_PROJECTS = "admin_projects"
    const val ADMIN_FILES = "admin_files"
    const val ADMIN_QUOTES = "admin_quotes"
    const val ADMIN_CLIENT_VIEW = "admin_client_view/{clientId}/{clientName}"
    const val ADMIN_SERVICES = "admin_services"
    const val ADMIN_SETTINGS = "admin_settings"

    // Client
    const val CLIENT_DASHBOARD = "client_dashboard"
    const val CLIENT_PROJECTS = "client_projects"
    const val CLIENT_CHAT = "client_chat"
    const val CLIENT_INBOX = "client_inbox"
    const val CLIENT_FILES = "client_files"
    const val CLIENT_QUOTES = "client_quotes"
    const val CLIENT_SERVICES = "client_services"

    /**
     * Example: clientId c1 and name A/B yield admin_chat/c1/A-B.
     */
    fun adminChat(clientId: String, clientName: String) =
        "admin_chat/${clientId}/${clientName.replace("/", "-")}"

    fun adminClientView(clientId: String, clientName: String) =
        "admin_client_view/${clientId}/${clientName.replace("/", "-")}"
}
