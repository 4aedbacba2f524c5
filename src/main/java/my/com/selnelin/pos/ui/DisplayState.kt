/*
 * Keeps one app-wide Compose state of display preferences, filled from device storage by the first
 * init call and saved back on each update.
 */
package my.com.selnelin.pos.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object DisplayState {
    /**
     * Holds the DisplayPrefs defaults until init runs.
     */
    val prefs: MutableState<DisplayPrefs> = mutableStateOf(DisplayPrefs())
    private var loaded = false
    fun init(ctx: Context) {
        // Only the first call loads, so later calls keep any value update has set since.
        if (loaded) return; loaded = true
        prefs.value = DisplayPrefs.load(ctx)
    }
    fun update(ctx: Context, p: DisplayPrefs) { prefs.value = p; p.save(ctx) }
}
