/*
 * Draws the back office: a header of section chips limited to what the signed-in user may open,
 * and a body for sales, stock, customers or end of day. The sales, stock and end-of-day sections
 * load JSON through vm.apiGet inside a LaunchedEffect keyed on their filters and a reload counter.
 * Changing a filter or bumping the counter cancels any unfinished load and fetches again. Every
 * section writes to the two banners owned by the panel, info and error, and the header clears both
 * on each switch. The dialogs build JSON request bodies and launch suspend helpers with the shared
 * states on a remembered coroutine scope.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import my.com.selnelin.pos.Customer
import my.com.selnelin.pos.Me
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.money
import org.json.JSONArray
import org.json.JSONObject

/**
 * Values with a RowScope receiver fit the content slot of Button, TextButton and OutlinedButton.
 * Values without one fit label, placeholder, title and text slots. Being top-level vals, each call
 * site passes the same lambda instance on every recomposition.
 */
internal val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Close", color = Gold) }
internal val previousLabel: @Composable RowScope.() -> Unit = { Text("‹ Prev") }
internal val todayLabel: @Composable RowScope.() -> Unit = { Text("Today") }
internal val nextLabel: @Composable RowScope.() -> Unit = { Text("Next ›") }
internal val receiptNumberPlaceholder: @Composable () -> Unit = { Text("Receipt no. (e.g. ZQ-000123)") }
internal val closeDialogLabel: @Composable RowScope.() -> Unit = { Text("Close") }
internal val reprintReceiptLabel: @Composable RowScope.() -> Unit = { Text("Reprint receipt") }
internal val refundLabel: @Composable RowScope.() -> Unit = { Text("Refund") }
/**
 * Only this label in the idle sale dialog is tinted red, which sets void apart from reprint and
 * refund.
 */
internal val voidLabel: @Composable RowScope.() -> Unit = { Text("Void", color = Red) }
internal val managerEmployeeIdLabel: @Composable () -> Unit = { Text("Manager Employee ID") }
internal val managerApprovalPinLabel: @Composable () -> Unit = { Text("Manager approval PIN") }
internal val reasonLabel: @Composable () -> Unit = { Text("Reason") }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val voidSaleLabel: @Composable RowScope.() -> Unit = { Text("Void sale") }
internal val minusLabel: @Composable RowScope.() -> Unit = { Text("−") }
internal val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }
internal val reasonFieldLabel: @Composable () -> Unit = { Text("Reason") }
/**
 * The Cancel copies are separate values, so rewording one leaves the others unchanged.
 */
internal val refundCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val confirmRefundLabel: @Composable RowScope.() -> Unit = { Text("Confirm refund") }
internal val searchPlaceholder: @Composable () -> Unit = { Text("Search or scan product") }
internal val lowStockLabel: @Composable () -> Unit = { Text("Low stock") }
internal val receiveLabel: @Composable () -> Unit = { Text("Receive (+)") }
internal val countLabel: @Composable () -> Unit = { Text("Count (set to)") }
internal val noteLabel: @Composable () -> Unit = { Text("Note (optional)") }
internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Save") }
internal val stockCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val phoneOrNameLabel: @Composable () -> Unit = { Text("Phone or name") }
internal val searchLabel: @Composable RowScope.() -> Unit = { Text("Search") }
internal val addLabel: @Composable RowScope.() -> Unit = { Text("+ Add") }
internal val customerSaveLabel: @Composable RowScope.() -> Unit = { Text("Save") }
internal val customerCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
internal val addCustomerLabel: @Composable () -> Unit = { Text("Add customer") }
internal val nameLabel: @Composable () -> Unit = { Text("Name") }
internal val phoneLabel: @Composable () -> Unit = { Text("Phone (e.g. 012-345 6789)") }
internal val emailLabel: @Composable () -> Unit = { Text("Email (optional)") }
internal val closeDayLabel: @Composable RowScope.() -> Unit = { Text("Close day") }
internal val closeDayCancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
/**
 * Used as the body of the close-day confirmation dialog in EndOfDaySection.
 */
internal val noMoreShiftsMessage: @Composable () -> Unit = { Text("No more shifts can be added to this business day.") }

// --- The back office: the sections that the signed-in user is allowed ---

private fun JSONObject.list(key: String): List<JSONObject> = (optJSONArray(key) ?: JSONArray()).objects()

/**
 * Trims the text, then encodes it for a query parameter as UTF-8, with spaces turned into plus
 * signs. For example " ZQ 12 " is sent as "ZQ+12", and a blank search becomes an empty parameter.
 */
private fun enc(s: String) = URLEncoder.encode(s.trim(), "UTF-8")

