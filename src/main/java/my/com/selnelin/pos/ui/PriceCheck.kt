/*
 * Shows a price-check dialog that looks up a product by typed or scanned text, or by id from a
 * list of matches, and renders the answer without changing the sale. Each search goes through
 * lookup, which resets the remembered state and starts one coroutine that calls vm.priceCheck.
 * That call fills either item, which gives the detail view, or matches, which gives a pick list.
 * Picking a match calls lookup again by id. The footer hands either the chosen variant id or the
 * product id to onAdd. The private helpers read optional JSON arrays and strings so that missing
 * fields render as empty rather than failing.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import my.com.selnelin.pos.ApiException
import my.com.selnelin.pos.PosViewModel
import my.com.selnelin.pos.money
import org.json.JSONArray
import org.json.JSONObject

/**
 * Price check: a cashier scans or types any product, and nothing here touches the current sale.
 * Shows the current price and SST, the running promotions, and stock at other outlets, then adds
 * the product (or the chosen variant) to the sale.
 */
@Composable
fun PriceCheckDialog(vm: PosViewModel, onClose: () -> Unit, onAdd: (productId: String) -> Unit) {
    // The scope belongs to this composition, so a lookup still running is cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    // After a lookup ends, at most one of item and matches holds data, because lookup clears both
    // and the response fills only one of them.
    var item by remember { mutableStateOf<JSONObject?>(null) }
    var matches by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds the id of the chosen variant of the shown product. It is null when no variant is
    // chosen, and Add stays disabled in that state for a product that has variants.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // The newest lookup's Job. Its identity is compared in the coroutine's finally block, so only
    // the newest lookup may clear busy.
    var pending by remember { mutableStateOf<Job?>(null) }

    // The query is used for text searches and the productId for picks from the match list. Exactly
    // one of them is passed by each caller in this dialog.
    fun lookup(query: String?, productId: String?) {
        // Blank input such as "   " does nothing at all, and the previous result, error and busy
        // state stay as they were.
        if (productId == null && query.isNullOrBlank()) return
        // Every result field is cleared before the request starts, so a previous product, match
        // list or variant choice never shows beside the new answer. The selection must go too,
        // because variant ids belong to the previous product.
        // A lookup still in flight is cancelled, so only the newest answer shows and clears busy.
        busy = true; error = null; item = null; matches = emptyList(); selectedId = null
        pending?.cancel()
        pending = scope.launch {
            // Only ApiException is turned into a message. A cancelled lookup skips the catch and
            // runs only finally. Example: lookup A starts, then B replaces it, and A's finally
            // sees pending is B, so busy stays true until B ends.
            try {
                val r = vm.priceCheck(query?.trim(), productId)
                // A response with a product shows its details. Otherwise the "matches" array
                // becomes the pick list, and a missing array gives an empty list, so nothing shows
                // and no error appears.
                val found = r.optJSONObject("product")
                if (found != null) item = found
                else matches = (r.optJSONArray("matches") ?: JSONArray()).objects()
            } catch (e: ApiException) { error = e.message } finally { if (pending === coroutineContext[Job]) busy = false }
        }
    }

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The dialog drops the platform width, so this Surface sets its own: 94% of the window,
        // capped at 640dp.
        Surface(
            Modifier.widthIn(max = 640.dp).fillMaxWidth(0.94f),
            shape = RoundedCornerShape(20.dp), color = Color.White
        ) {
            Column {
                // Header (ink gradient + brand and gold rule).
                Column(
                    Modifier.fillMaxWidth()
                        .background(Brush.horizontalGradient(listOf(Ink, Color(0xFF231C10)))).padding(horizontal = 24.dp, vertical = 16.dp)
                ) {
                    Text("ZORTEC", color = Gold, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 3.sp)
                    Text("Price check", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Scan a barcode or type a SKU or product name. The current sale is not changed.",
                        color = Color(0xFFCFC8B8), fontSize = 12.5.sp
                    )
                }
                // A 3dp rule under the header, fading from Brand to Gold and back.
                Spacer(Modifier.fillMaxWidth().height(3.dp).background(Brush.horizontalGradient(listOf(Brand, Gold, Brand))))

                // weight(1f) gives the scrolling body whatever height the header and footer leave,
                // so the footer stays in view however long the product details are.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp)) {
                    // Search row.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The keyboard's search action and the Check button run the same trimmed
                        // text lookup.
                        OutlinedTextField(
                            value = text, onValueChange = { text = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("SKU, barcode or name") },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { lookup(text.trim(), null) }),
                            singleLine = true
                        )
                        Spacer(Modifier.width(8.dp))
                        // Only the button is disabled while busy. A search sent from the keyboard
                        // during a lookup cancels that lookup and starts a new one.
                        Button(
                            onClick = { lookup(text.trim(), null) }, enabled = !busy,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Brand)
                        ) { Text(if (busy) "…" else "Check") }
                    }

                    // Shows the ApiException message from the last lookup. A null message shows
                    // nothing.
                    error?.let {
                        Text(it, color = Red, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                    }

                    // Multiple matches: pick one to look up.
                    if (matches.isNotEmpty()) {
                        Text("${matches.size} products match. Choose one:", color = Slate500, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
                        // Tapping a row looks the match up by id with no query. That clears this
                        // list and shows the product in its place.
                        matches.forEach { m ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 3.dp)
                                    .clip10()
                                    .border(1.dp, Slate200, RoundedCornerShape(10.dp))
                                    .clickable { lookup(null, m.optString("id")) }
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(m.optString("name"), color = Slate900, fontWeight = FontWeight.SemiBold)
                                    Text(m.optString("sku"), color = Slate500, fontSize = 12.sp)
                                }
                                // The match price is the value of priceCents passed to money, and
                                // a missing field reads as 0.
                                Text(money(m.optLong("priceCents")), fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }

                    // The checked product.
                    item?.let { p ->
                        val vars = (p.optJSONArray("variants") ?: JSONArray()).objects()
                        // A range when variants price differently, else the one price.
                        val prices = if (vars.isEmpty()) listOf(p.optLong("priceCents"))
                                     else vars.map { it.optLong("priceCents") }
                        // With variants, the taxed figure is the lowest variant's taxed price.
                        // Example: variants at 1000 and 1500 cents, taxed at 1060 and 1590, show
                        // 1000 as the main price and 1060 with SST.
                        val withTax = if (vars.isEmpty()) p.optLong("priceWithTaxCents")
                                      else vars.minOf { it.optLong("priceWithTaxCents") }
                        // The rate is in basis points and is shown through integer division. 600
                        // shows "6%", and 650 also shows "6%".
                        val rateBps = p.optLong("taxRateBps")
                        Spacer(Modifier.height(14.dp))
                        Row(
                            Modifier.fillMaxWidth().background(Slate50, RoundedCornerShape(14.dp)).padding(16.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(p.optString("name"), color = Slate900, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                                // Only non-empty fields are joined. A product with none of sku,
                                // barcode or category shows an empty line.
                                val meta = listOfNotNull(p.str("sku"), p.str("barcode"), p.str("category"))
                                    .joinToString("  ·  ")
                                Text(meta, color = Slate500, fontSize = 12.sp)
                                p.str("description")?.let { d ->
                                    Text(d, modifier = Modifier.padding(top = 4.dp), fontSize = 13.sp)
                                }
                                // Pills.
                                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // optInt gives 0 for a missing minAge, so the age pill appears
                                    // only for a positive age.
                                    if (p.optInt("minAge") > 0) {
                                        PcPill("${p.optInt("minAge")}+ · check IC", Color(0xFFFEE2E2), Color(0xFFB91C1C))
                                    }
                                    // The stock pill appears for stock-tracked products and for
                                    // any product with variants. A missing stockHere reads as 0
                                    // and shows "Out of stock here".
                                    if (p.optBoolean("trackStock") || vars.isNotEmpty()) {
                                        val qty = p.optLong("stockHere")
                                        if (qty > 0) PcPill("$qty in stock here", Color(0xFFDCFCE7), Color(0xFF15803D))
                                        else PcPill("Out of stock here", Color(0xFFFEF3C7), Color(0xFF92400E))
                                    }
                                }
                            }
                            // Price block.
                            Column(horizontalAlignment = Alignment.End) {
                                // FROM appears only when at least two prices differ. Variants at
                                // 1000 and 1000 show PRICE 1000, while 1000 and 1200 show FROM
                                // 1000. prices always has at least one entry, so min() has a
                                // value.
                                Text(if (prices.toSet().size > 1) "FROM" else "PRICE",
                                    color = Brand, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                Text(money(prices.min()), color = Slate900, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                                Text(
                                    if (rateBps > 0) "${money(withTax)} with SST ${rateBps / 100}%" else "No SST",
                                    color = Slate500, fontSize = 12.sp
                                )
                            }
                        }
                        // Variants (tap to choose the line to add).
                        if (vars.isNotEmpty()) {
                            // The section lists every variant. Tapping the row or its radio button
                            // sets selectedId, and that selection is what enables Add to sale.
                            SectionTitle("Variants (choose one to add)")
                            vars.forEach { v ->
                                val vid = v.optString("id")
                                Row(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                        .background(if (selectedId == vid) BrandLight else Color.Transparent)
                                        .clickable { selectedId = vid }
                                        .padding(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    RadioButton(selected = selectedId == vid, onClick = { selectedId = vid })
                                    Column(Modifier.weight(1f)) {
                                        Text(v.optString("name"), color = Slate900, fontWeight = FontWeight.SemiBold)
                                        Text(listOfNotNull(v.str("sku"), v.str("barcode")).joinToString("  ·  "),
                                            color = Slate500, fontSize = 11.5.sp)
                                    }
                                    // Variant stock appears only for variants that track stock. A
                                    // quantity of zero or less is drawn in Amber.
                                    if (v.optBoolean("trackStock")) {
                                        val q = v.optLong("stockHere")
                                        Text("$q in stock", color = if (q > 0) Slate500 else Amber, fontSize = 12.5.sp,
                                            modifier = Modifier.padding(end = 12.dp))
                                    }
                                    Text(money(v.optLong("priceCents")), fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        // Promotions.
                        SectionTitle("Offers running now")
                        // A product with no offers array, or an empty one, shows the "No
                        // promotion" line instead of offer rows.
                        val offers = (p.optJSONArray("offers") ?: JSONArray()).objects()
                        if (offers.isEmpty()) {
                            Text("No promotion on this product.", color = Slate500, fontSize = 14.sp)
                        }
                        offers.forEach { o ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Each offer shows its summary, two spaces, then its name.
                                // Members-only offers get an extra label on the right.
                                Text(o.optString("summary") + "  " + o.optString("name"),
                                    modifier = Modifier.weight(1f), color = Emerald, fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold)
                                if (o.optBoolean("memberOnly")) {
                                    Text("Members only", color = Slate500, fontSize = 12.sp)
                                }
                            }
                        }
                        // Stock at other outlets.
                        val at = (p.optJSONArray("stockOther") ?: JSONArray()).objects()
                        // Stock at other outlets uses the same tracking test as the stock pill, so
                        // it is hidden for untracked products even when the list has entries.
                        if (at.isNotEmpty() && (p.optBoolean("trackStock") || vars.isNotEmpty())) {
                            SectionTitle("Stock at other outlets")
                            at.forEach { s ->
                                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                                    Text(s.optString("outlet"), modifier = Modifier.weight(1f), color = Slate500, fontSize = 14.sp)
                                    // A missing quantity shows as 0.
                                    Text("${s.optLong("quantity")}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }

                // Footer.
                Row(
                    Modifier.fillMaxWidth().background(Color(0xFFF7F5F0)).padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This is the same reset as a new lookup, plus the search text. A request still
                    // in flight is cancelled, and clears busy as it ends.
                    TextButton(onClick = { pending?.cancel(); text = ""; item = null; matches = emptyList(); error = null; selectedId = null }) {
                        Text("Clear")
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onClose) { Text("Close") }
                    // The value is copied to a local val because a delegated state property cannot
                    // be smart-cast. The add handler also keeps the product shown at this
                    // composition.
                    val cur = item
                    // A product must be shown, and if it has variants one must be chosen. Example:
                    // a product with three variants and no selection leaves Add disabled.
                    val canAdd = cur != null && ((cur.optJSONArray("variants")?.length() ?: 0) == 0 || selectedId != null)
                    // Adds the selected variant id when one is set, otherwise the product's own
                    // id. The dialog itself does not close here.
                    Button(
                        onClick = { cur?.let { onAdd(selectedId ?: it.optString("id")) } },
                        enabled = canAdd, shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Brand)
                    ) { Text("Add to sale") }
                }
            }
        }
    }
}

/**
 * Shows section headings in the product view as small uppercase Brand-coloured text with spacing
 * above and below.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text.uppercase(), modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        color = Brand, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
}

/**
 * A small rounded label with its own background and text colours, used for the age and local-stock
 * notices.
 */
@Composable
private fun PcPill(text: String, bg: Color, fg: Color) {
    Text(
        text,
        modifier = Modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
    )
}

/**
 * The clip is applied before border and clickable in the match rows, so the press ripple stays
 * inside the same 10dp rounded shape as the border.
 */
private fun Modifier.clip10(): Modifier = this.clip(RoundedCornerShape(10.dp))

// The JSON objects of the array, skipping entries that are not objects.
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

// The value as a string, or null when it is missing, JSON null or empty.
private fun JSONObject.str(key: String): String? {
    // isNull is true for a missing key and for JSON null. Without this check, org.json's optString
    // would return the text "null" for a JSON null.
    if (isNull(key)) return null
    val s = optString(key)
    // An empty string also counts as absent, so callers can drop it with listOfNotNull or ?.let.
    return if (s.isNotEmpty()) s else null
}
