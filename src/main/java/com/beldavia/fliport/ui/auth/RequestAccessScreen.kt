/*
 * Collects a prospective client's onboarding details in local Compose state and submits them in
 * one call to AuthViewModel.submitOnboarding. The screen observes AuthViewModel.state: Loading
 * disables the button and shows a spinner, Error shows its message above the button, and
 * OnboardingComplete triggers onSuccess. The phone number combines the country picked in a bottom
 * sheet with the digits typed, and the service comes from a set of fixed tiles. countryItem is a
 * row for that sheet; after a pick it closes the sheet by clearing a MutableState flag of the same
 * kind the screen uses to show it.
 */
package com.beldavia.fliport.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beldavia.fliport.ui.components.FlipportTopBar
import com.beldavia.fliport.ui.theme.border
import com.beldavia.fliport.ui.theme.error
import com.beldavia.fliport.ui.theme.ink
import com.beldavia.fliport.ui.theme.inkDim
import com.beldavia.fliport.ui.theme.inkMute
import com.beldavia.fliport.ui.theme.orange
import com.beldavia.fliport.ui.theme.orangeContainer
import com.beldavia.fliport.ui.theme.pageBg
import com.beldavia.fliport.ui.theme.surfaceAlt
import com.beldavia.fliport.viewmodel.AuthState
import com.beldavia.fliport.viewmodel.AuthViewModel

/** The countries offered for the phone number's dial code; the first is the default. */
internal val COUNTRIES = listOf(
    Country("🇿🇲", "Zambia", "+260"),
    Country("🇧🇼", "Botswana", "+267"),
    Country("🇨🇩", "DR Congo", "+243"),
    Country("🇰🇪", "Kenya", "+254"),
    Country("🇲🇼", "Malawi", "+265"),
    Country("🇲🇿", "Mozambique", "+258"),
    Country("🇳🇦", "Namibia", "+264"),
    Country("🇳🇬", "Nigeria", "+234"),
    Country("🇿🇦", "South Africa", "+27"),
    Country("🇹🇿", "Tanzania", "+255"),
    Country("🇺🇬", "Uganda", "+256"),
    Country("🇿🇼", "Zimbabwe", "+263"),
    Country("🇬🇧", "United Kingdom", "+44"),
    Country("🇺🇸", "United States", "+1"),
)

/**
 * The service tiles, left to right; the first is preselected, and exactly one is chosen at any
 * time.
 */
private val SERVICE_CATEGORIES = listOf("Website", "Animation")

