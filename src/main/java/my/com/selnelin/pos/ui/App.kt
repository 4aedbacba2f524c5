/*
 * Draws the POS app's top-level Compose UI from the single state flow on PosViewModel, choosing
 * the loading, sign-in, activation, closed-counter or POS screen from st.screen. SelnelinApp
 * collects vm.ui, runs DisplayState.init once, and wraps everything in SelnelinTheme and
 * WithDisplay. Over the screen it shows an update banner, an end-of-shift takeover prompt, a shift
 * report slip or the display settings dialog, each only while its state field is non-null or its
 * local flag is set. The screens keep only the text being typed into them and pass every action
 * back to the view model as a callback. FormCard, ErrorText and PrimaryButton give the forms a
 * common frame, spacing and busy handling.
 */
package my.com.selnelin.pos.ui

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import my.com.selnelin.pos.BuildConfig
import my.com.selnelin.pos.DENOMINATIONS
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.R
import my.com.selnelin.pos.Screen
import my.com.selnelin.pos.money

@Composable
fun SelnelinApp(vm: PosViewModel) {
    // st holds the latest value emitted by vm.ui, and every read below recomposes when a new
    // snapshot arrives, so the screen choice and every overlay follow the view model without any
    // local copies.
    val st by vm.ui.collectAsState()
    val ctx = LocalContext.current
    // Runs DisplayState.init once, when SelnelinApp first enters composition, not on every
    // recomposition; the trailing true is only there to give remember a value to hold.
    remember { DisplayState.init(ctx); true }
    // This flag is kept here rather than in the view model, so it resets whenever SelnelinApp
    // leaves composition; both the POS screen's callback and the corner Settings button set it to
    // true.
    var showDisplaySettings by remember { mutableStateOf(false) }

    SelnelinTheme {
        WithDisplay {
            Surface(modifier = Modifier.fillMaxSize(), color = Slate50) {
                Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
                    // The banner is placed in the Column before the weighted Box, so it takes its
                    // own height and pushes the screen down rather than covering it.
                    st.update?.let { u ->
                        UpdateBanner(version = u.version, progress = st.updateProgress, onInstall = { vm.installUpdate() })
                    }

                    // weight(1f) gives the current screen all the height left after the banner,
                    // and the Box lets the Settings button overlap the screen's top-end corner.
                    Box(modifier = Modifier.weight(1f)) {
                        // Each branch turns fields of st.me into plain arguments; when me is null,
                        // the texts fall back to null or empty strings, and needsFloat is compared
                        // with true so a missing me counts as not needing a float.
                        when (st.screen) {
                            Screen.LOADING -> Centered { CircularProgressIndicator(color = Brand) }
                            Screen.LOGIN -> LoginScreen(
                                busy = st.busy, error = st.error,
                                note = st.closedShift,
                                onLogin = { id, pin -> vm.login(id, pin) },
                            )
                            Screen.ACTIVATE -> ActivateScreen(
                                busy = st.busy, error = st.error,
                                deviceMessage = st.me?.deviceMessage,
                                shop = st.me?.shopName,
                                onActivate = { code -> vm.activate(code) },
                                onRetry = { vm.refresh() },
                                onLogout = { vm.logout() },
                            )
                            Screen.COUNTER_CLOSED -> CounterClosedScreen(
                                busy = st.busy, error = st.error,
                                outlet = st.me?.outletName ?: "",
                                hours = st.me?.hoursLabel ?: "",
                                message = st.me?.shiftBlocked,
                                needsFloat = st.me?.needsFloat == true,
                                onFloat = { counts -> vm.openCounter(counts) },
                                onRefresh = { vm.refresh() },
                                onLogout = { vm.logout() },
                            )
                            // Unlike the other screens, the POS screen gets the view model and the
                            // whole state instead of separate values and callbacks.
                            Screen.POS -> PosScreen(vm, st, onShowDisplaySettings = { showDisplaySettings = true })
                        }

                        // Settings button on the non-POS screens; the POS screen opens the dialog itself.
                        if (st.screen != Screen.POS && st.screen != Screen.LOADING) {
                            // align(Alignment.TopEnd) comes from the enclosing Box scope; the
                            // button is drawn after the screen, so it sits on top of it.
                            TextButton(
                                onClick = { showDisplaySettings = true },
                                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                            ) { Text("Settings", color = Slate700) }
                        }
                    }

                    // End-of-shift takeover confirmation.
                    st.takeover?.let { t ->
                        TakeoverDialog(message = t.message, onContinue = { vm.confirmTakeover() }, onCancel = { vm.cancelTakeover() })
                    }

                    // Shift report slip.
                    st.shiftReport?.let { (title, body) ->
                        SlipDialog(body, { vm.dismissShiftReport() }, title)
                    }
                }
            }

            // Display/scaling settings dialog (hoisted so it's reachable from every screen).
            if (showDisplaySettings) {
                // The dialog sits outside the Surface but inside WithDisplay, so it opens over
                // whichever screen is showing; closing it only clears the local flag.
                DisplaySettingsDialog(onDismiss = { showDisplaySettings = false })
            }
        }
    }
}

