/*
 * Forwards each emitted admin settings value, including null, to the view model's Drive
 * initialization.
 */
package com.beldavia.fliport.viewmodel

import com.beldavia.fliport.model.AdminSettings
import kotlinx.coroutines.flow.FlowCollector

class SettingsCollector(private val model: AdminViewModel) : FlowCollector<AdminSettings?> {
    override suspend fun emit(value: AdminSettings?) {
        model.initDriveFromSettings(value)
    }
}
