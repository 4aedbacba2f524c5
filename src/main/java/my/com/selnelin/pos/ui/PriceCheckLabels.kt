/*
 * Supplies fixed-text composable slot lambdas for the price-check view. The placeholder lambda has
 * no receiver, while the three button lambdas take a RowScope receiver.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Slot content for the price-check search placeholder and buttons. */
internal val barcodeHintLabel: @Composable () -> Unit =
    { Text("Barcode, SKU or name") }

/**
 * Sets Slate900 explicitly, where addToSaleLabel gives no color.
 */
internal val checkAnotherLabel: @Composable RowScope.() -> Unit =
    { Text("Check another", color = Slate900) }

/**
 * Slate500 gives this label a muted look beside "Check another".
 */
internal val closeLabel: @Composable RowScope.() -> Unit =
    { Text("Close", color = Slate500) }

/**
 * It is the only price-check button label without a set color, so Text falls back to the ambient
 * content color.
 */
internal val addToSaleLabel: @Composable RowScope.() -> Unit =
    { Text("Add to sale", fontWeight = FontWeight.SemiBold) }