@Composable
fun TakeoverDialog(message: String, onContinue: () -> Unit, onCancel: () -> Unit) {
    // A tap outside the dialog or the back button calls onCancel, the same as "No, keep working",
    // so dismissing the prompt never ends the shift.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Sure you want to end your shift?", fontWeight = FontWeight.Bold) },
        text = { Text(message) },
        confirmButton = { Button(onClick = onContinue) { Text("Yes, end shift") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("No, keep working") } },
    )
}

@Composable
fun Centered(content: @Composable () -> Unit) {
    // Fills all available space and centres its single child; the loading state uses it for the
    // spinner.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

// Card-based form frame, with the brand lockup above the title.
@Composable
fun FormCard(title: String, subtitle: String?, content: @Composable () -> Unit) {
    // The gradient is applied before verticalScroll, so it fills the visible area behind the card
    // while the card scrolls when the form is taller than the screen, for example with the
    // keyboard open.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Ink, Color(0xFF1E1A12), Color(0xFF2A2214))))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn(max = 440.dp) comes before fillMaxWidth, so the card fills narrow screens but
        // stops at 440dp on wide ones.
        Card(
            modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(modifier = Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // App icon.
                Image(
                    painter = painterResource(R.mipmap.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).background(Ink, RoundedCornerShape(16.dp)),
                )
                Spacer(Modifier.height(8.dp))
                Text("ZORTEC", color = Brand, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
                Spacer(Modifier.height(12.dp))
                Text(title, color = Slate900, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                if (subtitle != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(subtitle, color = Slate500, fontSize = 14.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(20.dp))
                // The caller's form goes between the title block and the version footer, so every
                // form screen shows the same header and footer.
                content()
                Spacer(Modifier.height(16.dp))
                // VERSION_NAME comes from the build configuration, so the footer always matches
                // the installed build.
                Text("Zortec ${BuildConfig.VERSION_NAME}", color = Slate500, fontSize = 11.sp)
            }
        }
    }
}

@Composable
fun ErrorText(error: String?) {
    // With no error nothing is emitted, not even the trailing spacer, so the form keeps no empty
    // gap.
    if (error == null) return
    Text(
        error,
        modifier = Modifier.fillMaxWidth().background(Color(0xFFFEF2F2), RoundedCornerShape(8.dp)).padding(10.dp),
        color = Red, fontSize = 14.sp,
    )
    Spacer(Modifier.height(12.dp))
}

@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, busy: Boolean = false, onClick: () -> Unit) {
    // The button is disabled while busy and swaps its label for a spinner, so a second tap during
    // a running request does nothing.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Brand),
    ) {
        if (busy) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ── Login: Staff ID + PIN ──────────────────────────────────────────────────────

@Composable
fun LoginScreen(busy: Boolean, error: String?, note: String?, onLogin: (String, String) -> Unit) {
    // staffId and pin live in remember, so they survive recomposition but are cleared when the
    // login screen leaves composition.
    var staffId by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    FormCard("Sign in", "Use your Employee ID and 6-digit PIN.") {
        if (note != null) {
            Text(
                note,
                modifier = Modifier.fillMaxWidth().background(BrandLight, RoundedCornerShape(8.dp)).padding(10.dp),
                color = Color(0xFF5C4515), fontSize = 14.sp,
            )
            Spacer(Modifier.height(12.dp))
        }
        ErrorText(error)
        // Input is uppercased, then cut down to A–Z, 0–9 and '-', then to 20 characters; for
        // example typing "ab-12 x" stores "AB-12X".
        OutlinedTextField(
            value = staffId,
            onValueChange = { staffId = it.uppercase().filter { c -> c in 'A'..'Z' || c in '0'..'9' || c == '-' }.take(20) },
            label = { Text("Staff ID") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii, capitalization = KeyboardCapitalization.Characters),
            modifier = Modifier.fillMaxWidth(), singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // Only digits are kept, at most six, so pasting "12 34 567" stores "123456"; the password
        // transformation hides them on screen.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it.filter(Char::isDigit).take(6) },
            label = { Text("6-digit PIN") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(), singleLine = true,
        )
        Spacer(Modifier.height(20.dp))
        // Sign in is enabled only with at least three ID characters and exactly six PIN digits,
        // and both values are sent as already filtered.
        PrimaryButton("Sign in", enabled = staffId.length >= 3 && pin.length == 6, busy = busy) { onLogin(staffId, pin) }
    }
}

// ── Activate: enter the device activation code from the Owner portal ──────────

@Composable
fun ActivateScreen(
    busy: Boolean, error: String?, deviceMessage: String?, shop: String?,
    onActivate: (String) -> Unit, onRetry: () -> Unit, onLogout: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    // A message about the device takes priority as the subtitle; otherwise a generic licence note
    // names the shop, or says "the shop" when shopName is null.
    FormCard(
        "Activate this device",
        deviceMessage ?: "Each POS device needs a licence. Ask the owner of ${shop ?: "the shop"} for an activation code (POS devices in the Owner portal).",
    ) {
        ErrorText(error)
        // The code is only uppercased and cut to 20 characters; dashes and spaces are kept and
        // passed to onActivate exactly as typed.
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase().take(20) },
            label = { Text("Activation code") },
            placeholder = { Text("e.g. F7K2-39QX-LP4W") },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
        )
        Spacer(Modifier.height(20.dp))
        // The enable check counts characters without dashes and spaces, so "F7K2-39QX-LP4W" counts
        // 12 and is accepted; the 20-character cap above counts the separators too.
        PrimaryButton("Activate", enabled = code.replace("-", "").replace(" ", "").length >= 12, busy = busy) { onActivate(code) }
        // "Check again" calls onRetry, which here triggers vm.refresh, and "Sign out" calls
        // onLogout.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            TextButton(onClick = onRetry) { Text("Check again") }
            TextButton(onClick = onLogout) { Text("Sign out") }
        }
    }
}

// ── Counter closed / Float Money gate ──────────────────────────────────────────

@Composable
fun CounterClosedScreen(
    busy: Boolean, error: String?, outlet: String, hours: String, message: String?,
    needsFloat: Boolean,
    onFloat: (Map<Long, Int>) -> Unit,
    onRefresh: () -> Unit, onLogout: () -> Unit,
) {
    // showFloat is local, so the count dialog opens only from this screen's Float Money button.
    var showFloat by remember { mutableStateOf(false) }
    if (showFloat) {
        // On confirm the counts go to onFloat and the dialog closes at once without waiting for
        // the result; any failure comes back through error and shows on the card.
        FloatCountDialog(busy = busy, onClose = { showFloat = false }, onConfirm = { counts ->
            onFloat(counts); showFloat = false
        })
    }
    // The title depends on needsFloat, and the subtitle joins outlet and hours with " · ", so when
    // me is missing it shows only the separator.
    FormCard(if (needsFloat) "Counter not open" else "Counter closed", "$outlet · $hours") {
        ErrorText(error)
        Text(
            message ?: "This counter is closed for today.",
            modifier = Modifier.fillMaxWidth().background(BrandLight, RoundedCornerShape(8.dp)).padding(12.dp),
            color = Color(0xFF5C4515), fontSize = 15.sp,
        )
        Text(
            "Press Float Money and count the drawer to open this counter for the day." +
                " After an EOS the next staff member starts straight away." +
                " Each counter runs EOD POS before the EOD time.",
            modifier = Modifier.padding(top = 12.dp), color = Slate500, fontSize = 13.sp,
        )
        Spacer(Modifier.height(20.dp))
        // Only a counter that needs a float gets the Float Money path; otherwise the sole main
        // action is Refresh.
        if (needsFloat) {
            PrimaryButton("Float Money", busy = busy) { showFloat = true }
            TextButton(onClick = onRefresh, modifier = Modifier.padding(top = 8.dp)) { Text("Check again") }
        } else {
            PrimaryButton("Refresh", busy = busy) { onRefresh() }
        }
        TextButton(onClick = onLogout, modifier = Modifier.padding(top = 8.dp)) { Text("Sign out") }
    }
}

/** Count-the-drawer prompt for the Float Money step: the number of pieces per denomination. */
@Composable
fun FloatCountDialog(busy: Boolean, onClose: () -> Unit, onConfirm: (Map<Long, Int>) -> Unit) {
    // Each denomination maps to the raw text typed for it, starting empty so every field shows its
    // "0" placeholder.
    var counts by remember { mutableStateOf(DENOMINATIONS.associateWith { "" }) }
    // The total is recomputed on every recomposition, with blank text counting as zero; for
    // example a denomination of 1000 counted 3 and one of 50 counted 2 give 3000 + 100 = 3100.
    val totalSen = DENOMINATIONS.sumOf { it * (counts[it]?.toIntOrNull() ?: 0) }
    // Confirm turns every field into an Int, with blank as 0, so onConfirm always gets an entry
    // for each denomination, zeros included; it is disabled while busy, and Cancel or a tap
    // outside only calls onClose.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Count the drawer", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text("Count every note and coin in the drawer. The counter opens with this amount.", color = Slate500, fontSize = 13.sp)
                DENOMINATIONS.forEach { den ->
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(money(den), modifier = Modifier.weight(1f))
                        // Each change keeps only digits, at most four, so a count never exceeds
                        // 9999; counts + pair builds a new map, which is what makes the state
                        // update and the total refresh.
                        OutlinedTextField(
                            value = counts[den] ?: "",
                            onValueChange = { counts = counts + (den to it.filter(Char::isDigit).take(4)) },
                            modifier = Modifier.width(96.dp),
                            placeholder = { Text("0") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                    }
                }
                Text("Float total ${money(totalSen)}", modifier = Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            }
        },
        confirmButton = {
            Button(
                enabled = !busy,
                onClick = { onConfirm(DENOMINATIONS.associateWith { counts[it]?.toIntOrNull() ?: 0 }) },
            ) { Text("Confirm float") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

@Composable
fun Pill(text: String, color: Color, bg: Color) {
    // RoundedCornerShape(50) rounds each corner by 50 percent, giving the pill fully round ends.
    Text(
        text,
        modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium,
    )
}

@Composable
fun Gap(w: Int = 8) {
    // Adds only horizontal space of w dp, so it does nothing useful inside a Column.
    Spacer(Modifier.width(w.dp))
}

// App update notice; shows download progress once an install has started.
@Composable
fun UpdateBanner(version: String, progress: Float?, onInstall: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(BrandLight)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // progress is a fraction that is scaled and truncated for display, so 0.437 shows as
            // 43%.
            Text(
                if (progress == null) "Zortec $version is available."
                else "Downloading Zortec $version… ${(progress * 100).toInt()}%",
                modifier = Modifier.weight(1f), color = Slate900, fontSize = 14.sp,
            )
            // The Install button is hidden once progress is set, so an install in progress cannot
            // be started again from the banner.
            if (progress == null) {
                Button(
                    onClick = onInstall,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Brand),
                ) { Text("Install") }
            }
        }
        if (progress != null) {
            // Passing progress as a lambda lets the indicator read the value when it draws.
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = Brand)
        }
    }
}

// A printable slip (shift report, cash in/out, no sale, return): "Done" closes it, "Print / share"
// hands its text to the Android share sheet.
@Composable
fun SlipDialog(text: String, onDismiss: () -> Unit, title: String) {
    // The context is captured during composition because the share button's click handler needs it
    // to start the chooser.
    val ctx = LocalContext.current
    // The slip uses a monospace font so column-aligned text lines up, and it scrolls for long
    // slips; "Print / share" sends the same text as a plain-text ACTION_SEND through a system
    // chooser, leaving the dialog open.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Text(text, modifier = Modifier.verticalScroll(rememberScrollState()),
                fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = Slate900)
        },
        confirmButton = { Button(onClick = onDismiss, content = PosScreenLabels.slipDoneLabel) },
        dismissButton = {
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                ctx.startActivity(Intent.createChooser(send, "Print or share"))
            }, content = PosScreenLabels.printShareLabel)
        },
    )
}
