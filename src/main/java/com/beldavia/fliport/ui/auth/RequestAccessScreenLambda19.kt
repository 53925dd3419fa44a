package com.beldavia.fliport.ui.auth

import androidx.compose.runtime.Composer

/**
 * Captures every argument needed to rebuild the screen content so Compose can re-invoke it as a
 * (Composer?, Int) -> Unit block; the captured values stay fixed for this instance.
 */
class RequestAccessScreenLambda19(
    val country: Country,
    val onCountryChange: (Country) -> Unit,
    val firstText: String,
    val onFirstTextChange: (String) -> Unit,
    val secondText: String,
    val onSecondTextChange: (String) -> Unit,
    val thirdText: String,
    val onThirdTextChange: (String) -> Unit,
    val fourthText: String,
    val onFirstAction: () -> Unit,
    val onSecondAction: () -> Unit,
    val firstFlags: Int,
    val secondFlags: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * p2 is passed through as the changed bitmask for this call, separate from the captured
     * firstFlags and secondFlags.
     */
    override operator fun invoke(p1: Composer?, p2: Int) = requestAccessScreenLambda(
        country = country,
        onCountryChange = onCountryChange,
        firstText = firstText,
        onFirstTextChange = onFirstTextChange,
        secondText = secondText,
        onSecondTextChange = onSecondTextChange,
        thirdText = thirdText,
        onThirdTextChange = onThirdTextChange,
        fourthText = fourthText,
        onFirstAction = onFirstAction,
        onSecondAction = onSecondAction,
        firstFlags = firstFlags,
        secondFlags = secondFlags,
        p1 = p1,
        changed = p2
    )
}
