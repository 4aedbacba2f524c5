/*
 * Represents an order discount as either a Percent holding bps or an Amount in cents, each writing
 * its own JSON.
 */
package my.com.selnelin.pos

import org.json.JSONObject

/** Order-level discount, serializable to JSON tagged by kind. */
sealed class Discount {
    data class Percent(val bps: Int) : Discount()
    data class Amount(val cents: Long) : Discount()

    /**
     * Because when covers every sealed subclass, adding a new kind fails to compile until it gets
     * a branch here.
     */
    fun json(): JSONObject = when (this) {
        is Percent -> JSONObject().put("kind", "PERCENT").put("bps", bps)
        is Amount -> JSONObject().put("kind", "AMOUNT").put("cents", cents)
    }
}
