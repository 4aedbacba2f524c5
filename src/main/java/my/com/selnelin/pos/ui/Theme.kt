package my.com.selnelin.pos.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Brand  = Color(0xFF8F6C22)   // primary
val BrandLight = Color(0xFFFBF7EC)
val Ink    = Color(0xFF11100D)
val Slate50  = Color(0xFFF5F3EE)  // app background
val Slate200 = Color(0xFFE8E3D8)
val Slate500 = Color(0xFF6B6559)
val Slate700 = Color(0xFFA39C8E)
val Slate900 = Color(0xFF1A1712)  // primary text
/**
 * Same value as Brand, so the secondary colour matches primary.
 */
val Indigo = Color(0xFF8F6C22)

val Gold = Color(0xFFDCBD6A)
val GoldSoft = Color(0xFFFBF5E6)
val Emerald = Color(0xFF047857)
val Red = Color(0xFFDC2626)
val Amber = Color(0xFFB45309)

/**
 * Roles not named here keep the lightColorScheme defaults. The scheme is built once and shared by
 * every SelnelinTheme call.
 */
private val colors: ColorScheme = lightColorScheme(
    primary = Brand, onPrimary = Color.White,
    secondary = Indigo,
    background = Slate50, surface = Color.White,
    onSurface = Slate900,
    error = Red
)

@Composable
fun SelnelinTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
