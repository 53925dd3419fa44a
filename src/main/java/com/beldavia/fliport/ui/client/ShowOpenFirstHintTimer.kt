package com.beldavia.fliport.ui.client

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Waits 3 seconds, then clears the [showOpenFirstHint] flag. */
internal suspend fun showOpenFirstHintTimer(showOpenFirstHint: MutableState<Boolean>) {
    // The delay is a suspending call, so the flag is never cleared if the calling coroutine is
    // cancelled before 3000 ms pass.
    delay(3000)
    showOpenFirstHint.value = false
}
