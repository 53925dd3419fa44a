/*
 * Draws the country chooser body: a bold heading, a 12dp gap, then a lazy list that renders each
 * entry of COUNTRIES through countryItem. Each row gets the current selection, the selection
 * callback and the picker's visibility flag, which the caller owns and which nothing here writes.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.theme.ink

/** Country picker sheet: a title followed by a scrollable list of all [COUNTRIES]. */
@Composable
internal fun CountryPickerContent(
    selectedCountry: Country?,
    onCountry: (Country) -> Unit,
    showCountryPicker: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Select Country", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The fixed 400dp height keeps the sheet the same size however many countries there are,
        // and longer lists scroll.
        LazyColumn(modifier = Modifier.height(400.dp)) {
            // No key is given, so rows are identified by list position.
            items(COUNTRIES) { country ->
                countryItem(
                    country = country,
                    selected = selectedCountry,
                    onSelect = onCountry,
                    showPicker = showCountryPicker,
                )
            }
        }
    }
}
