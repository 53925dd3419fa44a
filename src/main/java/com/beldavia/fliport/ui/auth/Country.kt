/*
 * Holds one country's flag, name and dial code, all as strings.
 */
package com.beldavia.fliport.ui.auth

internal data class Country(val flag: String, val name: String, val dialCode: String)
