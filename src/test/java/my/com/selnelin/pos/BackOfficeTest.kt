/*
 * Drives the back-office screens through the running app against the stub server: refunds and
 * reprints, voids with manager approval, stock receiving and counting, adding and finding
 * customers, and closing the business day. Each test starts from the shared seed with this device
 * listed and the counter open. sellThenOpen first makes a cash sale, so sale ZQ-000001 exists
 * before the back office opens.
 */
package my.com.selnelin.pos

import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.input.ImeAction
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertTrue
import org.junit.Test

class BackOfficeTest : AppTest() {
    /** A cash sale of one Milo, then the back office. */
    private fun sellThenOpen(id: String = "E001", pin: String = "111111") {
        start(); signIn(id, pin); see("Tap or scan a product")
        // "Pay RM 25.90" is clicked twice: first to open payment, then to confirm after cash of RM
        // 30 is entered. click always takes the topmost enabled match.
        click("Milo 1kg"); click("Pay RM 25.90"); click("Cash"); type("Cash received (RM)", "30"); click("Pay RM 25.90"); click("New sale")
        click("Back office")
    }

    @Test fun salesOfTheDayAreRefundedAndReprinted() {
        sellThenOpen()
        // Moving back a day shows no sales, and Today returns to the day holding the sale.
        see("ZQ-000001"); click("‹ Prev"); see("No sales."); click("Today")
        click("ZQ-000001"); click("Reprint receipt")
        assertTrue(sharedText().contains("Milo 1kg"))
        click("Refund"); click("+"); type("Reason", "Damaged")
        click("Confirm refund")
        see("Refund RF-"); see("Refunded RM 25.90")
        click("Close"); see("Tap or scan a product")
    }

    @Test fun aVoidNeedsTheManagerAndReturnsTheStock() {
        sellThenOpen()
        // The search field is found by its Search keyboard action rather than a label, and the
        // action submits the query.
        ui.onNode(hasImeAction(ImeAction.Search)).apply { performTextInput("ZQ-000001"); performImeAction() }
        see("Aina · Cash"); click("ZQ-000001"); click("Void")
        type("Manager Employee ID", "M001"); type("Manager approval PIN", "123456"); type("Reason", "Wrong item")
        click("Void sale"); see("Wrong manager ID or approval PIN.")
        // performTextInput appends, so the wrong PIN must be cleared before the right one is
        // typed.
        field("Manager approval PIN").performTextClearance(); type("Manager approval PIN", "999999")
        click("Void sale")
        see("Sale voided. Stock returned."); see("VOID")
        click("Close"); see("40 in stock")
    }

    @Test fun stockIsReceivedAndCountedByTheManager() {
        start(); signIn("M001", "999999"); click("Back office")
        click("Stock"); see("Potato Chips 60g")
        click("Low stock"); gone("Potato Chips 60g"); see("Kopi O Large")
        click("Bath Soap 3-pack"); type("Quantity", "6"); type("Note (optional)", "Delivery"); click("Save")
        // Receiving adds to stock: 4 + 6 = 10, which lifts the item out of the low-stock list.
        see("Bath Soap 3-pack: 4 → 10"); gone("SOAP-3 · reorder")   // no longer low
        // Count sets the quantity outright, so 10 becomes 7 rather than 10 − 7.
        click("Low stock"); click("Bath Soap 3-pack"); click("Count (set to)"); type("Quantity", "7"); click("Save")
        see("Bath Soap 3-pack: 10 → 7")
    }

    @Test fun aCustomerIsAddedAndFound() {
        start(); signIn(); click("Back office")
        click("Customers"); click("+ Add")
        type("Name", "Hui Min"); type("Phone (e.g. 012-345 6789)", "017-222 3333"); type("Email (optional)", "hm@example.com")
        click("Save"); see("Customer Hui Min added.")
        // The query uses bare digits, yet it finds the customer saved as "017-222 3333".
        type("Phone or name", "0172223333"); click("Search")
        see("Hui Min"); see("017-222 3333 · 0 pts")
    }

    @Test fun theManagerClosesTheDay() {
        start(); signIn("M001", "999999"); click("Back office")
        click("End of day (EOD)"); see("Open · 1 open shift(s)")
        // The first Close day only shows a warning, and the second confirms it.
        click("Close day"); see("No more shifts can be added to this business day.")
        click("Close day")
        // The statement number is "EOD-" plus today's date in yyyyMMdd form, taken from the test
        // machine's clock.
        val number = "EOD-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)
        see("Day closed · statement $number"); see("Closed · statement $number")
    }
}
