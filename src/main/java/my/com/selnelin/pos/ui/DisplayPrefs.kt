package my.com.selnelin.pos.ui

import android.content.Context

// Display-size/zoom preferences, stored locally on the device.
data class DisplayPrefs(
    val followDevice: Boolean = true,   // mirror the device "display size" setting
    val uiPercent: Int = 100,           // override: manual UI scale
    val textPercent: Int = 100,         // override: manual text scale
) {
    /**
     * Mode 0 is private to this app. apply() writes in the background, and the keys must match
     * those read in load().
     */
    fun save(ctx: Context) = ctx.getSharedPreferences(FILE, 0).edit()
        .putBoolean("follow", followDevice).putInt("ui", uiPercent).putInt("text", textPercent).apply()

    companion object {
        private const val FILE = "zq_display"
        fun load(ctx: Context): DisplayPrefs = ctx.getSharedPreferences(FILE, 0).let {
            // These fallbacks equal the constructor defaults, so a device with nothing saved loads
            // DisplayPrefs().
            DisplayPrefs(it.getBoolean("follow", true), it.getInt("ui", 100), it.getInt("text", 100))
        }
        val UiSizes = listOf(85, 90, 100, 110, 125, 140)
        val TextSizes = listOf(85, 100, 115, 130)
    }
}
