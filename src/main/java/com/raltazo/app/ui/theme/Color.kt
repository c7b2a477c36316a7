/*
 * Defines the fixed palette that Theme.kt maps into light and dark Material color schemes; the
 * leading FF byte makes each color opaque.
 */
package com.raltazo.app.ui.theme

import androidx.compose.ui.graphics.Color

val Forest900 = Color(0xFF183224)
val Forest700 = Color(0xFF2A6A44)
val Green500 = Color(0xFF52B36A)
val Green300 = Color(0xFFB9E4B8)
val Orange400 = Color(0xFFF2A35B)

val Cream50 = Color(0xFFF8F3EA)
val Cream100 = Color(0xFFF1E8D8)
val Sand200 = Color(0xFFE3D9C5)

val Sage100 = Color(0xFFEAF2E8)
val Sage300 = Color(0xFFC6D4C2)
val Ink700 = Color(0xFF59665C)

val Danger500 = Color(0xFFCD5C4A)