/**
 * Onboarding for a new client: contact details, the brand and the project. Submitting creates the
 * client's account, first project and access request; [onSuccess] runs once that is done.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RequestAccessScreen(
    authViewModel: AuthViewModel,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
) {
    // Drives the loading spinner, the error text and the success callback below.
    val state by authViewModel.state.collectAsState()
    // Plain remember, so the entered values are lost if the activity is recreated.
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var brand by remember { mutableStateOf("") }
    var service by remember { mutableStateOf(SERVICE_CATEGORIES.first()) }
    var brief by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    // Starts on the first entry of COUNTRIES; the screen reads only its flag and dial code.
    var country by remember { mutableStateOf(COUNTRIES.first()) }
    // Held as a MutableState rather than a delegate so that the state object itself can be handed
    // to the picker and cleared there when a country is chosen.
    val showCountryPicker = remember { mutableStateOf(false) }

    // A fresh form shows no error left over from the login screen.
    LaunchedEffect(Unit) { authViewModel.clearError() }
    // Reruns on every new state, but only OnboardingComplete calls onSuccess; a Loading or Error
    // state along the way leaves the screen in place.
    LaunchedEffect(state) { if (state is AuthState.OnboardingComplete) onSuccess() }

    val loading = state is AuthState.Loading
    // The required fields match the starred labels: first name, email and brand must contain
    // non-whitespace text. No request may be in flight, so extra taps during Loading do nothing.
    val canSubmit = firstName.isNotBlank() && email.isNotBlank() && brand.isNotBlank() && !loading

    Scaffold(topBar = { FlipportTopBar("Request access", onBack) }, containerColor = pageBg) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Tell us about you and your project.", color = inkDim, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Weights split the row equally between the two name fields, replacing FormField's
                // default fill-width modifier.
                FormField(firstName, { firstName = it }, "First name *", Modifier.weight(1f))
                FormField(lastName, { lastName = it }, "Last name", Modifier.weight(1f))
            }
            FormField(title, { title = it }, "Title (e.g. Ms, Dr)")
            // Phone input keeps only digits and spaces: typing "+260 97-12" is stored as "260
            // 9712". The dial code therefore comes only from the picker.
            RequestAccessContactFields(
                country = country,
                onOpenCountryPicker = { showCountryPicker.value = true },
                phone = phone, onPhoneChange = { phone = it.filter { c -> c.isDigit() || c == ' ' } },
                email = email, onEmailChange = { email = it },
                brand = brand, onBrandChange = { brand = it },
            )
            Text("SERVICE", color = inkMute, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each tile compares its label with service, and a tap replaces the selection, so
                // the tiles act as a single-choice group.
                SERVICE_CATEGORIES.forEach { option ->
                    val selected = option == service
                    Box(
                        Modifier.weight(1f)
                            .background(if (selected) orangeContainer else surfaceAlt, RoundedCornerShape(12.dp))
                            .border(1.dp, if (selected) orange else border, RoundedCornerShape(12.dp))
                            .clickable { service = option }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) { Text(option, color = if (selected) orange else inkDim, fontWeight = FontWeight.SemiBold) }
                }
            }
            // The brief is the only multi-line field, and it starts three lines tall.
            FormField(brief, { brief = it }, "Project brief", singleLine = false)
            FormField(date, { date = it }, "Preferred start date")

            (state as? AuthState.Error)?.let { Text(it.message, color = error, fontSize = 13.sp) }

            // Phone is sent empty when blank. Otherwise it is the dial code, one space and the
            // trimmed input; for example, +260 with "97 1234" gives "+260 97 1234".
            Button(
                onClick = {
                    authViewModel.submitOnboarding(
                        firstName = firstName.trim(), lastName = lastName.trim(), title = title.trim(),
                        phone = if (phone.isBlank()) "" else "${country.dialCode} ${phone.trim()}",
                        email = email, brandName = brand.trim(), serviceCategory = service,
                        projectBrief = brief.trim(), projectDate = date.trim(),
                    )
                },
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = orange, contentColor = Color.Black),
            ) {
                // The spinner replaces the label during Loading; canSubmit also disables the
                // button then.
                if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                else Text("Submit request", fontWeight = FontWeight.Bold)
            }
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Already have an account? Sign in", color = inkDim, fontSize = 13.sp)
            }
        }
    }

    // The sheet is composed outside the Scaffold for as long as the flag is true; dismissing it by
    // swipe or outside tap clears the flag.
    if (showCountryPicker.value) {
        ModalBottomSheet(onDismissRequest = { showCountryPicker.value = false }) {
            // Receives the current country for marking, a setter for the screen's country, and the
            // flag, so that a pick can close the sheet.
            CountryPickerContent(country, { country = it }, showCountryPicker)
        }
    }
}

/** Phone (after the picked country's dial code), e-mail and brand. */
@Composable
private fun RequestAccessContactFields(
    country: Country,
    onOpenCountryPicker: () -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    email: String,
    onEmailChange: (String) -> Unit,
    brand: String,
    onBrandChange: (String) -> Unit,
) {
    // The dial-code box opens the picker, and the phone field takes the rest of the row by weight.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.background(surfaceAlt, RoundedCornerShape(12.dp)).border(1.dp, border, RoundedCornerShape(12.dp))
                .clickable(onClick = onOpenCountryPicker).padding(horizontal = 12.dp, vertical = 16.dp)
        ) { Text("${country.flag} ${country.dialCode}", color = ink, fontSize = 14.sp) }
        FormField(phone, onPhoneChange, "Phone", Modifier.weight(1f))
    }
    FormField(email, onEmailChange, "Email *")
    FormField(brand, onBrandChange, "Brand or company *")
}

/**
 * Shared styling for every text field on the screen; single-line fields use a minimum of one line
 * and multi-line fields a minimum of three.
 */
@Composable
private fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, label = { Text(label) },
        singleLine = singleLine, minLines = if (singleLine) 1 else 3,
        modifier = modifier, shape = RoundedCornerShape(12.dp), colors = fieldColors(),
    )
}

/** One row of the country picker; picking a country closes the picker. */
@Composable
internal fun countryItem(
    country: Country,
    selected: Country?,
    onSelect: (Country) -> Unit,
    showPicker: MutableState<Boolean>,
) {
    // The selection is applied before the flag is cleared, so the caller's state already holds the
    // new country when the sheet closes.
    Row(
        Modifier.fillMaxWidth().clickable { onSelect(country); showPicker.value = false }.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(country.flag, fontSize = 20.sp)
        Text(country.name, color = ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(country.dialCode, color = inkDim, fontSize = 13.sp)
        // Shows the check only when this country equals selected; a null selected marks no row.
        if (country == selected) Icon(Icons.Default.Check, contentDescription = "Selected", tint = orange)
    }
}
