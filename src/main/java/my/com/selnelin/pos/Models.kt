package my.com.selnelin.pos

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Malaysian cash denominations, descending. Cents. */
val DENOMINATIONS = listOf(10_000L, 5_000L, 2_000L, 1_000L, 500L, 100L, 50L, 20L, 10L, 5L)

fun denominationLabel(cents: Long): String = money(cents)

private val rm: NumberFormat =
    NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }

/** `RM 9.90` from integer cents. */
fun money(cents: Long): String = "RM " + rm.format(cents / 100.0)

/**
 * Parses user-entered ringgit ("9", "1.5", "9.90", "RM 9.90") to integer cents.
 * Optional RM prefix, commas dropped, up to 7 digits and ≤2 decimals. Returns null
 * for anything else.
 */
fun parseCents(text: String): Long? {
    val clean = text.trim().removePrefix("RM").trim().replace(",", "")
    return if (clean.isNotEmpty() && Regex("^\\d{1,7}(\\.\\d{1,2})?$").matches(clean)) {
        (clean.toDouble() * 100).roundToLong()
    } else null
}

/**
 * Money math. Integer cents throughout.
 */
fun priceCart(
    cart: List<CartLine>,
    discount: Discount?,
    cash: Boolean,
    serviceChargeBps: Int = 0,
    otherTendersCents: Long = 0,
): Totals {
    // Promo is clamped to the line's value so a bad promo cannot make a line negative.
    val promo = cart.sumOf { (it.promoCents).coerceIn(0, it.unit * it.qty) }
    val gross = cart.map { it.unit * it.qty - it.promoCents.coerceIn(0, it.unit * it.qty) }
    val grossSale = gross.sum()
    val discountApplied = when (discount) {
        is Discount.Percent -> jsRound(grossSale * minOf(discount.bps, 10_000) / 10_000.0)
        is Discount.Amount -> minOf(discount.cents, grossSale)
        null -> 0L
    }
    // Pro-rate the discount per line (floored); leftover cents go to the largest lines first.
    val per = gross.map { g -> if (grossSale > 0) Math.floorDiv(g * discountApplied, grossSale) else 0L }.toMutableList()
    var leftover = discountApplied - per.sum()
    val byGross = gross.indices.sortedWith { a, b -> gross[b].compareTo(gross[a]) }
    for (i in byGross) {
        if (leftover <= 0) break
        // A line never takes more discount than its own value.
        if (per[i] < gross[i]) { per[i]++; leftover-- }
    }
    val tax = cart.indices.sumOf { i -> jsRound((gross[i] - per[i]) * cart[i].product.taxRateBps / 10_000.0) }
    val serviceCharge = jsRound((grossSale - discountApplied) * max(0, serviceChargeBps) / 10_000.0)
    val total = (grossSale - discountApplied) + tax + serviceCharge
    val balanceDue = total - otherTendersCents
    // Cash rounds the balance still owed to the nearest 5 cents, e.g. 1,233 becomes 1,235 (+2) and
    // 1,232 becomes 1,230 (−2); non-cash or settled balances get none.
    val rounding = if (cash && balanceDue > 0) jsRound(balanceDue / 5.0) * 5 - balanceDue else 0L
    return Totals(
        grossSale, discountApplied, tax, serviceCharge, rounding, total,
        total + rounding, balanceDue + rounding, promo,
    )
}

/** Active cart with no discount and everyone cash — the payment screen's live header total. */
fun totalsOf(cart: List<CartLine>): Totals = priceCart(cart, null, true)

/** JS Math.round: floor(x + 0.5). */
private fun jsRound(x: Double): Long = floor(x + 0.5).toLong()

fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key) || !has(key)) null else optString(key).takeIf { it.isNotEmpty() }

@Throws(JSONException::class)
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }
