/*
 * Wraps the app's UI in a display-scaling layer and provides a dialog that shows device screen
 * details and edits the scaling preferences. WithDisplay reads the shared DisplayState.prefs and,
 * unless the device is being followed, rebuilds LocalDensity from the inherited one using the UI
 * and text percentages. DisplaySettingsDialog reads the same prefs to draw its switch and chips,
 * and writes every change back through DisplayState.update with a copied DisplayPrefs. Because
 * WithDisplay and the dialog both read DisplayState.prefs.value, an update recomposes both, so the
 * scaling takes effect while the dialog is still open.
 */
package my.com.selnelin.pos.ui

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Applies the user's display preferences app-wide. It re-derives the LOCAL [Density] so
 * every dp size — and therefore every composable, since the whole tree is resolved in dp —
 * scales together:
 *  - screen size   = the device's real density while following the device; otherwise the
 *    device density × the UI-size setting.
 *  - text size     = the device's font scale × the text-size setting (so it honours the
 *    Android accessibility font setting too).
 * Sp values follow automatically because they resolve through this same local Density.
 */
@Composable
fun WithDisplay(content: @Composable () -> Unit) {
    val prefs = DisplayState.prefs.value   // recomposes the app when a setting changes
    // When following the device, content composes with the inherited density untouched, so neither
    // uiPercent nor textPercent has any effect in this mode.
    if (prefs.followDevice) { content(); return }
    val base = LocalDensity.current
    // Example: a base density of 2.0 with uiPercent 125 gives 2.5, and a fontScale of 1.15 with
    // textPercent 110 gives 1.265. The dp and sp sizes inside content grow by those factors.
    val scaled = Density(
        density = base.density * prefs.uiPercent / 100f,
        fontScale = base.fontScale * prefs.textPercent / 100f
    )
    // The override reaches only the composables inside content, and everything below them inherits
    // the scaled Density.
    CompositionLocalProvider(LocalDensity provides scaled, content = content)
}

/**
 * "Display settings" modal — a reference of what the device reports about its
 * screen + config, alongside Zortec's own display controls (follow device, a global screen
 * size % and a global text size %, both applied instantly by [WithDisplay]).
 */
@Composable
fun DisplaySettingsDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val config = LocalConfiguration.current
    // These metrics come from the context's resources, not from LocalDensity, so the diagnostics
    // show the device's own values even while WithDisplay scales the app.
    val dm = ctx.resources.displayMetrics
    // Reading prefs here makes the dialog recompose after each DisplayState.update, which
    // refreshes the switch and the chip selection.
    val prefs = DisplayState.prefs.value

    // ---- live device diagnostics ----
    val refreshRate = runCatching {
        // Context.display is used from API 30. Older versions use the deprecated
        // WindowManager.defaultDisplay. Any exception thrown here falls through to the 60 Hz
        // default.
        val d = if (Build.VERSION.SDK_INT >= 30) ctx.display
        else @Suppress("DEPRECATION") (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // A null display also reports 60 Hz, so the header always shows some rate.
        d?.refreshRate ?: 60f
    }.getOrDefault(60f)
    val ramGb = runCatching {
        val mi = ActivityManager.MemoryInfo()
        (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        // totalMem is in bytes, and dividing by 1024 three times gives GiB, so 4294967296 becomes
        // 4.0. If the lookup fails, the line shows 0.0 GB.
        mi.totalMem / 1024.0 / 1024 / 1024
    }.getOrDefault(0.0)
    // The SoC fields exist only from API 31. trim removes the joining space when one of the two
    // values is empty, and older devices show Build.HARDWARE instead.
    val chipset = if (Build.VERSION.SDK_INT >= 31)
        "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}".trim() else Build.HARDWARE

    // Turning off the platform default width lets the Surface below size itself: 94% of the
    // available width, but never more than 640 dp.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxWidth(0.94f),
            shape = RoundedCornerShape(20.dp),
            color = Color.White
        ) {
            // The header and footer keep their natural height. The body's weight(1f, fill = false)
            // lets it shrink and scroll when the dialog is too tall, so Reset and Done stay
            // visible.
            Column {
                // ---- branded header ----
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Brush.horizontalGradient(listOf(Ink, Color(0xFF231C10))))
                        .padding(horizontal = 24.dp, vertical = 18.dp)
                ) {
                    Text("ZORTEC", color = Gold, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("Display settings", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Zortec follows this device's Display size and Font size (Android Settings › Display). Adjust it here to suit you.",
                        color = Color(0xFFCFC8B8), fontSize = 12.5.sp
                    )
                }
                Spacer(
                    Modifier.fillMaxWidth().height(3.dp)
                        .background(Brush.horizontalGradient(listOf(Brand, Gold, Brand)))
                )

                // ---- scrollable body ----
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 18.dp)
                ) {
                    // ===== This device =====
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Slate50, RoundedCornerShape(14.dp))
                            .padding(16.dp)
                    ) {
                        Text("THIS DEVICE", color = Brand, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
                        // toInt truncates the rate, so 59.94 Hz shows as 59 Hz.
                        Text(
                            "${dm.widthPixels} × ${dm.heightPixels}  ·  ${dm.densityDpi} dpi  ·  ${refreshRate.toInt()} Hz",
                            color = Slate900, fontSize = 19.sp, fontWeight = FontWeight.SemiBold
                        )
                        // This compares the current dpi with the device's stable dpi. For example,
                        // 480 / 420 × 100 shows 114%. coerceAtLeast(1) prevents a division by zero
                        // if the stable value is 0.
                        val dp = String.format("%.0f", 100f * dm.densityDpi / DisplayMetrics.DENSITY_DEVICE_STABLE.coerceAtLeast(1))
                        // A fontScale of 1.3 formats as "130".
                        val fs = String.format("%.0f", 100f * config.fontScale)
                        Text(
                            "Workspace ${config.screenWidthDp} × ${config.screenHeightDp} dp  ·  Display size $dp%  ·  Font size $fs%",
                            color = Slate500, fontSize = 12.5.sp
                        )
                        Spacer(Modifier.height(6.dp))
                        // Capitalises only the first character of the manufacturer name and leaves
                        // the rest unchanged.
                        val make = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
                        Text(
                            "$make ${Build.MODEL}  ·  Android ${Build.VERSION.RELEASE}  ·  $chipset  ·  ${String.format("%.1f", ramGb)} GB RAM",
                            color = Slate500, fontSize = 12.5.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an
                        // Activity. runCatching swallows the failure when no activity handles the
                        // settings intent, so the tap then does nothing.
                        TextButton(onClick = {
                            runCatching { ctx.startActivity(Intent(Settings.ACTION_DISPLAY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }) { Text("Open Android display settings") }
                    }

                    Spacer(Modifier.height(18.dp))

                    // ===== Follow this device =====
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Follow this device", color = Slate900, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text("Use Android's Display size and Font size, like other apps (recommended).",
                                color = Slate500, fontSize = 12.5.sp)
                        }
                        // Toggling copies the current prefs, so uiPercent and textPercent are
                        // kept. Switching back off restores the last chosen sizes.
                        Switch(
                            checked = prefs.followDevice,
                            onCheckedChange = { DisplayState.update(ctx, prefs.copy(followDevice = it)) },
                            colors = SwitchDefaults.colors(checkedTrackColor = Brand)
                        )
                    }

                    Spacer(Modifier.height(16.dp))

                    // ===== Screen size (independent) =====
                    val dim = if (prefs.followDevice) Slate500 else Slate900
                    // The heading is dimmed while following the device, but the chips stay
                    // clickable. Picking one also sets followDevice to false.
                    Text("Display size in Zortec", color = dim, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("Buttons, cards and spacing. Larger is easier to tap; smaller shows more products.",
                        color = Slate500, fontSize = 12.5.sp)
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A chip is marked selected only when not following the device and its
                        // value equals the stored percent. While following, no chip appears
                        // selected.
                        DisplayPrefs.UiSizes.forEach { p ->
                            val sel = !prefs.followDevice && prefs.uiPercent == p
                            SizeChip("$p%", sel) {
                                // This writes a new prefs object with the tapped size. textPercent
                                // keeps its current value, so the two sizes stay independent.
                                DisplayState.update(ctx, prefs.copy(followDevice = false, uiPercent = p))
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    // ===== Text size (independent) =====
                    Text("Text size in Zortec", color = dim, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("On top of Android's Font size.", color = Slate500, fontSize = 12.5.sp)
                    Spacer(Modifier.height(6.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Works the same way as the screen-size chips, but compares and writes
                        // textPercent and leaves uiPercent unchanged.
                        DisplayPrefs.TextSizes.forEach { p ->
                            val sel = !prefs.followDevice && prefs.textPercent == p
                            SizeChip("$p%", sel) {
                                DisplayState.update(ctx, prefs.copy(followDevice = false, textPercent = p))
                            }
                        }
                    }
                }

                // ---- footer ----
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFF7F5F0))
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Replaces all settings with a freshly constructed DisplayPrefs, so the result
                    // is whatever that constructor defaults to.
                    TextButton(onClick = { DisplayState.update(ctx, DisplayPrefs()) }) { Text("Reset") }
                    Spacer(Modifier.weight(1f))
                    // Done only dismisses the dialog. Every change has already been saved through
                    // DisplayState.update when it was made.
                    Button(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Brand)
                    ) { Text("Done") }
                    // Leaves a small gap after Done, inside the footer's own padding.
                    Spacer(Modifier.width(4.dp))
                }
            }
        }
    }
}

/**
 * The chip's selected flag drives both the label weight and the colours. Tapping an already
 * selected chip still calls onClick, which writes the same prefs again.
 */
@Composable
private fun SizeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = Ink,
            selectedLabelColor = Gold
        )
    )
}
