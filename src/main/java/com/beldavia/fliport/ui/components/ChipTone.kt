/*
 * Names the five tones a chip can take, with no colours attached.
 */
package com.beldavia.fliport.ui.components

enum class ChipTone { SUCCESS, WARNING, ERROR, ACCENT, NEUTRAL }
