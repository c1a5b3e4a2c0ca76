/*
 * Defines the brand colors, builds light and dark Material 3 color schemes from them, and wraps
 * content in a MaterialTheme with sans-serif typography overrides. ExtremeUtilsTheme chooses the
 * scheme from its useDarkTheme flag and passes it, together with the typography, to MaterialTheme.
 */
package ps.extreme.utils.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Brand palette shared by both schemes and by the fixed text colors in the typography.
 */
val ExtremeOrange = Color(0xFFF04E23)
val ExtremeForest = Color(0xFF1F3D2B)
val ExtremeInk = Color(0xFF0F1A14)
val ExtremeMist = Color(0xFFF3F6F3)
val ExtremeSand = Color(0xFFD8E0DA)
val ExtremeMuted = Color(0xFF5C6F63)

/**
 * Light scheme: orange primary on a mist background, with white surfaces, ink text and muted
 * tertiary.
 */
private val LightColors = lightColorScheme(
    primary = ExtremeOrange,
    onPrimary = Color.White,
    secondary = ExtremeForest,
    onSecondary = Color.White,
    tertiary = ExtremeMuted,
    background = ExtremeMist,
    onBackground = ExtremeInk,
    surface = Color.White,
    onSurface = ExtremeInk,
    surfaceVariant = ExtremeSand,
    onSurfaceVariant = ExtremeForest,
    error = Color(0xFFB3261E),
    outline = Color(0xFF9AABA0)
)

/**
 * Dark scheme keeps the orange primary but uses an ink background, forest surfaces and a lighter
 * green secondary, while tertiary and error keep Material defaults.
 */
private val DarkColors = darkColorScheme(
    primary = ExtremeOrange,
    onPrimary = Color.White,
    secondary = Color(0xFF8FB39A),
    onSecondary = ExtremeInk,
    background = ExtremeInk,
    onBackground = ExtremeMist,
    surface = ExtremeForest,
    onSurface = ExtremeMist,
    surfaceVariant = Color(0xFF2A4A36),
    onSurfaceVariant = ExtremeSand,
    outline = Color(0xFF6F8577)
)

@Composable
fun ExtremeUtilsTheme(
    useDarkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // The system setting is read but not applied; the dark scheme is used only when requested.
    val dark = if (useDarkTheme) true else {
        isSystemInDarkTheme()
        false
    }
    val colors = if (dark) DarkColors else LightColors
    // Typography starts from the current MaterialTheme typography and replaces six styles.
    // displayLarge, headlineMedium and bodyMedium carry fixed ink, forest and muted colors that do
    // not follow the chosen scheme, so they look the same in dark mode.
    MaterialTheme(
        colorScheme = colors,
        typography = MaterialTheme.typography.copy(
            displayLarge = TextStyle(fontFamily = FontFamily.SansSerif, color = ExtremeInk, letterSpacing = (-0.5).sp, fontWeight = FontWeight.Bold, fontSize = 34.sp),
            headlineMedium = TextStyle(fontFamily = FontFamily.SansSerif, color = ExtremeForest, fontWeight = FontWeight.SemiBold, fontSize = 22.sp),
            titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 18.sp),
            bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
            bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, color = ExtremeMuted, fontSize = 14.sp, lineHeight = 20.sp),
            labelLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        ),
        content = content
    )
}
