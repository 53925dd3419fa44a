package com.beldavia.fliport.ui.theme

import androidx.compose.material3.Typography

// Material's default type scale; the screens set their own sizes and weights.
val Typography = Typography()
