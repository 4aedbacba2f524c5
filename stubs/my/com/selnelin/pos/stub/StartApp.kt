/*
 * The start command (see README): runs the app as a person would meet it, under Robolectric, against
 * the stub server with its shipped seed (stubs/seed.json). Prints the texts on screen and saves
 * target/screenshot.png. -Dstart.signIn=ID:PIN signs in first; -Dstart.activate=CODE then tries
 * that activation code. Named so that the plain test run leaves it out.
 */
package my.com.selnelin.pos.stub

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        Host(ui).start(StubServer.load()).use { host ->
            host.waitText("Sign in")
            System.getProperty("start.signIn")?.split(":")?.let { (id, pin) ->
                ui.onNode(hasSetTextAction() and hasText("Staff ID")).performTextInput(id)
                ui.onNode(hasSetTextAction() and hasText("6-digit PIN")).performTextInput(pin)
                ui.onNode(hasText("Sign in") and hasClickAction()).performClick()
                host.waitText("Activate this device")
            }
            System.getProperty("start.activate")?.let { code ->
                ui.onNode(hasSetTextAction() and hasText("Activation code")).performTextInput(code)
                ui.onNode(hasText("Activate") and hasClickAction()).performClick()
                host.waitText("activation code is not valid", substring = true)
            }
            println("---- on screen ----")
            host.texts().forEach(::println)
            host.screenshot(File("target/screenshot.png"))
            println("---- screenshot: target/screenshot.png ----")
        }
    }
}