// Runs a load, showing its failure here; a load cancelled by a newer one shows nothing.
private suspend fun MutableState<String?>.catching(load: suspend () -> Unit) {
    // The receiver is the state that displays the message. A successful load never clears an older
    // message. An exception with a null message sets the state to null, which hides the banner.
    try { load() } catch (e: CancellationException) { throw e } catch (e: Exception) { value = e.message }
}

/**
 * Sections holds the BackOfficeScreen entries whose allowed check passes for me.backOffice, in
 * entry order. first() throws on an empty list, so this panel expects at least one allowed
 * section. The chosen section is remembered, starting at the first allowed one.
 */
@Composable
fun BackOfficePanel(vm: PosViewModel, me: Me, onClose: () -> Unit) {
    val sections = BackOfficeScreen.entries.filter { it.allowed(me.backOffice) }
    var section by remember { mutableStateOf(sections.first()) }
    // info and error live here and are handed to each section, so a section's messages show in the
    // banners above its body.
    val info = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(Ink).padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Back office", color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            sections.forEach { s ->
                FilterChip(section == s, { section = s; info.value = null; error.value = null },
                    label = { Text(s.title, color = if (section == s) Ink else Color.White) })
            }
            // The weighted row takes the remaining width, which pushes Close to the right edge of
            // the header.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End) { TextButton(onClick = onClose, content = closeButtonLabel) }
        }
        // Each banner is composed only while its state is non-null; when both are set, info sits
        // above error.
        info.value?.let { Text(it, Modifier.fillMaxWidth().background(BrandLight).padding(10.dp), color = Slate900) }
        error.value?.let { Text(it, Modifier.fillMaxWidth().background(Color(0xFFFEF2F2)).padding(10.dp), color = Red) }
        // The body column gets the height left after the header and banners, and the ColumnScope
        // sections use it for their own weight modifiers.
        Column(Modifier.weight(1f).padding(12.dp)) {
            when (section) {
                BackOfficeScreen.SALES -> SalesSection(vm, info, error)
                BackOfficeScreen.STOCK -> StockSection(vm, me, info, error)
                BackOfficeScreen.CUSTOMERS -> CustomersSection(vm, me, info, error)
                BackOfficeScreen.EOD -> EndOfDaySection(vm, info, error)
            }
        }
    }
}

/**
 * Lists one day's sales. q is the text being typed, while search holds the last query submitted
 * with the keyboard's search action, so typing alone never refetches. A change to date, search or
 * reload.value restarts the effect, and "sales" is read from the response.
 */
@Composable
private fun ColumnScope.SalesSection(vm: PosViewModel, info: MutableState<String?>, error: MutableState<String?>) {
    var date by remember { mutableStateOf(LocalDate.now()) }
    var q by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    // reload is a counter used only as an effect key. Bumping its value reruns the fetch with the
    // same filters; it is handed to SaleDialog.
    val reload = remember { mutableStateOf(0) }
    // open holds the sale whose dialog is showing and is handed to SalesItem. While it is
    // non-null, SaleDialog stays composed, and both dialog callbacks set it back to null.
    val open = remember { mutableStateOf<JSONObject?>(null) }
    var sales by remember { mutableStateOf(emptyList<JSONObject>()) }
    LaunchedEffect(date, search, reload.value) {
        // The date goes out in ISO yyyy-MM-dd form from LocalDate.toString, and a failure lands in
        // the shared error banner.
        error.catching { sales = vm.apiGet("/api/v1/sales?date=$date&q=${enc(search)}").list("sales") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Prev and Next move by one calendar day, and Today returns to the device's current date.
        // Each change refetches through the effect key.
        TextButton(onClick = { date = date.minusDays(1) }, content = previousLabel)
        Text(date.toString(), fontWeight = FontWeight.SemiBold)
        TextButton(onClick = { date = LocalDate.now() }, content = todayLabel)
        TextButton(onClick = { date = date.plusDays(1) }, content = nextLabel)
        OutlinedTextField(q, { q = it }, Modifier.weight(1f), placeholder = receiptNumberPlaceholder, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { search = q }))
    }
    LazyColumn(Modifier.weight(1f)) {
        // With an empty list, items(0) adds nothing, so "No sales." is the only row.
        if (sales.isEmpty()) item { Text("No sales.", Modifier.padding(16.dp), color = Slate500) }
        items(sales.size) { i -> SalesItem(sales, open, i) }
    }
    // A void or refund moves stock: the till reloads its catalog.
    open.value?.let { SaleDialog(vm, it.optString("id"), { open.value = null }, { open.value = null; vm.refresh() }, info, reload) }
}

