/*
 * Plain JUnit checks of the till's money rules, with no app or server running. priceCart is given
 * carts built by product and read back in cents for discount, tax, promo, service charge and cash
 * rounding. parseCents turns ringgit text into cents. Receipts lays JSON sales and cash movements
 * out as 32-column text, and Me.from turns a JSON profile into defaults and grants.
 */
package my.com.selnelin.pos

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The money rules the till rests on, and the parsers and printouts around them. */
class RulesTest {
    /**
     * Builds a Product that repeats the id in three text places, with the given price in cents and
     * tax in basis points, and fixed values everywhere else.
     */
    private fun product(id: String, cents: Long, taxBps: Int = 0) = Product(id, id, null, id, "Other", cents, taxBps,
        true, 0, null, null, null, null, emptyList(), 0, false)

    /** A receipt row: [left] then [right] flush with the 32-character paper edge. */
    private fun row(left: String, right: String) = left.padEnd(32 - right.length) + right

    @Test fun discountIsSpreadOverLinesLargestFirstAndTaxedPerLine() {
        val cart = listOf(CartLine(product("a", 1000, 1000), 1), CartLine(product("b", 333), 1))
        // Line a is 1000 cents taxed at 1000 bps, which is 10 %, and line b is 333 cents untaxed;
        // Percent(1000) is a 10 % discount.
        val t = priceCart(cart, Discount.Percent(1000), cash = false)
        // 10 % of 1333 = 133; floors give 99 + 33, the left-over cent goes to the larger line.
        assertEquals(133, t.discountCents)
        assertEquals(90, t.taxCents)             // (1000 - 100) × 10 %
        // Subtotal less discount plus tax: 1333 − 133 + 90 = 1290.
        assertEquals(1333 - 133 + 90, t.totalCents)
        assertEquals(1333, priceCart(cart, Discount.Amount(5000), false).discountCents) // capped at the sale
    }

    @Test fun serviceChargePromosAndCashRounding() {
        // Two units at 1000 make a 2000-cent line, set against a 5000-cent promo.
        val cart = listOf(CartLine(product("a", 1000), 2, promoCents = 5000))
        assertEquals(2000, priceCart(cart, null, false).promoCents)          // a promo never exceeds its line
        // A promo that takes the whole line leaves nothing to pay.
        assertEquals(0, priceCart(cart, null, false).totalCents)
        val line = listOf(CartLine(product("b", 1174), 1))
        // 500 bps is 5 %, and 1174 × 5 % = 58.7.
        val t = priceCart(line, null, cash = true, serviceChargeBps = 500)
        assertEquals(59, t.serviceChargeCents)                               // 58.7 rounds up
        // 1174 + 59 = 1233 before cash rounding.
        assertEquals(1233, t.beforeRoundingCents)
        assertEquals(2, t.roundingCents); assertEquals(1235, t.totalCents)  // to the nearest 5 sen
        // 1232 rounds down by 2 to 1230 at the nearest 5 sen.
        assertEquals(-2, priceCart(listOf(CartLine(product("c", 1232), 1)), null, true).roundingCents)
        // The same line paid without cash is not rounded.
        assertEquals(0, priceCart(line, null, cash = false).roundingCents)
        // With other tenders only the cash balance is rounded; a settled balance is not.
        val split = priceCart(line, null, cash = true, otherTendersCents = 1000)
        // 1000 paid by another tender leaves 174 in cash, which rounds up by 1 to 175.
        assertEquals(174, split.dueCents - split.roundingCents); assertEquals(175, split.dueCents)
        // Other tenders covering all 1174 leave no cash to round.
        assertEquals(0, priceCart(line, null, cash = true, otherTendersCents = 1174).roundingCents)
    }

    @Test fun parseCentsTakesRinggitTextOnly() {
        // Whole ringgit and a single decimal both scale to cents: 9 → 900 and 1.5 → 150.
        assertEquals(900L, parseCents("9")); assertEquals(150L, parseCents("1.5"))
        // The RM prefix and thousands commas are accepted.
        assertEquals(990L, parseCents("RM 9.90")); assertEquals(123450L, parseCents("1,234.50"))
        // Empty text, letters, three decimals, a minus sign, an eight-digit amount and a bare
        // prefix all give null; each input doubles as the assertion message.
        listOf("", "abc", "9.999", "-5", "12345678", "RM").forEach { assertNull(it, parseCents(it)) }
    }

