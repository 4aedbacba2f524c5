/*
 * Builds plain-text slips for a 32-column printer from JSON objects: a figures-only slip, a
 * two-copy cash in/out slip and a sale receipt. Every row passes through line or center, which
 * keep text within W, and every cent amount goes through rm. The builders keep no state and return
 * the whole slip as one string.
 */
package my.com.selnelin.pos

import org.json.JSONObject
import java.util.Locale

// Plain-text thermal receipt.
object Receipts {
    /**
     * Shared by line, center and every rule, so changing it reflows all slips.
     */
    private const val W = 32 // chars per line

    private fun line(left: String, right: String): String {
        // Left text is cut to leave at least one space before the right text; with "Subtotal" (8)
        // and "12.50" (5), maxL is 26, the label is padded to 27 and the row is exactly 32 wide.
        val maxL = W - right.length - 1
        val l = if (left.length > maxL) left.take(maxL) else left
        return l.padEnd(W - right.length) + right
    }

    private fun center(s: String): String {
        val t = s.take(W)
        // Only leading spaces are added, and an odd leftover goes to the right: "Signature" (9)
        // gets 11 spaces in front.
        val pad = (W - t.length) / 2
        return " ".repeat(pad) + t
    }

    /**
     * Locale.US keeps a period as the decimal mark whatever the device locale; 1250 becomes
     * "12.50" and -5 becomes "-0.05".
     */
    private fun rm(cents: Long): String = String.format(Locale.US, "%.2f", cents / 100.0)

    /** Simple figures-only slip. */
    fun simple(shop: String, title: String, lines: List<Pair<String, String>>): String =
        buildString {
            appendLine(center(shop))
            appendLine("-".repeat(W))
            appendLine(center(title))
            appendLine("-".repeat(W))
            lines.forEach { (k, v) -> appendLine(line(k, v)) }
        }

    // One copy of the cash in/out slip, ending with the given heading.
    private fun cashSlipCopy(m: JSONObject, heading: String): String {
        val payin = m.optString("type") == "PAYIN"
        return buildString {
            appendLine(center(m.optString("shop")))
            appendLine(center(m.optString("outlet")))
            appendLine("-".repeat(W))
            appendLine(center(m.optString("title")))
            appendLine("-".repeat(W))
            appendLine(line("Ref.", m.optString("ref")))
            appendLine(line("Shift no.", m.optString("shiftNumber")))
            appendLine(line("Counter", m.optStringOrNull("counter") ?: "-"))
            appendLine(
                line(
                    "Business date",
                    m.optString("businessDate").split("-").reversed().joinToString("/"),
                ),
            )
            // Keeps the first 16 characters of an ISO timestamp, down to minutes, and swaps the T
            // for a space.
            appendLine(line("Date", m.optString("createdAt").take(16).replace('T', ' ')))
            appendLine(line("Staff", m.optString("staff")))
            appendLine("-".repeat(W))
            appendLine(
                line(
                    if (payin) "Cash in" else "Cash out",
                    rm(m.optLong("amountCents")),
                ),
            )
            m.optStringOrNull("reason")?.let { appendLine("Reason: $it") }
            appendLine()
            appendLine()
            appendLine(center("_______________"))
            appendLine(center("Signature"))
            appendLine(center(heading))
        }
    }

    // Drawer copy followed by the second copy, separated by a rule.
    fun cashSlip(m: JSONObject): String {
        // Any type other than PAYIN is labelled as a removal on the second copy.
        val mark = if (m.optString("type") == "PAYIN") "COPY WITH CASH IN" else "COPY WITH REMOVAL"
        return cashSlipCopy(m, "DRAWER COPY") +
            "\n" + "=".repeat(W) + "\n\n" +
            cashSlipCopy(m, mark)
    }

    fun text(shop: JSONObject, r: JSONObject): String = buildString {
        appendLine(center(shop.optString("name")))
        // A multi-line address is centred one line at a time.
        shop.optStringOrNull("address")?.lines()?.forEach { appendLine(center(it)) }
        shop.optStringOrNull("phone")?.let { appendLine(center("Tel $it")) }
        shop.optStringOrNull("sstNo")?.let { appendLine(center("SST $it")) }
        shop.optStringOrNull("receiptHeader")?.let { appendLine(center(it)) }
        appendLine("-".repeat(W))
        appendLine(line("Receipt", r.optString("number")))
        appendLine(line("Date", r.optString("date").take(16).replace('T', ' ')))
        appendLine(line("Outlet", r.optString("outlet")))
        appendLine(line("Cashier", r.optString("cashier")))
        appendLine("-".repeat(W))

        val items = r.getJSONArray("items")
        for (i in 0 until items.length()) {
            val it = items.getJSONObject(i)
            appendLine(it.optString("name").take(W))
            // Detail is indented two spaces and cut to W - 2 so the row still fits.
            it.optStringOrNull("detail")?.let { d -> appendLine("  " + d.take(W - 2)) }
            appendLine(
                line(
                    "  ${it.optInt("quantity")} x ${rm(it.optLong("unitPriceCents"))}",
                    rm(it.optLong("totalCents")),
                ),
            )
        }
        appendLine("-".repeat(W))
        appendLine(line("Subtotal", rm(r.optLong("subtotalCents"))))
        // Discount, service charge and SST rows appear only when positive.
        if (r.optLong("discountCents") > 0) {
            appendLine(line("Discount", "-${rm(r.optLong("discountCents"))}"))
        }
        if (r.optLong("serviceChargeCents") > 0) {
            appendLine(line("Service charge", rm(r.optLong("serviceChargeCents"))))
        }
        if (r.optLong("taxCents") > 0) {
            appendLine(line("SST", rm(r.optLong("taxCents"))))
        }
        // Rounding can be negative, so it prints for any non-zero value.
        if (r.optLong("roundingCents") != 0L) {
            appendLine(line("Rounding", rm(r.optLong("roundingCents"))))
        }
        appendLine(line("TOTAL (RM)", rm(r.optLong("totalCents"))))

        val pays = r.getJSONArray("payments")
        for (i in 0 until pays.length()) {
            val p = pays.getJSONObject(i)
            // Method names have underscores shown as spaces; received and change rows appear only
            // when those keys are present.
            appendLine(line(p.optString("method").replace('_', ' '), rm(p.optLong("amountCents"))))
            p.optLongOrNull("tenderedCents")?.let { appendLine(line("  Received", rm(it))) }
            p.optLongOrNull("changeCents")?.let { appendLine(line("  Change", rm(it))) }
        }

        if (r.optString("status") == "VOIDED") {
            appendLine(center("*** VOIDED ***"))
        }
        appendLine("-".repeat(W))
        shop.optStringOrNull("receiptFooter")?.let { appendLine(center(it)) }
        appendLine(center("Digital receipt:"))
        // Uses append rather than appendLine, so the text ends without a trailing newline.
        append(r.optString("receiptUrl"))
    }
}