/**
 * Shows one sale fetched by id and runs a three-state mode. With mode null, the dialog offers
 * reprint and, for COMPLETED sales, refund and void. In "refund" mode it shows per-line steppers
 * and a reason. In "void" mode it asks for a manager ID, a six-digit PIN and a reason, and sends
 * approverId, approvalPin and the trimmed reason to voidSale. Refund sends only lines with a
 * positive quantity: qty {A:2, B:0} becomes lines [{productId:A, qty:2}].
 */
@Composable
private fun SaleDialog(vm: PosViewModel, id: String, onClose: () -> Unit, onChanged: () -> Unit, info: MutableState<String?>,
                       reload: MutableState<Int>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf<String?>(null) }
    // fail is local, so load and action errors show inside the dialog rather than in the panel
    // banner.
    val fail = remember { mutableStateOf<String?>(null) }
    var sale by remember { mutableStateOf<JSONObject?>(null) }
    var managerId by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // Maps productId to the units picked for refund; a product missing from the map counts as 0.
    var qty by remember { mutableStateOf(mapOf<String, Int>()) }
    // Keyed on id, so a different sale is refetched. The title reads "Sale" until the response
    // sets sale.
    LaunchedEffect(id) { fail.catching { sale = vm.apiGet("/api/v1/sales/$id").getJSONObject("sale") } }
    // Copying the delegated state into a local val lets the null checks below smart-cast s.
    val s = sale
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(s?.optString("number") ?: "Sale", fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                fail.value?.let { Text(it, color = Red) }
                if (s != null) {
                    Text("${money(s.optLong("totalCents"))} · ${s.optString("status")}", color = Slate900)
                    s.list("lines").forEach { l ->
                        val pid = l.optString("productId")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each line shows quantity and name, followed either by refund
                            // steppers or by the line total.
                            Text("${l.optInt("qty")} × ${l.optString("name")}", Modifier.weight(1f))
                            if (mode.value == "refund") {
                                val n = qty[pid] ?: 0
                                // Minus stops at 0 and plus stops at the line's refundableQty.
                                // With refundableQty 2 and n at 2, plus computes minOf(2, 3) and
                                // stays at 2.
                                TextButton(onClick = { qty = qty + (pid to maxOf(0, n - 1)) }, content = minusLabel)
                                Text("$n")
                                TextButton(onClick = { qty = qty + (pid to minOf(l.optInt("refundableQty"), n + 1)) }, content = plusLabel)
                            } else Text(money(l.optLong("totalCents")))
                        }
                    }
                    if (mode.value == "void") {
                        // The manager ID is upper-cased as it is typed.
                        OutlinedTextField(managerId, { managerId = it.uppercase() }, Modifier.fillMaxWidth(), label = managerEmployeeIdLabel, singleLine = true)
                        // Non-digits are dropped and input stops at six characters, so pasting
                        // "12-34-5678" leaves "123456". The void button stays disabled until six
                        // digits and a non-blank reason are present.
                        OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), label = managerApprovalPinLabel,
                            singleLine = true, visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                        // This field and the refund reason field share the same reason state.
                        OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = reasonLabel, singleLine = true)
                    }
                    if (mode.value == "refund") {
                        OutlinedTextField(reason, { reason = it }, Modifier.fillMaxWidth(), label = reasonFieldLabel, singleLine = true)
                    }
                }
            }
        },
        confirmButton = {
            when (mode.value) {
                "void" -> Button(onClick = {
                    val body = JSONObject().put("approverId", managerId).put("approvalPin", pin).put("reason", reason.trim())
                    scope.launch { voidSale(vm, id, body, onChanged, mode, info, fail, reload) }
                }, enabled = pin.length == 6 && reason.isNotBlank(), colors = ButtonDefaults.buttonColors(containerColor = Red), content = voidSaleLabel)
                "refund" -> Button(onClick = {
                    val lines = JSONArray(qty.filterValues { it > 0 }.map { (p, n) -> JSONObject().put("productId", p).put("qty", n) })
                    scope.launch { refundSale(vm, id, JSONObject().put("lines", lines).put("reason", reason.trim()), onChanged, mode, info, fail, reload) }
                }, enabled = qty.values.sum() > 0 && reason.isNotBlank(), content = confirmRefundLabel)
                else -> Row {
                    // Reprint is offered whatever the status. It launches shareReceipt with the
                    // composition's context and reports errors to fail.
                    TextButton(onClick = { scope.launch { shareReceipt(vm, id, ctx, fail) } }, content = reprintReceiptLabel)
                    // Refund and void appear only when status is exactly "COMPLETED".
                    if (s?.optString("status") == "COMPLETED") {
                        // Entering refund or void clears reason, so text typed for one action does
                        // not carry into the other. The qty map and the PIN are kept.
                        TextButton(onClick = { mode.value = "refund"; reason = "" }, content = refundLabel)
                        TextButton(onClick = { mode.value = "void"; reason = "" }, content = voidLabel)
                    }
                }
            }
        },
        dismissButton = {
            when (mode.value) {
                "void" -> TextButton(onClick = { mode.value = null }, content = cancelLabel)
                "refund" -> TextButton(onClick = { mode.value = null }, content = refundCancelLabel)
                else -> TextButton(onClick = onClose, content = closeDialogLabel)
            }
        },
    )
}

