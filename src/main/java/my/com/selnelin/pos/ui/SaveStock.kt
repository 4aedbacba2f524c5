/*
 * Posts body to the stock endpoint for p's id. On success it shows the server's message, closes
 * the editor and increments reloadState so anything observing it reloads. On failure it records
 * the error message and still closes the editor.
 */
package my.com.selnelin.pos.ui

import androidx.compose.runtime.MutableState
import my.com.selnelin.pos.PosViewModel
import org.json.JSONObject

internal suspend fun saveStock(
  vm: PosViewModel,
  p: JSONObject,
  body: JSONObject,
  infoState: MutableState<String>,
  editingState: MutableState<JSONObject?>,
  reloadState: MutableState<Int>,
  errorState: MutableState<String?>,
) {
  runCatching {
    vm.apiPost("/api/v1/stock/${p.optString("id")}", body)
  }.onSuccess { res ->
    infoState.value = res.optString("message")
    editingState.value = null
    reloadState.value = reloadState.value + 1
  }.onFailure {
    errorState.value = it.message
    editingState.value = null
  }
}
