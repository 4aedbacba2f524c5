/*
 * Defines three composable lambdas that draw fixed text and keep no state. Their RowScope receiver
 * lets each one fill a row-based content slot such as a button body.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Button label content for the display settings screen. */
internal val openDisplaySettingsLabel: @Composable RowScope.() -> Unit =
    { Text("Open Android display settings", color = Brand, fontWeight = FontWeight.SemiBold) }

/**
 * Drawn in Slate500 with normal weight, so it looks plainer than the SemiBold labels beside it.
 */
internal val resetToDeviceLabel: @Composable RowScope.() -> Unit =
    { Text("Reset to device", color = Slate500) }

/**
 * No color is given, so Text takes the surrounding content color.
 */
internal val doneLabel: @Composable RowScope.() -> Unit =
    { Text("Done", fontWeight = FontWeight.SemiBold) }