/**
 * Lists stock items filtered by the submitted search text and a low-stock toggle. Each change of
 * search, low or reload.value refetches "items". The permission flag and editing go to
 * StockItemContent, and a non-null editing opens StockEditDialog for that product.
 */
@Composable
private fun ColumnScope.StockSection(vm: PosViewModel, me: Me, info: MutableState<String?>, error: MutableState<String?>) {
    var q by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var low by remember { mutableStateOf(false) }
    val reload = remember { mutableStateOf(0) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    // remember captures the stockAdjust permission once, so later changes to me do not reach it
    // while this section stays composed.
    val canAdjust = remember { mutableStateOf(me.backOffice.stockAdjust) }
    // saved carries a message out of saveStock, and the effect below forwards any non-empty value
    // to the shared info banner.
    val saved = remember { mutableStateOf("") }
    var items by remember { mutableStateOf(emptyList<JSONObject>()) }
    LaunchedEffect(search, low, reload.value) {
        error.catching { items = vm.apiGet("/api/v1/stock?q=${enc(search)}&low=$low").list("items") }
    }
    // Keyed on the string, so the effect runs when the message changes; the empty starting value
    // shows nothing.
    LaunchedEffect(saved.value) { if (saved.value.isNotEmpty()) info.value = saved.value }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(q, { q = it }, Modifier.weight(1f), placeholder = searchPlaceholder, singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { search = q }))
        // Toggling the chip flips low and sends low=true or low=false, which refetches the list.
        FilterChip(low, { low = !low }, label = lowStockLabel)
    }
    // The row content is built from the current items, and the LazyColumn calls it with its item
    // scope and the row index.
    val content = StockItemContent(items, canAdjust, editing)
    LazyColumn(Modifier.weight(1f)) {
        items(items.size, key = ItemKeyFunction({ (it as JSONObject).optString("id") }, items)) { i -> content(this, i) }
    }
    // editing doubles as the dialog's open flag. Cancel and dismiss set it to null, which removes
    // the dialog and drops its remembered fields.
    editing.value?.let { p -> StockEditDialog(vm, p, saved, editing, reload, error) }
}

/**
 * Edits one product's stock in one of two modes: receive sends a quantity to add, and count sends
 * the quantity to set, as the chip labels say. Save is disabled while the quantity is empty.
 * Typing 12 in receive mode with note " box " sends {"mode":"receive","quantity":12,"note":"box"}
 * to saveStock, along with the states it may update.
 */
@Composable
private fun StockEditDialog(vm: PosViewModel, p: JSONObject, saved: MutableState<String>, editing: MutableState<JSONObject?>,
                            reload: MutableState<Int>, error: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    var count by remember { mutableStateOf(false) }
    var qty by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { editing.value = null },
        title = { Text("${p.optString("name")} · ${p.optInt("quantity")} in stock", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(!count, { count = false }, label = receiveLabel)
                    FilterChip(count, { count = true }, label = countLabel)
                }
                // Digits only and at most six, so qty.toInt() on Save is at most 999999 and always
                // parses.
                OutlinedTextField(qty, { qty = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), label = { Text("Quantity") },
                    singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = noteLabel, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = {
                val body = JSONObject().put("mode", if (count) "count" else "receive").put("quantity", qty.toInt()).put("note", note.trim())
                scope.launch { saveStock(vm, p, body, saved, editing, reload, error) }
            }, enabled = qty.isNotEmpty(), content = saveLabel)
        },
        dismissButton = { TextButton(onClick = { editing.value = null }, content = stockCancelLabel) },
    )
}

/**
 * Searches customers through vm.searchCustomers once the trimmed query has at least two
 * characters: " a " keeps the button disabled, while "ab" enables it. Each result shows the name,
 * the phone or a blank, and loyalty points. Users with customersEdit also get an Add button that
 * opens a dialog posting to /api/v1/customers.
 */
