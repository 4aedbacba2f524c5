/*
 * UI tests of selling at the till. Products are added by tap, by barcode and through a variant
 * picker. The age check gates restricted products, supervisor approval is needed to lower or
 * remove lines, and a whole sale can be voided. Cash and split card sales end with change and a
 * receipt that can be shared.
 */
package my.com.selnelin.pos

import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TillTest : AppTest() {
    /**
     * Types the code into the field whose keyboard action is Search, then fires that action.
     */
    private fun scan(code: String) = ui.onNode(hasImeAction(ImeAction.Search)).apply { performTextInput(code); performImeAction() }

    @Test fun tapAddsProductAndTotals() {
        till()
        click("Milo 1kg")
        see("1. Milo 1kg"); see("Pay RM 25.90")
        click("Milo 1kg")
        // A second tap raises the same line to quantity 2 instead of adding a second line.
        see("2 × RM 25.90"); see("Pay RM 51.80")
    }

    @Test fun scanAddsByBarcodeAndTellsAMiss() {
        till()
        scan("9556001000029")
        see("1. Teh Tarik 500g")
        scan("0000")
        // A code with no match is quoted back between curly quotes.
        see("No product matches \u201c0000\u201d.")
    }

    @Test fun variantPickerAddsTheVariant() {
        till()
        click("Kopi O")
        see("Large")
        click("Large")
        see("1. Kopi O Large"); see("Pay RM 5.85")
    }

    @Test fun ageCheckGatesRestrictedProducts() {
        till()
        click("Cigarettes 20s")
        see("Age check · 18+")
        click("Not old enough")
        // Refusing leaves the cart empty, back at the start prompt.
        gone("Age check"); see("Tap or scan a product")
        click("Cigarettes 20s")
        click("IC checked")
        see("1. Cigarettes 20s")
        // A recalled bill is another buyer's: its restricted line is checked again at Pay.
        click("Hold"); click("Cigarettes 20s"); click("IC checked")
        click("Held bills (1)"); click("Bill 1")
        // The first Pay opens payment; the second, after Card, confirms it, and this is where the
        // recalled bill is checked again.
        click("Pay RM 17.00"); click("Card"); click("Pay RM 17.00")
        see("Age check · 18+")
    }

    @Test fun lessAndRemoveNeedTheSupervisor() {
        till()
        click("Milo 1kg"); see("1. Milo 1kg")
        click("+"); see("2 × RM 25.90")
        // Even lowering from 2 to 1 opens the Void item approval.
        click("−"); see("Void item")
        approve(pin = "123456")
        see("Wrong manager ID or approval PIN.")
        // Typing empty text leaves the field unchanged; Cancel then closes the dialog with nothing
        // changed.
        field("Approval PIN").performTextInput("")
        click("Cancel"); gone("Void item")
        click("−"); approve()
        // After approval the line drops from 2 to 1.
        see("1 × RM 25.90")
        click("Remove"); approve()
        see("Tap or scan a product")
    }

    @Test fun voidAllCancelsTheSaleAfterApproval() {
        till()
        click("Milo 1kg"); click("Potato Chips 60g"); see("2. Potato Chips 60g")
        click("Void all"); see("Void all items?")
        // The second Void all answers the question and leads to the Cancel sale approval.
        click("Void all"); see("Cancel sale")
        approve()
        see("Tap or scan a product")
    }

    @Test fun cashSaleGivesChangeAndTheReceipt() {
        till()
        click("Milo 1kg"); click("Pay RM 25.90")
        click("Cash")
        type("Cash received (RM)", "50")
        // 50.00 − 25.90 = 24.10.
        see("Change RM 24.10")
        click("Pay RM 25.90")
        see("Payment received"); see("Change RM 24.10"); see("TOTAL (RM)")
        click("Share / print")
        val text = sharedText()
        assertTrue(text, text.contains("Milo 1kg") && text.contains("Change") && text.contains("24.10"))
        click("WhatsApp")
        // The share link carries the receipt text URL-encoded, with spaces as +, and the first
        // receipt number.
        assertTrue(startedIntent().data.toString().startsWith("https://wa.me/?text=Your+receipt+ZQ-000001"))
        click("New sale")
        gone("Payment received")
    }

    @Test fun cardSaleWithAnEwalletSplit() {
        till()
        click("Teh Tarik 500g"); click("Pay RM 13.75")
        click("Card")
        click("+ Split payment"); click("E-wallet")
        type("RM", "5")
        click("Add")
        // 5.00 of 13.75 by e-wallet leaves 8.75 for the card.
        see("Balance by Card: RM 8.75")
        click("Pay RM 8.75")
        see("Payment received"); see("E-wallet + Card")
        // Both tenders' method codes appear on the receipt.
        see("EWALLET"); see("CARD")
    }
}
