/*
 * STAND-IN for the device that hosts the app: starts the stub server, points the app at it,
 * launches MainActivity under Robolectric, and reads back what the screen shows (texts, a PNG).
 * The start command (StartApp) and the tests drive the app through it.
 */
package my.com.selnelin.pos.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment
import java.io.File
import my.com.selnelin.pos.API_BASE_PROPERTY
import my.com.selnelin.pos.MainActivity
import my.com.selnelin.pos.SecureStore
import org.json.JSONObject

class Host(private val ui: ComposeTestRule) : AutoCloseable {
    lateinit var server: StubServer
    var scenario: ActivityScenario<MainActivity>? = null
    val store by lazy { SecureStore(RuntimeEnvironment.getApplication()) }

    /** Starts the server on [seed]; a [deviceToken] is stored in the app as an activated device's would be. */
    fun start(seed: JSONObject, deviceToken: String? = null): Host {
        server = StubServer(seed)
        System.setProperty(API_BASE_PROPERTY, server.baseUrl)
        deviceToken?.let { store.deviceToken = it }
        return launch()
    }

    fun launch(): Host {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    /** Closes the activity and starts it again, as a restart of the app does. */
    fun restart(): Host {
        scenario?.close()
        return launch()
    }

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = ui.waitUntil(timeoutMs) {
        ui.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Every text on screen, in tree order. */
    fun texts(): List<String> {
        ui.waitForIdle()
        return ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    }

    /** Draws the activity's window into a PNG. */
    fun screenshot(file: File) {
        scenario!!.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.parentFile?.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    override fun close() {
        scenario?.close()
        server.close()
        System.clearProperty(API_BASE_PROPERTY)
    }
}
