package my.com.selnelin.pos

import org.json.JSONObject

/** Per-sales-counter staff permissions. An absent payload grants void, cancel,
 *  cash movement and EOD, but none of the other actions. */
data class CounterAccess(
    val voidItem: Boolean,
    val cancelSale: Boolean,
    val cashMovement: Boolean,
    val eod: Boolean,
    val staffPurchase: Boolean,   // off when the payload is absent
    val priceOverride: Boolean = false,
    val noSale: Boolean = false,
    // Return without the original receipt.
    val returnNoReceipt: Boolean = false,
) {
    companion object {
        fun from(o: JSONObject?): CounterAccess {
            // Without a payload, priceOverride, noSale and returnNoReceipt stay false by default.
            if (o == null) return CounterAccess(true, true, true, true, false)
            // With a payload present, every missing key reads false, so a partial payload grants
            // less than no payload at all.
            return CounterAccess(
                o.optBoolean("voidItem"),
                o.optBoolean("cancelSale"),
                o.optBoolean("cashMovement"),
                o.optBoolean("eod"),
                o.optBoolean("staffPurchase"),
                o.optBoolean("priceOverride"),
                o.optBoolean("noSale"),
                o.optBoolean("returnNoReceipt"),
            )
        }
    }
}
