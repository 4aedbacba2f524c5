/*
 * Maps the server's back-office grants into flags; any key that is missing or not true, or a null
 * payload, grants nothing.
 */
package my.com.selnelin.pos

import org.json.JSONObject

/** Back-office permissions — which back-office areas this device can use.
 *  Unknown/absent grants nothing. */
data class BackOffice(
    val sales: Boolean, val stock: Boolean, val stockAdjust: Boolean,
    val customers: Boolean, val customersEdit: Boolean, val eod: Boolean,
) {
    /**
     * stockAdjust and customersEdit are left out, so either alone does not make any true.
     */
    val any get() = sales || stock || customers || eod
    companion object {
        fun from(o: JSONObject?) = BackOffice(
            sales = o?.optBoolean("sales") == true,
            stock = o?.optBoolean("stock") == true,
            stockAdjust = o?.optBoolean("stockAdjust") == true,
            customers = o?.optBoolean("customers") == true,
            customersEdit = o?.optBoolean("customersEdit") == true,
            eod = o?.optBoolean("eod") == true,
        )
    }
}
