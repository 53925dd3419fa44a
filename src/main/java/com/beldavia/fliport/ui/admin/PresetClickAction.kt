package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.MutableState

internal class PresetClickAction(

    private val preset: String,

    private val selectedPresetDelegate: MutableState<String>,

    private val taskTitleDelegate: MutableState<String>,

    private val taskDescDelegate: MutableState<String>,

) : () -> Unit {

    override fun invoke() {

        selectPreset()

    }

    /**
     * Writes the selected preset, then uses the preset name itself as the task title.
     */
    private fun selectPreset() {

        selectedPresetDelegate.value = preset

        taskTitleDelegate.value = preset

        // A preset with no entry in TASK_PRESET_DESCRIPTIONS clears the description to an empty
        // string instead of keeping the previous text.
        taskDescDelegate.value = TASK_PRESET_DESCRIPTIONS[preset] ?: ""

    }

}
