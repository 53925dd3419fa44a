package com.beldavia.fliport.ui.client

// ─────────────────────────────────────────────────────────────────────────────
// Navigation tabs
// ─────────────────────────────────────────────────────────────────────────────

enum class ClientTab { HOME, PROJECTS, TASKS, FILES, INBOX, SERVICES, SETTINGS }
