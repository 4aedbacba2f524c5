package my.com.selnelin.pos.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Opens the sale in the detail dialog. */
internal class OpenSaleAction(
    private val sale: JSONObject,
    private val open: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A missing id gives optString's default instead of throwing.
        open.value = sale.optString("id")
    }
}
