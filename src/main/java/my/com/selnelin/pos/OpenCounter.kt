package my.com.selnelin.pos

import org.json.JSONObject

/// Opens the shift with the given counts, then refreshes.
suspend fun openCounter(counts: Map<Long, Int>, model: PosViewModel) {
    val obj = JSONObject()
    // JSON keys are strings, so each Long key is sent as decimal text, e.g. 500 -> "500".
    for ((raw, amount) in counts) obj.put(raw.toString(), amount)
    model.api.post("/api/v1/shift/open", JSONObject().put("counts", obj))
    model.refresh()
}
