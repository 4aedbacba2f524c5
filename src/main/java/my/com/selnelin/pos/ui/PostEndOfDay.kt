package my.com.selnelin.pos.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import my.com.selnelin.pos.PosViewModel
import org.json.JSONObject

/** Closes the business day for the selected date and bumps the reload counter on success. */
internal suspend fun postEndOfDay(
    model: PosViewModel,
    date: MutableState<LocalDate>,
    info: MutableState<String?>,
    reload: MutableState<Int>,
    error: MutableState<String?>,
) = runCatching {
    // LocalDate.toString() sends the date in ISO yyyy-MM-dd form.
    val body = JSONObject().put("date", date.value.toString())
    model.apiPost("/api/v1/eod", body)
}.onSuccess {
    info.value = "Day closed \u00b7 statement ${it.optString("number")}"
    // Bumping the counter is how watchers know to reload after the close.
    reload.value = reload.value + 1
}.onFailure { error.value = it.message }
