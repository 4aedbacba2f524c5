/*
 * Holds an open shift's summary and builds it from a JSON object through the companion's from,
 * which returns null when given a null object.
 */
package my.com.selnelin.pos

import org.json.JSONObject

/** Open-shift summary. */
data class Shift(
    val id: String,
    val number: String,
    val name: String?,
    val openingFloatCents: Long,
    val expectedCashCents: Long,
    val salesCount: Int,
    val businessDate: String?,
) {
    companion object {
        /**
         * getString throws JSONException if id or number is absent, while optLong and optInt give
         * 0 for missing counts and amounts, so an absent salesCount reads as 0.
         */
        fun from(o: JSONObject?): Shift? = o?.let {
            Shift(
                id = it.getString("id"),
                number = it.getString("number"),
                name = it.optStringOrNull("name"),
                openingFloatCents = it.optLong("openingFloatCents"),
                expectedCashCents = it.optLong("expectedCashCents"),
                salesCount = it.optInt("salesCount"),
                businessDate = it.optStringOrNull("businessDate"),
            )
        }
    }
}
