/*
 * When invoked, marks the preset as selected and fills the task title with the preset name and the
 * description with its entry in TASK_PRESET_DESCRIPTIONS.
 */
package com.beldavia.fliport.ui.admin

import androidx.compose.runtime.MutableState

internal class PresetClickAction(

    private val preset: String,

    private val selectedPreset: MutableState<String>,

    private val taskTitle: MutableState<String>,

    private val taskDesc: MutableState<String>,

) : () -> Unit {

    override fun invoke() {

        selectPreset()

    }

    private fun selectPreset() {

        selectedPreset.value = preset

        taskTitle.value = preset

        // A preset missing from the map gets an empty description, which clears any earlier text.
        taskDesc.value = TASK_PRESET_DESCRIPTIONS[preset] ?: ""

    }

}
