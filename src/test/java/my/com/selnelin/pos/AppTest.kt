package my.com.selnelin.pos

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.test.StandardTestDispatcher
import org.robolectric.RuntimeEnvironment
import androidx.test.ext.junit.runners.AndroidJUnit4
import my.com.selnelin.pos.stub.Host
import my.com.selnelin.pos.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs MainActivity against the stub server, on a seed of the tests' own that lists this device. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    /** Effects run on a queued test dispatcher that the rule drives from the main thread, so that an
     *  effect resumes there after a network call, as on a device (the rule's default resumes it on the
     *  network thread, and a state written there was sometimes never shown). */
    @get:Rule val ui = createEmptyComposeRule(StandardTestDispatcher())
    lateinit var host: Host
    val server get() = host.server

    /** [listed]: the seed lists this device (its licence); [float]: the counter is open with RM 200. No service charge. */
    fun start(listed: Boolean = true, float: Boolean = true, edit: JSONObject.() -> Unit = {}) {
        val seed = StubServer.load()
        if (listed) seed.put("devices", JSONArray().put(JSONObject().put("token", DEVICE).put("label", "Counter 1")))
        if (float) seed.put("openShift", JSONObject().put("floatCents", 20_000))
        seed.getJSONObject("shop").put("serviceChargeBps", 0)
        seed.edit()
        host = Host(ui).start(seed, DEVICE)
    }

    @After fun stop() { if (::host.isInitialized) host.close() }

    /** The app's state, as the till's view model holds it. */
    val state: UiState get() {
        var st: UiState? = null
        host.scenario!!.onActivity { st = ViewModelProvider(it)[PosViewModel::class.java].ui.value }
        return st!!
    }

    /** Waits for the running call to end. */
    fun settle() = ui.waitUntil(10_000) { ui.waitForIdle(); !state.busy }

    fun see(text: String, timeoutMs: Long = 10_000) = explain { host.waitText(text, substring = true, timeoutMs = timeoutMs) }

    /** A wait that times out tells what the screen showed. */
    private fun <T> explain(wait: () -> T): T = try { wait() } catch (e: Throwable) { throw AssertionError("On screen: " + host.texts(), e) }
    fun gone(text: String) = explain {
        ui.waitUntil(10_000) { ui.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    }
    fun field(label: String): SemanticsNodeInteraction = ui.onNode(hasSetTextAction() and hasText(label))
    /** Types into the field labelled [label], once there is one. */
    fun type(label: String, text: String) {
        waitFor(hasSetTextAction() and hasText(label))
        field(label).performTextInput(text)
    }
    /** Clicks the last (topmost) enabled node showing [text], once there is one. */
    fun click(text: String) {
        val button = hasText(text) and hasClickAction() and isEnabled()
        waitFor(button)
        ui.onAllNodes(button).onLast().performClick()
    }

    private fun waitFor(node: SemanticsMatcher) = explain { ui.waitUntil(10_000) { ui.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() } }

    fun signIn(id: String = "E001", pin: String = "111111") {
        see("Staff ID"); type("Staff ID", id); type("6-digit PIN", pin); click("Sign in")
    }

    /** Signed in at a ready counter, on the till. */
    fun till(edit: JSONObject.() -> Unit = {}) { start(edit = edit); signIn(); see("Tap or scan a product") }

    fun approve(id: String = "M001", pin: String = "999999") { type("Supervisor ID", id); type("Approval PIN", pin); click("Confirm") }

    /** The next activity the app starts (the share sheet, WhatsApp, the installer). */
    fun startedIntent(): Intent {
        var next: Intent? = null
        ui.waitUntil(10_000) { ui.waitForIdle(); next = nextIntent(); next != null }
        return next!!
    }

    fun nextIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** The text handed to the share sheet. */
    fun sharedText(): String = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    companion object { const val DEVICE = "dev-test-1" }
}
