/*
 * Checks that a display size picked from the settings on the sign-in screen enlarges the UI at
 * once, is stored, and after a restart is both loaded from storage and shown as selected.
 */
package my.com.selnelin.pos

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.robolectric.RuntimeEnvironment
import my.com.selnelin.pos.ui.DisplayPrefs
import my.com.selnelin.pos.ui.DisplayState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplaySettingsTest : AppTest() {
    /**
     * The chosen size persists across restarts, so default prefs are saved after each test to keep
     * 125% from reaching later tests.
     */
    @After fun reset() = DisplayState.update(RuntimeEnvironment.getApplication(), DisplayPrefs())

    @Test fun aSizePickedFromSignInIsAppliedAndKept() {
        start()
        val field = hasText("Staff ID") and hasSetTextAction()
        see("Staff ID")
        // Height of the Staff ID text field before the change, used as the yardstick for the size
        // increase.
        val before = ui.onNode(field).fetchSemanticsNode().size.height
        click("Settings"); see("Display settings")
        click("125%")
        assertEquals(DisplayPrefs(false, 125, 100), DisplayState.prefs.value)
        click("Done"); gone("Display settings")
        assertTrue(ui.onNode(field).fetchSemanticsNode().size.height > before)
        host.restart()
        // Loading straight from storage after the restart proves the choice was written out, not
        // only held in memory.
        assertEquals(DisplayPrefs(false, 125, 100), DisplayPrefs.load(RuntimeEnvironment.getApplication()))
        click("Settings")
        // Matching both the text and a click action picks the 125% option itself, not some other
        // 125% label.
        ui.onNode(hasText("125%") and hasClickAction()).assertIsSelected()
    }
}
