/*
 * Holds the fixed text and icon content that the POS screen passes to Compose slot parameters,
 * with each piece stored as a composable lambda in a property of one object. The object is created
 * once, so every read of a property returns the same lambda instance. A composable that receives
 * it therefore sees an unchanged argument across recompositions rather than a newly built lambda.
 * Receiver types match the slot they fill: RowScope for row-based content such as Material button
 * content, LazyItemScope for a lazy list item, and no receiver for title, label, placeholder and
 * icon slots.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static composable lambdas shared by the POS screen.
internal object PosScreenLabels {
    /**
     * Clock in and clock out are separate lambdas, so each keeps its own colour and weight.
     * Swapping them at a call site would swap the styling along with the text.
     */
    internal val clockInLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Clock in", color = Brand, fontWeight = FontWeight.SemiBold) }
    internal val clockOutLabel: @Composable RowScope.() -> Unit =
        { Text(text = "Clock out", color = Red) }
    internal val backOfficeLabel: @Composable RowScope.() -> Unit =
        { Text("Back office", color = Color.White) }
    internal val cashLabel: @Composable RowScope.() -> Unit =
        { Text("Cash", color = Color.White) }
    internal val eosLabel: @Composable RowScope.() -> Unit =
        { Text("EOS / EOD POS", color = Color.White) }
    /**
     * Icon lambdas have no receiver, so they fit slots typed as plain composable lambdas, such as
     * icon button content or a text field's leading icon. The content description is what screen
     * readers announce for the icon.
     */
    internal val displaySettingsIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Settings, contentDescription = "Display settings", tint = Gold) }
    internal val refreshIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White) }
    internal val signOutIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Logout, contentDescription = "Sign out", tint = Color.White) }
    internal val tillSearchPlaceholder: @Composable () -> Unit =
        { Text("Search or scan barcode / SKU") }
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and the field's own label or placeholder has to carry the meaning.
     */
    internal val searchIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Search, contentDescription = null) }
    internal val allCategoriesLabel: @Composable () -> Unit =
        { Text("All") }
    /**
     * The LazyItemScope receiver lets this be passed straight in as the content of a lazy list
     * item. The 32 dp of vertical padding gives the empty cart some height instead of shrinking it
     * to a single line of text.
     */
    internal val emptyCartText: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "Tap or scan a product to add it.",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 32.dp),
                color = Slate500,
            )
        }
    internal val removeLineLabel: @Composable RowScope.() -> Unit =
        { Text("Remove", color = Red, fontSize = 12.sp) }
    internal val icCheckedLabel: @Composable RowScope.() -> Unit =
        { Text("IC checked") }
    internal val notOldEnoughLabel: @Composable RowScope.() -> Unit =
        { Text("Not old enough", color = Red) }
    /**
     * Title and body are separate receiver-less lambdas because dialog title and text slots each
     * take their own composable.
     */
    internal val voidAllTitle: @Composable () -> Unit =
        { Text("Void all items?") }
    internal val voidAllText: @Composable () -> Unit =
        { Text("This removes every item and cancels this sale.") }
    internal val voidAllLabel: @Composable RowScope.() -> Unit =
        { Text("Void all") }
    /**
     * Several lambdas show the same word, such as Cancel, Close or RM, but each one is its own
     * property. Editing the text for one call site leaves the others unchanged.
     */
    internal val voidAllCancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val heldBillsTitle: @Composable () -> Unit =
        { Text("Held bills") }
    internal val dialogCloseLabel: @Composable RowScope.() -> Unit =
        { Text("Close") }
    internal val discountTitle: @Composable () -> Unit =
        { Text("Discount") }
    internal val percentLabel: @Composable () -> Unit =
        { Text("%") }
    internal val ringgitLabel: @Composable () -> Unit =
        { Text("RM") }
    internal val discountReasonLabel: @Composable () -> Unit =
        { Text("Reason (e.g. member promo)") }
    internal val managerIdLabel: @Composable () -> Unit =
        { Text("Manager Employee ID") }
    internal val managerPinLabel: @Composable () -> Unit =
        { Text("Manager approval PIN") }
    internal val removeDiscountLabel: @Composable RowScope.() -> Unit =
        { Text("Remove", color = Red) }
    internal val discountCancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val customerSearchLabel: @Composable RowScope.() -> Unit =
        { Text("Search") }
    internal val customerCloseLabel: @Composable RowScope.() -> Unit =
        { Text("Close") }
    internal val customerTitle: @Composable () -> Unit =
        { Text("Customer") }
    internal val customerQueryLabel: @Composable () -> Unit =
        { Text("Phone or name") }
    internal val customerSearchIcon: @Composable () -> Unit =
        { Icon(imageVector = Icons.Default.Search, contentDescription = null) }
    /**
     * A single cross character in the red colour keeps this clear control narrow inside a row,
     * where a word would take more width.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit =
        { Text("✕", color = Red) }
    internal val splitAmountLabel: @Composable () -> Unit =
        { Text("RM") }
    internal val addSplitLabel: @Composable RowScope.() -> Unit =
        { Text("Add") }
    /**
     * The leading plus sign is part of the string, so it is laid out and read as text rather than
     * drawn as an icon.
     */
    internal val splitPaymentLabel: @Composable RowScope.() -> Unit =
        { Text("+ Split payment", color = Indigo) }
    internal val cashReceivedLabel: @Composable () -> Unit =
        { Text("Cash received (RM)") }
    internal val backLabel: @Composable RowScope.() -> Unit =
        { Text("Back") }
    internal val payCloseLabel: @Composable RowScope.() -> Unit =
        { Text("Close") }
    internal val scanToPayTitle: @Composable () -> Unit =
        { Text("Scan to pay") }
    internal val checkStatusLabel: @Composable RowScope.() -> Unit =
        { Text("Check status") }
    internal val cancelOnlineLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel", color = Red) }
    /**
     * Only this title sets a bold weight. The other titles here take whatever weight comes from
     * the text style the slot provides.
     */
    internal val paymentReceivedTitle: @Composable () -> Unit =
        { Text("Payment received", fontWeight = FontWeight.Bold) }
    internal val newSaleLabel: @Composable RowScope.() -> Unit =
        { Text("New sale") }
    internal val whatsAppLabel: @Composable RowScope.() -> Unit =
        { Text("WhatsApp", color = Emerald) }
    internal val shareReceiptLabel: @Composable RowScope.() -> Unit =
        { Text("Share / print") }
    internal val cashInOutTitle: @Composable () -> Unit =
        { Text("Cash in / out") }
    internal val amountLabel: @Composable () -> Unit =
        { Text("Amount (RM)") }
    internal val recordSlipLabel: @Composable RowScope.() -> Unit =
        { Text("Record and print slip") }
    internal val cashCancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val slipDoneLabel: @Composable RowScope.() -> Unit =
        { Text("Done") }
    internal val printShareLabel: @Composable RowScope.() -> Unit =
        { Text("Print / share") }
    /**
     * The middle dot is a literal character in the string, so changing the separator means editing
     * this text.
     */
    internal val eosTitle: @Composable () -> Unit =
        { Text("EOS · hand over") }
    internal val cashCountedLabel: @Composable () -> Unit =
        { Text("Cash counted (RM)") }
    internal val eosNoteLabel: @Composable () -> Unit =
        { Text("Note (optional)") }
    internal val eosCancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    /**
     * Only the label wording is defined here; how the entered price is parsed or taxed is decided
     * wherever the field's value is read.
     */
    internal val newPriceLabel: @Composable () -> Unit =
        { Text("New price (RM, before SST)") }
    internal val supervisorIdLabel: @Composable () -> Unit =
        { Text("Supervisor ID") }
    internal val approvalPinLabel: @Composable () -> Unit =
        { Text("Approval PIN") }
    internal val approvalCancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
    internal val confirmLabel: @Composable RowScope.() -> Unit =
        { Text("Confirm") }
    /**
     * Kept apart from the other Cancel lambdas so that this dialog's button text can be changed
     * without touching them.
     */
    internal val staffCancelLabel: @Composable RowScope.() -> Unit =
        { Text("Cancel") }
}
