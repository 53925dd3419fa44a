package com.beldavia.fliport.ui.theme

// ── Lower-case names used by the screens (a file of their own, as their JVM
//    getters would clash with those of Color.kt) ──────────────────────────────
val orange          = Orange
val orangeLight     = OrangeLight
val orangeContainer = OrangeContainer
val pageBg          = PageBg
val surface         = Surface
val surfaceAlt      = SurfaceAlt
val border          = Border
val ink             = Ink
val inkDim          = InkDim
val inkMute         = InkMute
val success         = Success
val error           = Error
val warning         = Warning
val loginDark       = LoginDark
val loginDark2      = LoginDark2
