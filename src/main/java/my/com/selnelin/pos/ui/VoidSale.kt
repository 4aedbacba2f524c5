/*
 * Posts a void for one sale; on success it clears the mode and any error, shows a stock-returned
 * notice, bumps the reload counter and calls onChanged, while failures store the exception
 * message.
 */
package my.com.selnelin.pos.ui

import androidx.compose.runtime.MutableState
import my.com.selnelin.pos.PosViewModel
import org.json.JSONObject

internal suspend fun voidSale(
    model: PosViewModel,
    id: String,
    body: JSONObject,
    onChanged: () -> Unit,
    mode: MutableState<String?>,
    info: MutableState<String?>,
    error: MutableState<String?>,
    reload: MutableState<Int>,
) = runCatching {
    model.apiPost("/api/v1/sales/$id/void", body)
}.onSuccess {
    mode.value = null
    info.value = "Sale voided. Stock returned."
    error.value = null
    reload.value = reload.value + 1
    onChanged()
}.onFailure { error.value = it.message }