@Composable
private fun ColumnScope.CustomersSection(vm: PosViewModel, me: Me, info: MutableState<String?>, error: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    var found by remember { mutableStateOf(emptyList<Customer>()) }
    var adding by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(q, { q = it }, Modifier.weight(1f), label = phoneOrNameLabel, singleLine = true)
        // A failed search keeps the previous results and puts the message in the shared error
        // banner.
        Button(onClick = {
            scope.launch { runCatching { vm.searchCustomers(q) }.onSuccess { found = it }.onFailure { error.value = it.message } }
        }, enabled = q.trim().length >= 2, content = searchLabel)
        if (me.backOffice.customersEdit) OutlinedButton(onClick = { adding = true }, content = addLabel)
    }
    LazyColumn(Modifier.weight(1f)) {
        items(found.size) { i ->
            val c = found[i]
            Row(Modifier.fillMaxWidth().background(Color.White).padding(12.dp)) {
                Text(c.name, Modifier.weight(1f), fontWeight = FontWeight.Medium)
                Text("${c.phone.orEmpty()} · ${c.loyaltyPoints} pts", color = Slate500)
            }
        }
    }
    // The fields are remembered inside the if, so closing the dialog drops them from composition
    // and the next Add starts blank.
    if (adding) {
        var name by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var email by remember { mutableStateOf("") }
        var fail by remember { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = addCustomerLabel,
            text = {
                Column {
                    // Errors from the post stay inside the dialog in fail; the panel banners are
                    // not touched.
                    fail?.let { Text(it, color = Red) }
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = nameLabel, singleLine = true)
                    OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = phoneLabel, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = emailLabel, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                }
            },
            confirmButton = {
                Button(onClick = {
                    val body = JSONObject().put("name", name.trim()).put("phone", phone.trim()).put("email", email.trim())
                    scope.launch {
                        // Name, phone and email are trimmed, and an empty email is sent as an
                        // empty string. Save needs a non-blank name and phone. On success the
                        // dialog closes and the info banner names the customer.
                        runCatching { vm.apiPost("/api/v1/customers", body) }
                            .onSuccess { adding = false; info.value = "Customer ${name.trim()} added." }
                            .onFailure { fail = it.message }
                    }
                }, enabled = name.isNotBlank() && phone.isNotBlank(), content = customerSaveLabel)
            },
            dismissButton = { TextButton(onClick = { adding = false }, content = customerCancelLabel) },
        )
    }
}

/**
 * Shows the business day for date, which starts at today, loaded from /api/v1/eod. A closed day
 * shows its statement number; an open day shows its open-shift count, and both show the sales
 * count and total. Unlike the other sections, this one is not a ColumnScope extension, so its
 * texts stack in the caller's column. date stays a MutableState so it can be handed to
 * postEndOfDay.
 */
@Composable
private fun EndOfDaySection(vm: PosViewModel, info: MutableState<String?>, error: MutableState<String?>) {
    val scope = rememberCoroutineScope()
    val date = remember { mutableStateOf(LocalDate.now()) }
    // reload is an effect key: bumping it refetches the same date. It is passed to postEndOfDay
    // along with info and error.
    val reload = remember { mutableStateOf(0) }
    var day by remember { mutableStateOf<JSONObject?>(null) }
    var confirming by remember { mutableStateOf(false) }
    LaunchedEffect(date.value, reload.value) {
        error.catching { day = vm.apiGet("/api/v1/eod?date=${date.value}") }
    }
    day?.let { d ->
        Text("Business day ${d.optString("date")}", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        // The closed flag chooses between the statement line and the open-shift line.
        Text(
            if (d.optBoolean("closed")) "Closed · statement ${d.optString("number")}"
            else "Open · ${d.optInt("openShifts")} open shift(s)",
            color = Slate900,
        )
        Text("${d.optInt("salesCount")} sales · ${money(d.optLong("totalCents"))}", color = Slate500)
        // The Close day button shows only while the loaded day reports closed as false.
        if (!d.optBoolean("closed")) {
            Button(onClick = { confirming = true }, modifier = Modifier.padding(top = 12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Brand), content = closeDayLabel)
        }
    }
    // The dialog's title names the date being closed. Confirm sets confirming to false before
    // launching postEndOfDay, so the dialog closes without waiting for the result.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Close ${date.value}?", fontWeight = FontWeight.Bold) },
            text = noMoreShiftsMessage,
            confirmButton = {
                Button(onClick = { confirming = false; scope.launch { postEndOfDay(vm, date, info, reload, error) } }, content = closeDayLabel)
            },
            dismissButton = { TextButton(onClick = { confirming = false }, content = closeDayCancelLabel) },
        )
    }
}
