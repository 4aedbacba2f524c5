/*
 * UI tests of the till's side tasks, each starting from a signed-in till. They cover cash in and
 * out, clock in and out, end of shift, discounts, members, staff purchases, service charge, held
 * bills, price override, no sale, returns, price check and online bank payment. Besides the
 * screen, several tests read the shared app state, such as the shift's expected cash, polling it
 * because it may change after the UI settles. Prices follow the cash rounding that RulesTest pins
 * down, so a button can show a rounded total before a method is picked.
 */
package my.com.selnelin.pos

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The till's other jobs: cash, clock in / out, end of shift, discount, customer, staff, service charge, held bills,
 *  price override, no sale, return, price check and the FPX bill. */
class TillToolsTest : AppTest() {
    @Test fun cashOutPrintsItsSlip() {
        till()
        click("Cash"); see("Cash in / out")
        click("Cash out"); type("Amount (RM)", "50"); click("Petty cash")
        click("Record and print slip")
        see("CASH OUT"); see("COPY WITH REMOVAL")
        click("Print / share")
        assertTrue(sharedText().contains(Regex("Cash out +50.00")))
        click("Done"); gone("CASH OUT")
        // The 200.00 float less the 50.00 taken out leaves 15,000 cents; this is polled for up to
        // 10 seconds rather than read once.
        ui.waitUntil(10_000) { state.me!!.shift!!.expectedCashCents == 15_000L }
    }

    @Test fun clockInThenOutFollowsTheButton() {
        till()
        click("Clock in"); see("Clock out"); assertEquals("in", state.me!!.clockState)
        click("Clock out"); see("Clock in"); assertEquals("out", state.me!!.clockState)
    }

    @Test fun endOfDayClosesTheShiftWithItsReport() {
        till()
        click("Milo 1kg"); click("Pay RM 25.90"); click("Cash"); type("Cash received (RM)", "30"); click("Pay RM 25.90")
        click("New sale")
        // The 200.00 float plus the 25.90 cash sale makes 225.90; the change handed back is not
        // counted.
        click("EOS / EOD POS"); see("EOS · hand over"); see("Expected in the drawer RM 225.90")
        type("Cash counted (RM)", "215.90"); type("Note (optional)", "short")
        ui.onNode(isToggleable()).performClick()
        click("EOD POS")
        // 215.90 counted against 225.90 expected gives −10.00, and the float stays 200.00.
        see("EOD POS done · shift S0001 · difference RM -10.00 · float RM 200.00")
        see("EOD POS report"); see("Note: short")
        // Closing the shift returns to sign-in.
        click("Done"); see("Staff ID")
    }

    @Test fun discountAboveTheLimitNeedsTheManager() {
        till()
        click("Milo 1kg"); click("Discount")
        type("Discount (%)", "20"); type("Reason (e.g. member promo)", "Damaged box")
        // A 20 % discount brings up the manager ID and PIN fields before Apply.
        see("Manager approval PIN")
        type("Manager Employee ID", "M001"); type("Manager approval PIN", "999999")
        click("Apply")
        // 20 % of 25.90 is 5.18, so 20.72 is due; before a method is picked the button shows it
        // cash-rounded to 20.70, and Card shows the exact 20.72.
        see("RM -5.18"); click("Pay RM 20.70"); click("Card"); click("Pay RM 20.72")
        see("Payment received"); see("-5.18")
    }

    @Test fun aCustomerGetsMemberPromotionsAndCanBeCleared() {
        till()
        click("Customer"); type("Phone or name", "farah"); click("Search")
        click("Farah Hassan")
        see("Customer: Farah Hassan · 1200 pts")
        click("Milo 1kg")
        // 10 % of 25.90 is 2.59 off, leaving 23.31, which the button shows cash-rounded as 23.30.
        see("Member drinks 10% −RM 2.59"); see("Pay RM 23.30")
        click("✕"); gone("Customer: Farah")
        // Clearing the customer also removes the member promotion.
        gone("Member drinks")
    }

