/*
 * Checks that Api turns server error answers and failed connections into ApiException values, and
 * that session and device tokens travel in request headers and come back from a response body even
 * when the call fails. Each test points Api at a base URL through a system property, which fail
 * sets before the call and clear removes after every test.
 */
package my.com.selnelin.pos

import org.robolectric.RuntimeEnvironment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import my.com.selnelin.pos.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val store = SecureStore(RuntimeEnvironment.getApplication())

    @After fun clear() { System.clearProperty(API_BASE_PROPERTY) }

    private fun fail(base: String, call: suspend Api.() -> Unit): ApiException {
        System.setProperty(API_BASE_PROPERTY, base)
        // The call is expected to throw; a call that succeeds leaves null, and null or an
        // exception of another type fails the cast, which fails the test.
        return runBlocking { runCatching { Api(store).call() }.exceptionOrNull() as ApiException }
    }

    @Test fun serverErrorsAndNoConnectionBecomeApiExceptions() {
        StubServer(StubServer.load()).use { s ->
            fail(s.baseUrl) { get("/api/v1/me") }.run {
                assertEquals(listOf("SIGN_IN_REQUIRED", "Your session has ended. Sign in again.", "401"), listOf(code, message, "$status"))
            }
            // An answer without the error object (here an empty 404) gets the generic message.
            fail(s.baseUrl) { get("/files/none") }.run {
                assertEquals(listOf("HTTP_404", "Server error (404). Try again."), listOf(code, message))
            }
        }
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the connection is refused and Api reports OFFLINE with status 0.
        val closed = ServerSocket(0).use { it.localPort }
        fail("http://127.0.0.1:$closed") { post("/api/v1/checkout") }.run {
            assertEquals(listOf("OFFLINE", "0"), listOf(code, "$status"))
        }
    }

    @Test fun tokensTravelBothWaysEvenOnAnError() {
        var seen = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                seen = "${ex.requestHeaders.getFirst("Authorization")}|${ex.requestHeaders.getFirst("x-selnelin-device")}"
                // The 403 body carries a new device token alongside the error object, so the token
                // must be read from a failed answer too.
                val body = """{"deviceToken":"dev-new","error":{"code":"NOPE","message":"No."}}""".toByteArray()
                ex.sendResponseHeaders(403, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        store.sessionToken = "sess-1"; store.deviceToken = "dev-old"
        val e = fail("http://127.0.0.1:${server.address.port}") { post("/api/v1/quote", JSONObject()) }
        server.stop(0)
        assertEquals("NOPE", e.code)
        assertEquals("Bearer sess-1|dev-old", seen)
        // The device token from the error body has replaced the stored "dev-old".
        assertEquals("dev-new", store.deviceToken)
    }
}