    @Test fun receiptLayout() {
        val shop = JSONObject().put("name", "Kedai").put("phone", "03-1").put("receiptFooter", "Thanks")
        val r = JSONObject().put("number", "ZQ-1").put("date", "2026-12-16T10:15:30").put("cashier", "Aina")
            .put("items", JSONArray().put(JSONObject().put("name", "Milo").put("detail", "Promo").put("quantity", 2)
                .put("unitPriceCents", 1250).put("totalCents", 2500)))
            .put("subtotalCents", 2500).put("discountCents", 250).put("roundingCents", -2).put("totalCents", 2248)
            .put("payments", JSONArray().put(JSONObject().put("method", "DUITNOW_QR").put("amountCents", 2248)))
            .put("status", "VOIDED").put("receiptUrl", "https://r/1")
        val lines = Receipts.text(shop, r).lines()
        // A 5-character name in 32 columns gets (32 − 5) / 2 = 13.5, floored to 13 leading spaces;
        // the 8-character phone line gets 12.
        assertEquals(" ".repeat(13) + "Kedai", lines[0])
        assertEquals(" ".repeat(12) + "Tel 03-1", lines[1])
        // The ISO timestamp prints as date plus hours and minutes, without seconds.
        assertTrue(lines.contains(row("Date", "2026-12-16 10:15")))
        // An item's detail gets its own line, indented two spaces.
        assertTrue(lines.contains("  Promo"))
        assertTrue(lines.contains(row("  2 x 12.50", "25.00")))
        assertTrue(lines.contains(row("Discount", "-2.50")))
        // Negative rounding keeps its minus sign.
        assertTrue(lines.contains(row("Rounding", "-0.02")))
        // The method code's underscore prints as a space.
        assertTrue(lines.contains(row("DUITNOW QR", "22.48")))
        assertTrue(lines.contains("         *** VOIDED ***"))
        // With no tax or service charge in the JSON, neither row is printed.
        assertFalse(lines.any { it.startsWith("SST") || it.startsWith("Service") })
        assertEquals("https://r/1", lines.last())
        // No line may pass the 32-character paper width.
        assertTrue(lines.all { it.length <= 32 })
        val noItems = JSONObject(r.toString()).apply { remove("items") }
        // A receipt without items fails with JSONException rather than printing an empty list.
        assertTrue(runCatching { Receipts.text(shop, noItems) }.exceptionOrNull() is JSONException)
    }

    @Test fun cashSlipHasTwoCopiesAndSimpleSlipsAreCentred() {
        val m = JSONObject().put("type", "PAYOUT").put("shop", "Kedai").put("title", "CASH OUT").put("ref", "CM-1")
            .put("shiftNumber", "S1").put("businessDate", "2026-12-16").put("createdAt", "2026-12-16T09:05:00")
            .put("staff", "Aina").put("amountCents", 5000).put("reason", "Petty cash")
        val slip = Receipts.cashSlip(m)
        // The amount row appears once in each of the two copies; the regex allows any run of
        // padding spaces.
        assertEquals(2, Regex("Cash out +50.00").findAll(slip).count())
        // The ISO business date prints as day/month/year.
        assertTrue(slip.contains(row("Business date", "16/12/2026")))
        // With no counter field in the JSON, the Counter row shows a dash.
        assertTrue(slip.contains(row("Counter", "-")))
        assertTrue(slip.contains("DRAWER COPY") && slip.contains("COPY WITH REMOVAL") && !slip.contains("COPY WITH CASH IN"))
        // put changes m itself, so the same slip JSON becomes a PAYIN and its amount row is
        // relabelled.
        assertTrue(Receipts.cashSlip(m.put("type", "PAYIN")).contains("Cash in"))
        val simple = Receipts.simple("Kedai", "NO SALE", listOf("Date" to "16/12/2026 09:05")).lines()
        // Centred title lines between 32-dash rules, then label and value padded to 32 (4 + 12
        // spaces + 16), then an empty last element from the trailing newline.
        assertEquals(listOf(" ".repeat(13) + "Kedai", "-".repeat(32), " ".repeat(12) + "NO SALE", "-".repeat(32),
            "Date" + " ".repeat(12) + "16/12/2026 09:05", ""), simple)
    }

    @Test fun profileDefaultsAndCounterGrants() {
        val base = JSONObject().put("user", JSONObject().put("name", "Aina")).put("shop", JSONObject().put("name", "Kedai"))
            .put("outlet", JSONObject().put("name", "Bangsar"))
        // Only names for user, shop and outlet are given, so every other profile field falls back
        // to its default.
        val me = Me.from(base)
        assertEquals("Staff", me.rank); assertEquals(1000, me.discountLimitBps); assertEquals("out", me.clockState)
        // With no counter object, the first four grants are on and the last four are off.
        assertEquals(CounterAccess(true, true, true, true, false, false, false, false), me.counter)
        assertFalse(me.deviceReady || me.canSell || me.backOffice.any); assertNull(me.shift)
        val partial = Me.from(JSONObject(base.toString()).put("counter", JSONObject().put("noSale", true))
            .put("reasons", JSONObject().put("PAYOUT", JSONArray().put("Petty cash"))))
        // A counter object that sets only noSale turns the other defaults off, leaving just the
        // seventh grant on.
        assertEquals(CounterAccess(false, false, false, false, false, false, true, false), partial.counter)
        assertEquals(listOf("Petty cash"), partial.reasons["PAYOUT"])
        // Outlet is required: without it Me.from throws JSONException.
        assertTrue(runCatching { Me.from(JSONObject(base.toString()).apply { remove("outlet") }) }.exceptionOrNull() is JSONException)
    }
}
