package my.com.selnelin.pos

import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/// Checks an online bill (asking the server to refresh it when requested) and applies the result.
/// Errors are only reported when a refresh was requested.
suspend fun checkOnline(refresh: Boolean, model: PosViewModel, bill: OnlineBill) {
    try {
        val json = if (refresh) {
            model.api.post("/api/v1/checkout/online/${bill.saleId}", JSONObject().put("action", "refresh"))
        } else {
            model.api.get("/api/v1/checkout/online/${bill.saleId}")
        }
        // Reached only when the request succeeds.
        model.applyOnline(bill, json)
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        if (refresh) model.setError(e)
    }
}
