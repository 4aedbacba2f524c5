/*
 * Posts a refund for one sale; on success it clears the mode and any error, shows the refund
 * number and formatted amount, bumps the reload counter and calls onChanged, and on failure it
 * stores the exception message.
 */
package my.com.selnelin.pos.ui

import androidx.compose.runtime.MutableState
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.money
import org.json.JSONObject

internal suspend fun refundSale(
    model: PosViewModel,
    id: String,
    body: JSONObject,
    onChanged: () -> Unit,
    mode: MutableState<String?>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    reload: MutableState<Int>,
) = runCatching {
    model.apiPost("/api/v1/sales/$id/refund", body)
}.onSuccess {
    mode.value = null
    info.value = "Refund ${it.optString("number")} \u00b7 ${money(it.optLong("amountCents"))}"
    error.value = null
    reload.value = reload.value + 1
    onChanged()
}.onFailure { error.value = it.message }
