/*
 * Sends JSON requests to the backend and returns the parsed reply. get and post both go through
 * send, which runs the blocking OkHttp call on the IO dispatcher, attaches the session and device
 * tokens from SecureStore, and stores any deviceToken the server returns. Failed replies and
 * IOExceptions both surface as ApiException.
 */
package my.com.selnelin.pos

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** JVM system property that points the app at another server (the stub server in tests). */
const val API_BASE_PROPERTY = "selnelin.api.base"

/** JSON HTTP client with session/device headers; server and network errors
 *  are normalized to [ApiException]. */
class Api(private val store: SecureStore) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val json = "application/json; charset=utf-8".toMediaType()
    private val base = System.getProperty(API_BASE_PROPERTY) ?: "https://pos.example"

    suspend fun get(path: String): JSONObject = send("GET", path, null)
    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject =
        send("POST", path, body)

    private suspend fun send(method: String, path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$base$path")
                .header("x-selnelin-app", "android:${BuildConfig.VERSION_NAME}")
                .header("Accept", "application/json")
            store.sessionToken?.let { req.header("Authorization", "Bearer $it") }
            store.deviceToken?.let { req.header("x-selnelin-device", it) }
            if (method == "POST") {
                // A POST with no body still sends an empty JSON object.
                req.post((body ?: JSONObject()).toString().toRequestBody(json))
            } else {
                req.get()
            }
            try {
                http.newCall(req.build()).execute().use { resp ->
                    val text = resp.body.string()
                    // An empty or non-JSON body becomes an empty object, so a 2xx reply with no
                    // JSON yields {}.
                    val parsed = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                    // Runs before the status check, so a token sent with an error reply is stored
                    // too.
                    parsed.optString("deviceToken").takeIf { it.isNotEmpty() }
                        ?.let { store.deviceToken = it }
                    if (!resp.isSuccessful) {
                        val err = parsed.optJSONObject("error")
                        // Fallbacks apply only without an error object: a 503 with a plain-text
                        // body gives code HTTP_503.
                        throw ApiException(
                            err?.optString("code") ?: "HTTP_${resp.code}",
                            err?.optString("message") ?: "Server error (${resp.code}). Try again.",
                            resp.code
                        )
                    }
                    parsed
                }
            } catch (e: IOException) {
                // Status 0 marks no response; ApiException is not an IOException, so server errors
                // thrown above pass through.
                throw ApiException("OFFLINE", "No connection. Check the Wi-Fi or mobile data and try again.", 0)
            }
        }
}
