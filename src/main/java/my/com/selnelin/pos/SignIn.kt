/*
 * Posts trimmed credentials, then stores the returned token and refreshes; SESSION_ACTIVE instead
 * records a takeover with the untrimmed inputs, while other ApiExceptions propagate.
 */
package my.com.selnelin.pos

import kotlinx.coroutines.flow.update
import org.json.JSONObject

/** Sign in; if another session is already active, stage the takeover instead. */
suspend fun signIn(employeeId: String, pin: String, force: Boolean, model: PosViewModel) {
    val json = try {
        model.api.post("/api/v1/auth/login", JSONObject()
            .put("employeeId", employeeId.trim()).put("pin", pin.trim()).put("ask", true).put("force", force))
    } catch (e: ApiException) {
        if (e.code == "SESSION_ACTIVE") {
            model._ui.update { it.copy(takeover = Takeover(employeeId, pin, e.message)) }
            return
        } else throw e
    }
    // getString throws when no token is returned, which skips the refresh.
    model.store.sessionToken = json.getString("token")
    model.refresh()
}