    @Test fun staffPurchaseTakesTheStaffDiscount() {
        till()
        click("Milo 1kg"); click("Staff")
        type("Staff Employee ID", "E002"); type("Staff PIN", "222222"); click("Apply")
        // 25.90 − 3.89 = 22.01, shown cash-rounded as 22.00 until Card is picked.
        see("Staff purchase: E002"); see("RM -3.89")
        click("Pay RM 22.00"); click("Card"); click("Pay RM 22.01")
        see("Payment received")
    }

    @Test fun serviceChargeCanBeSwitchedOff() {
        // The seed shop gets 500 bps: 5 % of 2590 cents is 129.5, taken as 130, so 25.90 + 1.30 =
        // 27.20.
        till { getJSONObject("shop").put("serviceChargeBps", 500) }
        click("Milo 1kg"); see("Pay RM 27.20"); see("RM 1.30")
        ui.onNode(isToggleable()).performClick()
        // Switching the toggle off drops the charge and its row.
        see("Pay RM 25.90"); gone("RM 1.30")
    }

    @Test fun heldBillsSurviveARestart() {
        till()
        click("Milo 1kg"); click("Hold")
        see("Held bills (1)"); see("Tap or scan a product")
        // Held bills are kept when the activity is closed and launched again.
        host.restart()
        click("Held bills (1)"); click("Bill 1")
        // Recalling a bill moves it back to the cart and leaves none held.
        see("1. Milo 1kg"); see("Held bills (0)")
    }

    @Test fun priceOverrideNeedsTheSupervisor() {
        till()
        click("Milo 1kg"); click("Price")
        see("Price override"); type("New price (RM, before SST)", "20")
        approve()
        see("1 × RM 20.00 (price RM 25.90 overridden)")
    }

    @Test fun noSalePrintsItsSlip() {
        till()
        click("No sale"); see("Drawer opened without a sale")
        type("Reason", "Change for a note"); click("Confirm")
        see("NO SALE"); see("Change for a note")
    }

    @Test fun returnWithoutReceiptRefundsFromTheDrawer() {
        till()
        click("Milo 1kg"); click("Return")
        see("Return without receipt"); see("1 item at today's price")
        type("Reason", "Expired"); approve()
        see("RETURN · NO RECEIPT"); see("RM 25.90")
        // The 25.90 refund comes out of the 200.00 float, so expected cash falls to 17,410 cents.
        ui.waitUntil(10_000) { state.me!!.shift!!.expectedCashCents == 20_000L - 2_590 }
    }

    @Test fun priceCheckAddsToTheSale() {
        till()
        click("Price check"); type("SKU, barcode or name", "TEH-500"); click("Check")
        see("Teh Tarik 500g"); click("Add to sale")
        see("1. Teh Tarik 500g")
    }

    @Test fun anFpxBillIsPaidByTheBank() {
        till()
        click("Milo 1kg"); click("Pay RM 25.90"); click("FPX / DuitNow online"); click("Pay RM 25.90")
        see("Scan to pay"); ui.onNode(hasContentDescription("QR code")).assertExists()
        click("Check status"); see("Waiting for the customer to pay."); click("✕")
        // Marking the sale paid on the server stands for the customer paying at the bank.
        server.markOnlinePaid(state.online!!.saleId); server.lagMs = 500 // the dialog closes before the stock reloads
        // The 3-second poll may find the payment first and close the dialog; both end the same.
        runCatching { ui.onNode(hasText("Check status")).performClick() }
        // The paid unit leaves 39 in stock, against 40 once a bill is cancelled.
        see("Payment received"); see("FPX / DuitNow online"); see("39 in stock")
        // After pending work has settled, no error may remain in the state.
        settle(); assertNull(state.error)
    }

    @Test fun aCancelledFpxBillReturnsTheStock() {
        till()
        click("Milo 1kg"); click("Pay RM 25.90"); click("FPX / DuitNow online"); click("Pay RM 25.90")
        see("Scan to pay"); click("Cancel")
        // Cancelling the pending bill cancels the sale and puts the unit back, restoring 40.
        see("ZQ-000001 canceled. Stock returned."); see("40 in stock")
    }
}
