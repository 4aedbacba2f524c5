/*
 * Builds an immutable Me value from a JSON object describing the signed-in user, their shop,
 * outlet, device, shift, clock state and sale limits. The companion's from reads each key with
 * org.json getters. Nested objects go to the BackOffice, Shift and CounterAccess factories, which
 * may receive null. Missing "shop", "user" or "outlet" objects make getJSONObject throw
 * JSONException, while other keys fall back to defaults.
 */
package my.com.selnelin.pos

import org.json.JSONObject
import kotlin.sequences.asSequence

/** The device and cashier facts, parsed from a JSON object. */
data class Me(
    val userName: String,
    val role: String,
    val rank: String,                 // falls back to "Staff" when blank
    val shopName: String,
    val outletName: String,
    val deviceReady: Boolean,
    val deviceLabel: String?,
    val deviceMessage: String?,
    val posBlocked: String?,
    val canSell: Boolean,
    val shiftBlocked: String?,
    val needsFloat: Boolean,
    val hoursLabel: String,
    val closingTime: String,          // business hours close time
    val serviceChargeBps: Int,
    val discountLimitBps: Int,
    val onlineEnabled: Boolean,
    val backOffice: BackOffice,
    val shift: Shift?,
    val subscriptionWarning: String?,
    val counter: CounterAccess,
    val clockState: String = "out",
    val clockSince: String? = null,
    val staffDiscountBps: Int,
    val reasons: Map<String, List<String>>,  // code → reason strings
    val blindClose: Boolean,
) {
    companion object {
        /**
         * Reads the object in one pass and keeps no state, so calling it again with the same JSON
         * gives an equal Me.
         */
        fun from(o: JSONObject): Me {
            // Device is optional, so deviceLabel and deviceMessage become null when the "device"
            // object is absent.
            val device = o.optJSONObject("device")
            // Required, and read once for both the shop name and serviceChargeBps.
            val shop = o.getJSONObject("shop")
            // Missing keys take these defaults: false for booleans, 0 for serviceChargeBps and
            // staffDiscountBps, and 1000 for discountLimitBps. hoursLabel and closingTime become
            // "" without "businessHours", and clockState becomes "out" without "clock". reasons
            // maps each key of the "reasons" object to its array's strings, or is empty when
            // "reasons" is absent.
            return Me(
                userName = o.getJSONObject("user").optString("name"),
                role = o.optString("role"),
                rank = o.optString("rank").ifBlank { "Staff" },
                shopName = shop.optString("name"),
                outletName = o.getJSONObject("outlet").optString("name"),
                deviceReady = o.optBoolean("deviceReady"),
                deviceLabel = device?.optStringOrNull("label"),
                deviceMessage = device?.optStringOrNull("message"),
                posBlocked = o.optStringOrNull("posBlocked"),
                canSell = o.optBoolean("canSell"),
                shiftBlocked = o.optStringOrNull("shiftBlocked"),
                needsFloat = o.optBoolean("needsFloat"),
                hoursLabel = o.optJSONObject("businessHours")?.optString("label") ?: "",
                closingTime = o.optJSONObject("businessHours")?.optString("close") ?: "",
                serviceChargeBps = shop.optInt("serviceChargeBps"),
                discountLimitBps = o.optInt("discountLimitBps", 1000),
                onlineEnabled = o.optBoolean("onlineEnabled"),
                backOffice = BackOffice.from(o.optJSONObject("backOffice")),
                shift = Shift.from(o.optJSONObject("shift")),
                subscriptionWarning = o.optJSONObject("subscription")?.optStringOrNull("warning"),
                counter = CounterAccess.from(o.optJSONObject("counter")),
                clockState = o.optJSONObject("clock")?.optString("state", "out") ?: "out",
                clockSince = o.optJSONObject("clock")?.optStringOrNull("since"),
                staffDiscountBps = o.optInt("staffDiscountBps"),
                reasons = o.optJSONObject("reasons")?.let { r ->
                    r.keys().asSequence().associateWith { code -> r.optJSONArray(code).strings() }
                } ?: emptyMap(),
                blindClose = o.optBoolean("blindClose"),
            )
        }
    }
}
