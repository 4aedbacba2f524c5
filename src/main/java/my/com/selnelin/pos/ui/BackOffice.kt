package my.com.selnelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// --- Extracted lambdas ---
internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Close", color = Color(0xFFDCBD6A)) }
/**
 * Each label is a top-level value, so every call site receives the same lambda instance. The
 * RowScope receiver lets these fit Material3 button content slots; the receiver-less ones fit text
 * field label and placeholder slots.
 */
internal val previousLabel: @Composable RowScope.() -> Unit = { Text("‹ Prev") }
internal val todayLabel: @Composable RowScope.() -> Unit = { Text("Today") }
internal val nextLabel: @Composable RowScope.() -> Unit = { Text("Next ›") }
/**
 * The example format is only a hint and does not check what is typed.
 */
internal val receiptNumberPlaceholder: @Composable () -> Unit = { Text("Receipt no. (e.g. ZQ-000123)") }
internal val closeDialogLabel: @Composable RowScope.() -> Unit = { Text("Close") }
internal val reprintReceiptLabel: @Composable RowScope.() -> Unit = { Text("Reprint receipt") }
internal val refundLabel: @Composable RowScope.() -> Unit = { Text("Refund") }
/**
 * Only this button label takes red, marking voiding as destructive.
 */
internal val voidLabel: @Composable RowScope.() -> Unit = { Text("Void", color = Red) }
internal val managerEmployeeIdLabel: @Composable () -> Unit = { Text("Manager Employee ID") }
internal val managerApprovalPinLabel: @Composable () -> Unit = { Text("Manager approval PIN") }
internal val reasonLabel: @Composable () -> Unit = { Text("Reason") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val voidSaleLabel: @Composable RowScope.() -> Unit = { Text("Void sale") }
/**
 * This is the Unicode minus sign, not a hyphen, so it matches the width of "+".
 */
internal val minusLabel: @Composable RowScope.() -> Unit = { Text("−") }
internal val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }
internal val reasonFieldLabel: @Composable () -> Unit = { Text("Reason") }
/**
 * The numbered Cancel copies are separate values, so rewording one leaves the others unchanged.
 */
internal val cancelLabel2: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val confirmRefundLabel: @Composable RowScope.() -> Unit = { Text("Confirm refund") }
internal val searchPlaceholder: @Composable () -> Unit = { Text("Search or scan product") }
internal val lowStockLabel: @Composable () -> Unit = { Text("Low stock") }
/**
 * "(+)" adds to stock, while "(set to)" on the next label replaces it.
 */
internal val receiveLabel: @Composable () -> Unit = { Text("Receive (+)") }
internal val countLabel: @Composable () -> Unit = { Text("Count (set to)") }
internal val noteLabel: @Composable () -> Unit = { Text("Note (optional)") }
internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Save") }
internal val cancelLabel3: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val phoneOrNameLabel: @Composable () -> Unit = { Text("Phone or name") }
internal val searchLabel: @Composable RowScope.() -> Unit = { Text("Search") }
internal val addLabel: @Composable RowScope.() -> Unit = { Text("+ Add") }
internal val saveLabel2: @Composable RowScope.() -> Unit = { Text("Save") }
internal val cancelLabel4: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val addCustomerLabel: @Composable () -> Unit = { Text("Add customer") }
internal val nameLabel: @Composable () -> Unit = { Text("Name") }
internal val phoneLabel: @Composable () -> Unit = { Text("Phone (e.g. 012-345 6789)") }
internal val emailLabel: @Composable () -> Unit = { Text("Email (optional)") }
internal val closeDayLabel: @Composable RowScope.() -> Unit = { Text("Close day") }
internal val cancelLabel5: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val noMoreShiftsMessage: @Composable () -> Unit = { Text("No more shifts can be added to this business day.") }
