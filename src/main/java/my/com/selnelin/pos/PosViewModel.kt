package my.com.selnelin.pos

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class PosViewModel(app: Application) : AndroidViewModel(app) {
    // ---- Storage ---------------------------------------------------------------
    internal val store = SecureStore(app)
    // Keeps parked bills across an app restart.
    private val heldPrefs = app.getSharedPreferences("zq_pos_held", Context.MODE_PRIVATE)

    // ---- Network ---------------------------------------------------------------
    // Most calls go through [run], which drives the loading flag and the error
    // banner.
    internal val api = Api(store)

    private val updater = Updater(app)
    private var heartbeat: Job? = null
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    // Idempotency key for the current payment attempt; renewed after each
    // completed checkout so the next ticket gets a new key.
    private var attemptKey = UUID.randomUUID().toString()

    init {
        refresh()
        // Re-quote promotions whenever the priced parts of the sale change.
        viewModelScope.launch {
            // The key holds only what the quote depends on. The quote writes promoCents and
            // promoNames back into the cart, and those fields are left out of the key, so that
            // write never triggers another quote. collectLatest cancels a quote still in flight
            // when the cart changes again.
            _ui.map { s ->
                Triple(s.cart.map { Triple(it.product.id, it.qty, it.priceCents) }, s.customer?.id, s.staffId)
            }
                .distinctUntilChanged()
                .collectLatest { refreshPromos() }
        }
        // Check for an app update now and every 6 hours.
        viewModelScope.launch {
            while (isActive) {
                updater.check()?.let { u -> _ui.update { it.copy(update = u) } }
                // 6 × 60 × 60 × 1000 = 21,600,000 ms between checks.
                delay(6 * 60 * 60 * 1000L)
            }
        }
    }

    /** Download the update and hand it to the installer. */
    fun installUpdate() {
        val u = _ui.value.update ?: return
        // An update that is already downloading is not started twice.
        if (_ui.value.updateProgress != null) return
        viewModelScope.launch {
            _ui.update { it.copy(updateProgress = 0f, error = null) }
            try {
                val file = updater.download(u) { p ->
                    _ui.update { it.copy(updateProgress = p) }
                }
                updater.install(file)
            } catch (e: Throwable) {
                _ui.update { it.copy(error = e.message ?: "The update could not be installed.") }
            } finally {
                // The system installer takes over; clear progress in case the
                // user returns without installing.
                _ui.update { it.copy(updateProgress = null) }
            }
        }
    }

    internal fun setError(e: Throwable) {
        // A server-revoked session returns the till to the sign-in screen with
        // the server's reason instead of a dead-end error banner.
        if (e is ApiException && e.code == "SIGN_IN_REQUIRED") {
            store.sessionToken = null
            heartbeat?.cancel()
            _ui.update {
                // This builds a fresh state, so the cart and the in-memory held bills are dropped
                // and only the pending update survives. Parked bills stay in heldPrefs and are
                // restored on the next catalog load, because held is empty again.
                UiState(
                    screen = Screen.LOGIN,
                    error = e.message.ifBlank { "Signed out. Sign in again." },
                    update = it.update,
                )
            }
        } else {
            _ui.update { it.copy(busy = false, error = e.message ?: "Something went wrong") }
        }
    }
    fun clearError() = _ui.update { it.copy(error = null) }
    /** Helper screens (e.g. the receipts lookup) surface their own failures here. */
    fun showError(message: String) = _ui.update { it.copy(error = message) }

    /** Run a block with loading on, errors routed to the UI. */
    private fun run(block: suspend () -> Unit) {
        viewModelScope.launch {
            _ui.update { it.copy(busy = true, error = null) }
            // Loading is on and any old error is cleared before the block runs. On failure,
            // setError turns loading off.
            try {
                block()
                _ui.update { it.copy(busy = false) }
            } catch (e: Throwable) {
                setError(e)
            }
        }
    }

    // ---- Lifecycle -------------------------------------------------------------
    fun refresh() = run {
        // Without a token, this goes straight to sign-in with no network call.
        if (store.sessionToken == null) {
            _ui.update { it.copy(screen = Screen.LOGIN) }
            return@run
        }
        val me = Me.from(api.get("/api/v1/me"))
        // The catalog is loaded and the heartbeat started only for a ready device.
        val screen = if (!me.deviceReady) Screen.ACTIVATE else if (!me.canSell) Screen.COUNTER_CLOSED else Screen.POS
        if (screen == Screen.POS) loadCatalog()
        if (me.deviceReady) startHeartbeat()
        _ui.update {
            it.copy(
                screen = screen,
                me = me,
            )
        }
    }

    /** Load products and categories for the till. */
    private suspend fun loadCatalog() {
        val r = api.get("/api/v1/catalog")
        val list = r.getJSONArray("products")
        val products = (0 until list.length()).map { Product.from(list.getJSONObject(it)) }
        // Categories are optional, while products are required.
        val categories = r.optJSONArray("categories").strings()
        _ui.update { it.copy(products = products, categories = categories) }
        // Any bills parked on this counter survive a restart — re-attach their
        // product references so lines render exactly as they were parked.
        restoreHeld(products)
    }

    // ---- Login -----------------------------------------------------------------
    fun login(employeeId: String, pin: String) = signIn(employeeId, pin, false)

    /** Confirm a takeover: sign in again with force. */
    fun confirmTakeover() {
        val t = _ui.value.takeover ?: return
        // The prompt is cleared before the forced retry, so a second tap does nothing.
        _ui.update { it.copy(takeover = null) }
        signIn(t.employeeId, t.pin, true)
    }

    fun cancelTakeover() = _ui.update { it.copy(takeover = null) }

    /** Shared core of login + takeover: a session already active elsewhere
     *  opens the takeover prompt instead of an error (top-level signIn in SignIn.kt). */
    private fun signIn(employeeId: String, pin: String, force: Boolean) = run {
        // Stores the session token, then refreshes; any other failure reaches run's error banner.
        signIn(employeeId, pin, force, this@PosViewModel)
    }

    fun activate(code: String) = run {
        api.post(
            "/api/device/activate",
            JSONObject()
                .put("code", code.trim())
                .put("installId", store.installId)
                .put("model", Build.MODEL)
        )
        refresh()
    }

    // ---- Shift -----------------------------------------------------------------
    fun closeShift(countedCents: Long, note: String, eod: Boolean) = run {
        val r = api.post(
            "/api/v1/shift/close",
            JSONObject().put("countedCents", countedCents).put("note", note).put("endOfDay", eod)
        )
        // Blind-close: staff were never shown the expected till, so the result
        // screen must not reveal a system total compared against the count.
        val blind = _ui.value.me?.blindClose == true
        // Blind close shows the counted amount. Otherwise the server's variance is shown, which
        // defaults to 0 when absent.
        val closed = if (blind) money(countedCents)
            else money(r.optLong("varianceCents", 0))
        // The success line names what just completed and how it counts.
        val msg = buildString {
            if (eod) {
                append("EOD POS done · shift ${r.optString("number")} · ")
                append(if (blind) "counted $closed" else "difference $closed")
                append(" · float ${money(r.optLong("floatCents"))}")
                append(" · sales cash ${money(r.optLong("salesCashCents"))}")
                append(". This counter is closed for today. A manager now runs EOD in the portal.")
            } else {
                append("EOS done · shift ${r.optString("number")} · ")
                append(if (blind) "counted $closed" else "difference $closed")
                append(" · float ${money(r.optLong("floatCents"))}")
                append(" · sales cash ${money(r.optLong("salesCashCents"))}")
                append(". Next staff member: sign in and count the float (Float Money) to start.")
            }
        }
        // End of shift ends the login: revoke the server session, drop the
        // local token, and return to the sign-in screen with the result shown.
        runCatching { api.post("/api/v1/auth/logout") }
        store.sessionToken = null
        heartbeat?.cancel()
        // Printable shift report, when the server sends one.
        val slip = r.optJSONObject("slip")?.let { s ->
            s.optString("text").takeIf { it.isNotEmpty() }
                ?.let { (s.optString("title").ifEmpty { "Shift report" }) to it }
        }
        _ui.update {
            // A fresh state clears the sale and the profile but keeps the pending update. Held
            // bills return from prefs after the next sign-in.
            UiState(
                screen = Screen.LOGIN,
                closedShift = msg,
                shiftReport = slip,
                update = it.update,
            )
        }
    }

    fun openCounter(counts: Map<Long, Int>) = run {
        val body = JSONObject().apply {
            // JSON object keys are strings, so each Long key is sent as its decimal text. For
            // example, {500: 2} becomes {"counts":{"500":2}}.
            put("counts", JSONObject().apply { counts.forEach { (k, v) -> put(k.toString(), v) } })
        }
        api.post("/api/v1/shift/open", body)
        refresh()
    }

    fun clock(action: String) = run {
        api.post("/api/v1/timeclock", JSONObject().put("action", action))
        refresh()
    }

    fun dismissClosedShift() = _ui.update { it.copy(closedShift = null) }

    fun cashMovement(type: String, amountCents: Long, reason: String) = run {
        val r = api.post(
            "/api/v1/shift/movement",
            JSONObject().put("type", type).put("amountCents", amountCents).put("reason", reason),
        )
        val m = r.getJSONObject("movement")
        // Slip for the movement, and a refresh so the drawer's expected cash
        // updates on screen.
        _ui.update { it.copy(cashSlip = Receipts.cashSlip(m)) }
        refresh()
    }
    fun dismissCashSlip() = _ui.update { it.copy(cashSlip = null) }
    fun dismissShiftReport() = _ui.update { it.copy(shiftReport = null) }

    fun logout() = run {
        runCatching { api.post("/api/v1/auth/logout") }
        store.sessionToken = null
        heartbeat?.cancel()
        _ui.update { UiState(screen = Screen.LOGIN, update = it.update) }
    }

    // ---- Cart ------------------------------------------------------------------
    /** Price lookup by product id, or by search text when no id is given. */
    suspend fun priceCheck(q: String?, id: String?): JSONObject {
        // An id takes precedence over the search text. A null search becomes an empty q.
        val query = if (id != null) "id=${URLEncoder.encode(id, "UTF-8")}"
            else "q=${URLEncoder.encode(q.orEmpty(), "UTF-8")}"
        return api.get("/api/v1/price-check?$query")
    }

    fun addById(id: String) {
        _ui.value.products.find { it.id == id }?.let { add(it) }
    }

    fun add(p: Product) {
        // Age-restricted products wait for the age check unless it was already
        // confirmed for this sale.
        val ui = _ui.value
        // An empty cart is treated as a new sale even if ageChecked is still set. The reset in
        // refreshPromos runs asynchronously, so ageChecked can be stale here.
        if (p.minAge > 0 && (!ui.ageChecked || ui.cart.isEmpty())) {
            _ui.update { it.copy(ageAsk = AgeAsk(p.minAge, p.name, p)) }
            return
        }
        addNow(p)
    }

    /** The buyer's age was confirmed. Add the line that asked, and mark the
     *  sale checked — one prompt per sale, not per product. */
    fun confirmAge() {
        val a = _ui.value.ageAsk ?: return
        _ui.update { it.copy(ageChecked = true, ageAsk = null) }
        a.product?.let { addNow(it) }
    }

    /** Close the age prompt without adding the product. */
    fun dismissAge() = _ui.update { it.copy(ageAsk = null) }

    /** The highest minimum age among cart lines, while the sale is unchecked. */
    fun ageNeeded(): AgeAsk? {
        val ui = _ui.value
        if (ui.ageChecked) return null
        val ages = ui.cart.filter { it.product.minAge > 0 }
        if (ages.isEmpty()) return null
        // The prompt carries no product, so confirming it only marks the sale checked. The name is
        // the first restricted line's, which is not necessarily the line with the highest age.
        return AgeAsk(ages.maxOf { it.product.minAge }, ages.first().product.name, null)
    }

    fun askAge(a: AgeAsk) = _ui.update { it.copy(ageAsk = a) }

    /** Apply the server's promotion quote to the cart lines; failures are ignored. */
    internal suspend fun refreshPromos() {
        val s = _ui.value
        if (s.cart.isEmpty()) {
            // An empty cart starts a new sale, so the age check resets.
            if (s.ageChecked) _ui.update { it.copy(ageChecked = false) }
            return
        }
        // Any failure is swallowed, and the cart keeps its previous promo values.
        runCatching {
            val lines = JSONArray()
            s.cart.forEach { l ->
                lines.put(JSONObject().put("productId", l.product.id).put("qty", l.qty)
                    .also { j -> l.priceCents?.let { j.put("priceCents", it) } })
            }
            val body = JSONObject().put("lines", lines).put("staffPurchase", s.staffId != null)
            s.customer?.let { body.put("customerId", it.id) }
            // A reply without lines is treated as an empty quote.
            val quoted = api.post("/api/v1/quote", body).optJSONArray("lines") ?: JSONArray()
            val byId = (0 until quoted.length()).associate { i ->
                quoted.getJSONObject(i).let { it.optString("productId") to it }
            }
            // This updates against the current state, not the snapshot that was quoted, so lines
            // added during the request are kept. Any line missing from the quote gets zero promo
            // and an empty name list.
            _ui.update { st ->
                st.copy(cart = st.cart.map { l ->
                    val q = byId[l.product.id]
                    l.copy(
                        promoCents = q?.optLong("promoCents") ?: 0L,
                        promoNames = q?.optJSONArray("names").strings().joinToString(", "),
                    )
                })
            }
        }
    }

    private fun addNow(p: Product) {
        _ui.update { s ->
            val exists = s.cart.any { it.product.id == p.id }
            s.copy(
                cart = if (exists) s.cart.map { l -> if (l.product.id == p.id) l.copy(qty = l.qty + 1) else l }
                    else s.cart + CartLine(p, 1),
                // The added product becomes the selected line.
                selectedId = p.id,
                error = null,
            )
        }
    }

    fun select(id: String) = _ui.update { it.copy(selectedId = id) }

    fun changeSelectedQty(delta: Int) {
        // A decrement is a partial void, so it goes through the `void_item`
        // gate as well.
        fun apply() = _ui.update { s ->
            val id = s.selectedId
            s.copy(
                cart = s.cart.map { l ->
                    if (l.product.id != id) l else l.copy(qty = maxOf(1, l.qty + delta))
                },
            )
        }
        val line = _ui.value.cart.find { it.product.id == _ui.value.selectedId }
        if (delta < 0 && line != null) {
            // Only a decrement is gated, and it is valued at one unit. An increment applies at
            // once.
            guard("void_item", "${line.product.name} × 1", line.unit) { apply() }
        } else apply()
    }

    // ---- Cart editing ------------------------------------------------------
    // Destructive edits go through [guard]: a pending approval that is
    // confirmed via [confirmCounter].

    private fun voidLine(id: String) {
        val line = _ui.value.cart.find { it.product.id == id } ?: return
        // The amount is the whole line. For example, unit 250 at qty 3 gives 750.
        guard("void_item", "${line.product.name} × ${line.qty}", line.unit * line.qty) {
            _ui.update { s ->
                val next = s.cart.filterNot { it.product.id == id }
                // The selection moves to the last remaining line, or to null when the cart
                // empties.
                s.copy(cart = next, selectedId = next.lastOrNull()?.product?.id, error = null)
            }
        }
    }

    fun cancelSale() {
        val cart = _ui.value.cart
        if (cart.isEmpty()) return
        // For example, a cart of 1 line gives "1 line", and 3 lines give "3 lines".
        val lines = cart.size.toString() + " line" + (if (cart.size == 1) "" else "s")
        // For example, 2 × 350 plus 1 × 100 gives 800.
        guard("cancel_sale", lines, cart.sumOf { it.unit * it.qty }, ::clearCart)
    }

    /**
     * Park a pending approval that runs [proceed] once confirmed. The
     * counter's setting decides whether staff alone may confirm it.
     */
    private fun guard(action: String, detail: String, cents: Long, proceed: () -> Unit) {
        val c = _ui.value.me?.counter
        // void_item uses the counter's voidItem flag, and every other action here uses cancelSale.
        // With no profile or counter loaded, staff alone may confirm.
        val allow = if (action == "void_item") (c?.voidItem ?: true) else (c?.cancelSale ?: true)
        // The typed price passed on confirmation is ignored for these actions.
        _ui.update { it.copy(approval = PendingApproval(action, detail, cents, allow) { proceed() }) }
    }

    /** Ask for a new price on the selected line. */
    fun overridePrice() {
        val s = _ui.value
        val line = s.cart.find { it.product.id == s.selectedId } ?: return
        // A staff purchase cannot have its price overridden.
        if (s.staffId != null) return // staff specials own the row's price
        _ui.update {
            it.copy(approval = PendingApproval(
                "price_override", line.product.name, line.product.priceCents,
                s.me?.counter?.priceOverride == true, line.product,
            ) { typed ->
                _ui.update { st ->
                    st.copy(cart = st.cart.map { l ->
                        if (l.product.id != line.product.id) l
                        else l.copy(priceCents = typed?.takeIf { p -> p != l.product.priceCents })
                    })
                }
            })
        }
    }

    /** Record opening the drawer without a sale. */
    fun noSale() = _ui.update {
        it.copy(approval = PendingApproval(
            "no_sale", "Drawer opened without a sale", 0, it.me?.counter?.noSale == true))
    }

    /** Begin a no-receipt return of the cart at today's price, pending approval. */
    fun startReturn() {
        val s = _ui.value
        if (s.cart.isEmpty() || s.staffId != null) return
        // The lines are rebuilt from product and quantity only, and priced with no discount and
        // cash set to true.
        val snapshot = s.cart.map { l -> CartLine(l.product, l.qty) }
        val refund = priceCart(snapshot, null, true).totalCents
        val items = s.cart.sumOf { it.qty }
        _ui.update {
            it.copy(approval = PendingApproval(
                "return",
                "$items item" + (if (items == 1) "" else "s") + " at today's price · cash from the drawer",
                refund,
                s.me?.counter?.returnNoReceipt == true,
            ))
        }
    }

    /** Confirm the pending approval: a return is executed and gets its slip;
     *  every other action is authorized by the server, then run. */
    fun confirmCounter(reason: String, priceCents: Long?, restock: Boolean,
                       approverId: String, pin: String) = run {
        val a = _ui.value.approval ?: return@run
        val shop = _ui.value.me?.shopName.orEmpty()
        // The format is fixed to Locale.US so the slip date does not vary with the device locale.
        val now = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
            .format(Date())
        // The return posts product and quantity only. The slip lists list prices, and the refund
        // total comes from the server's amountCents.
        if (a.action == "return") {
            val cart = _ui.value.cart
            val body = JSONObject()
                .put("lines", JSONArray().apply {
                    cart.forEach { l -> put(JSONObject().put("productId", l.product.id).put("qty", l.qty)) }
                })
                .put("restock", restock).put("reason", reason)
            val r = api.post("/api/v1/returns", withApproval(body, approverId, pin))
            val slip = Receipts.simple(shop, "RETURN · NO RECEIPT", buildList {
                add("Refund no." to r.optString("number")); add("Date" to now)
                cart.forEach { l -> add("${l.qty} × ${l.product.name}" to money(l.product.priceCents * l.qty)) }
                add("Cash refund" to money(r.optLong("amountCents"))); add("Reason" to reason)
            })
            // The cart is cleared before the slip is set. refresh then reloads the profile so the
            // drawer figures follow the refund.
            clearCart()
            _ui.update { it.copy(approval = null, cashSlip = slip) }
            refresh()
            return@run
        }
        val body = JSONObject().put("action", a.action).put("detail", a.detail).put("amountCents", a.cents)
            .put("reason", reason)
        // productId and priceCents are sent only for a price override with a typed price.
        if (a.action == "price_override" && a.product != null && priceCents != null) {
            body.put("productId", a.product.id).put("priceCents", priceCents)
        }
        api.post("/api/v1/pos/authorize", withApproval(body, approverId, pin))
        _ui.update {
            it.copy(
                approval = null,
                cashSlip = if (a.action == "no_sale")
                    Receipts.simple(shop, "NO SALE", listOf("Date" to now, "Reason" to reason))
                else it.cashSlip,
            )
        }
        // The approved edit runs only after the server authorizes it. If authorize throws, run
        // routes the error and the approval stays open, so it can be confirmed again.
        a.run(priceCents)
    }

    /** Attach the approver's id and PIN when a PIN was typed. */
    private fun withApproval(body: JSONObject, approverId: String, approverPin: String): JSONObject {
        // With no PIN typed, the body goes out without approver fields, meaning staff confirm
        // alone.
        if (approverPin.isEmpty()) return body
        return body.put("approverId", approverId.trim().uppercase()).put("approvalPin", approverPin)
    }

    fun dismissApproval() = _ui.update { it.copy(approval = null) }

    /** Apply or clear a Staff pick (auth rides the checkout body). */
    fun setStaff(employeeId: String?, pin: String) = _ui.update { s ->
        val discount = s.me?.staffDiscountBps ?: 0
        // A staff pick applies only when the shop has a staff discount above zero. Otherwise the
        // call behaves like clearing. Clearing removes the discount only if it was set by a staff
        // pick.
        if (employeeId != null && discount > 0) {
            s.copy(
                discount = Discount.Percent(discount),
                discountReason = "", approvalPin = "", approverId = "",
                staffId = employeeId.trim().uppercase(), staffPin = pin,
            )
        } else s.copy(
            discount = if (s.staffId != null) null else s.discount,
            staffId = null, staffPin = "",
        )
    }

    fun voidSelected() { _ui.value.selectedId?.let(::voidLine) }

    /** Void Last: void the most recently added line. */
    fun voidLast() { _ui.value.cart.lastOrNull()?.let { voidLine(it.product.id) } }

    fun clearCart() = _ui.update {
        it.copy(cart = emptyList(), approvalPin = "", discountReason = "",
            discount = null, customer = null, serviceOn = true,
            selectedId = null, staffId = null, staffPin = "", approverId = "",
            ageChecked = false)
    }

    // ---- Hold / recall (parked bills, kept on the device) -----------------
    private fun saveHeld() {
        val arr = JSONArray()
        _ui.value.held.forEach { bill ->
            val lines = JSONArray()
            bill.lines.forEach { l ->
                lines.put(JSONObject().put("productId", l.product.id).put("qty", l.qty)
                    .also { j -> l.priceCents?.let { j.put("priceCents", it) } })
            }
            arr.put(JSONObject().put("id", bill.id).put("label", bill.label).put("lines", lines)
                .also { j ->
                    bill.customer?.let { c ->
                        j.put("customer", JSONObject().put("id", c.id).put("name", c.name)
                            .put("phone", c.phone).put("loyaltyPoints", c.loyaltyPoints))
                    }
                })
        }
        // apply writes asynchronously, so the caller is not blocked.
        heldPrefs.edit().putString("held", arr.toString()).apply()
    }

    private fun restoreHeld(products: List<Product>) {
        // Only seed while nothing is parked: a later refresh() must not
        // resurrect bills the cashier already recalled.
        if (_ui.value.held.isNotEmpty()) return
        val raw = heldPrefs.getString("held", null) ?: return
        // Unparseable stored data is ignored, and nothing is restored.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return
        val byId = products.associateBy { it.id }
        val bills = (0 until arr.length()).mapNotNull { i ->
            val o = arr.getJSONObject(i)
            val la = o.getJSONArray("lines")
            val lines = (0 until la.length()).mapNotNull { j ->
                val l = la.getJSONObject(j)
                // A line whose product is no longer in the catalog is dropped, and its quantity
                // defaults to 1 when missing. A bill left with no lines is dropped, and a customer
                // that fails to parse leaves the bill without a customer.
                byId[l.optString("productId")]?.let {
                    CartLine(it, l.optInt("qty", 1),
                        if (l.has("priceCents")) l.optLong("priceCents") else null)
                }
            }
            if (lines.isEmpty()) null
            else HeldBill(o.optString("id"), o.optString("label"), lines,
                o.optJSONObject("customer")?.let { runCatching { Customer.from(it) }.getOrNull() })
        }
        if (bills.isNotEmpty()) _ui.update { it.copy(held = bills) }
    }

    fun hold() {
        holdInner(); saveHeld()
    }

    fun recall(id: String) {
        recallInner(id); saveHeld()
    }

    private fun heldOf(s: UiState) = HeldBill(
        UUID.randomUUID().toString(),
        s.customer?.name ?: "Bill ${s.held.size + 1}",
        s.cart, s.customer,
    )

    /** Park the current bill; at most 20 bills can be held at once. */
    private fun holdInner() = _ui.update { s ->
        if (s.cart.isEmpty()) return@update s
        // The cap leaves the cart untouched and only shows the error.
        if (s.held.size >= 20)
            return@update s.copy(error = "Up to 20 bills can be held. Recall one first.")
        s.copy(held = s.held + heldOf(s), cart = emptyList(), customer = null, discount = null,
            discountReason = "", approvalPin = "", approverId = "", serviceOn = true,
            selectedId = null, staffId = null, staffPin = "")
    }

    /** Swap: park what's on the till, pull the chosen bill back. The customer
     *  rides with the bill. */
    private fun recallInner(id: String) = _ui.update { s ->
        val bill = s.held.find { it.id == id } ?: return@update s
        val rest = s.held.filter { it.id != id }
        // An empty till parks nothing. Otherwise the current sale is parked under a label numbered
        // from the remaining bills, since held is set to rest first. For example, with three held
        // bills, recalling one and parking the cart gives "Bill 3".
        val parked = if (s.cart.isEmpty()) rest else rest + heldOf(s.copy(held = rest))
        s.copy(held = parked, cart = bill.lines, customer = bill.customer,
            discount = null, discountReason = "", approvalPin = "", approverId = "",
            serviceOn = true,
            selectedId = bill.lines.lastOrNull()?.product?.id,
            staffId = null, staffPin = "", ageChecked = false)
    }

    // ---- Scanner input. Exact barcode or SKU match on a product without
    // variants adds 1; no match → false so the UI can toast.
    fun scan(code: String): Boolean {
        val c = code.trim()
        if (c.isEmpty()) return false
        val p = _ui.value.products.find {
            // Products with variants never match a scan. The barcode must match exactly, while the
            // SKU ignores case.
            !it.hasVariants && (it.barcode == c || it.sku.equals(c, ignoreCase = true))
        } ?: return false
        add(p); return true
    }

    fun setDiscount(discount: Discount?, reason: String, approvalPin: String, approverId: String) =
        _ui.update {
            it.copy(
                discount = discount,
                discountReason = reason.trim().take(100),
                approvalPin = if (discount == null) "" else approvalPin,
                approverId = if (discount == null) "" else approverId.trim().uppercase()
            )
        }

    /** Attach or clear the buyer. */
    fun setCustomer(c: Customer?) = _ui.update { it.copy(customer = c) }

    fun setServiceOn(on: Boolean) = _ui.update { it.copy(serviceOn = on) }

    /** Customer lookup; needs at least two characters. */
    suspend fun searchCustomers(q: String): List<Customer> {
        val term = q.trim()
        // A term under two characters returns nothing, without a request.
        if (term.length < 2) return emptyList()
        val r = api.get("/api/v1/customers?q=${URLEncoder.encode(term, "UTF-8")}")
        val arr = r.optJSONArray("customers") ?: return emptyList()
        return (0 until arr.length()).map { Customer.from(arr.getJSONObject(it)) }
    }

    fun totals(
        s: UiState,
        cash: Boolean,
        splits: List<Split> = emptyList(),
    ): Totals {
        val svcBps = when {
            // Turning the service charge off prices it at 0 bps, whatever the shop rate.
            !s.serviceOn -> 0
            else -> s.me?.serviceChargeBps ?: 0
        }
        return priceCart(s.cart, s.discount, cash, svcBps, splits.sumOf { it.amountCents })
    }

    // ---- Payment ----------------------------------------------------------------
    /** FPX → /checkout/online + QR flow; every other method (with optional
     *  splits) → /checkout as an inline sale. */
    fun pay(method: PayMethod, tenderedCents: Long?, splits: List<Split> = emptyList()) = run {
        val s = _ui.value
        if (s.cart.isEmpty()) return@run
        val body = JSONObject().put("lines", JSONArray().apply {
            s.cart.forEach { l ->
                put(JSONObject().put("productId", l.product.id).put("qty", l.qty)
                    .apply { l.priceCents?.let { put("priceCents", it) } })
            }
        }).put("method", method.api).put("idempotencyKey", attemptKey)
        // The tendered amount is sent only for cash.
        if (method == PayMethod.CASH && tenderedCents != null) body.put("tenderedCents", tenderedCents)
        s.customer?.let { body.put("customerId", it.id) }
        // A staff purchase sends its own id and PIN instead of any discount, reason or approver.
        if (s.staffId != null) {
            // Staff purchase carries the staff member's id and PIN.
            body.put("staffPurchase", JSONObject().put("employeeId", s.staffId).put("pin", s.staffPin))
        } else {
            s.discount?.let {
                body.put("discount", it.json())
                // Ship the discount's reason and approval with the ticket.
                if (!s.discountReason.isNullOrBlank()) body.put("discountReason", s.discountReason)
                if (!s.approvalPin.isNullOrBlank()) body.put("approvalPin", s.approvalPin)
                if (!s.approverId.isNullOrBlank()) body.put("approverId", s.approverId)
            }
        }
        // Service charge only when switched on and the shop has a rate.
        val svc = s.serviceOn && (s.me?.serviceChargeBps ?: 0) > 0
        body.put("serviceCharge", svc)
        // Tell the server whether the age check was done.
        body.put("ageChecked", s.ageChecked)
        // Points splits need a customer to debit; on a sale with no customer
        // that leg is dropped instead of failing the ticket.
        val effective = splits.filter { it.method != SplitMethod.POINTS || s.customer != null }
        if (effective.isNotEmpty()) {
            body.put("splits", JSONArray().apply {
                effective.forEach { sp ->
                    put(JSONObject().put("method", sp.method.api).put("amountCents", sp.amountCents))
                }
            })
        }
        if (method == PayMethod.FPX) {
            val r = api.post("/api/v1/checkout/online", body)
            attemptKey = UUID.randomUUID().toString()
            _ui.update {
                it.copy(
                    cart = emptyList(), online = OnlineBill(
                        r.getString("saleId"), r.getString("number"),
                        r.getLong("totalCents"), r.getString("qr"), r.optString("billUrl")
                    ),
                    discountReason = "", approvalPin = "", approverId = "", discount = null, customer = null,
                    serviceOn = true, selectedId = null, staffId = null, staffPin = ""
                )
            }
        } else {
            val r = api.post("/api/v1/checkout", body)
            attemptKey = UUID.randomUUID().toString()
            // A split whose method label matches the main method is listed once.
            val used = (effective.map { it.method.label } + method.label).distinct().joinToString(" + ")
            _ui.update {
                it.copy(
                    cart = emptyList(),
                    sale = SaleDone(
                        r.getString("saleId"), r.getString("number"), r.getLong("totalCents"),
                        r.optLongOrNull("tenderedCents"), r.optLongOrNull("changeCents"), used
                    ),
                    discountReason = "", approvalPin = "", approverId = "", discount = null, customer = null,
                    serviceOn = true, selectedId = null, staffId = null, staffPin = ""
                )
            }
            // The catalog is reloaded so product data reflects the completed sale.
            loadCatalog()
        }
    }

    fun dismissSale() = _ui.update { it.copy(sale = null) }

    // Raw API passthroughs for other screens, so they never need to construct
    // their own authenticated client.
    suspend fun apiGet(path: String): JSONObject = api.get(path)
    suspend fun apiPost(path: String, body: JSONObject?): JSONObject = api.post(path, body ?: JSONObject())

    // ---- Online / FPX polling ----------------------------------------------------
    fun checkOnline(manual: Boolean) {
        val bill = _ui.value.online ?: return
        viewModelScope.launch {
            try {
                applyOnline(bill, api.get("/api/v1/checkout/online/${bill.saleId}"))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // Background polls fail silently. Only a manual check shows the error.
                if (manual) setError(e)
            }
        }
    }

    fun cancelOnline() = run {
        val bill = _ui.value.online ?: return@run
        applyOnline(bill, api.post("/api/v1/checkout/online/${bill.saleId}", JSONObject().put("action", "cancel")))
    }

    internal suspend fun applyOnline(bill: OnlineBill, r: JSONObject) {
        // Any other status keeps the online bill open, showing the server's error text when there
        // is one.
        when (r.optString("status")) {
            "COMPLETED" -> {
                _ui.update {
                    it.copy(
                        online = null,
                        sale = SaleDone(bill.saleId, bill.number, bill.totalCents, null, null, PayMethod.FPX.label),
                    )
                }
                loadCatalog()
            }
            "VOIDED" -> {
                _ui.update { it.copy(online = null, error = "${bill.number} canceled. Stock returned.") }
                loadCatalog()
            }
            else -> r.optString("error").takeIf { it.isNotBlank() }
                ?.let { msg -> _ui.update { it.copy(error = msg) } }
        }
    }

    /** Link to a sale's receipt. */
    suspend fun receiptLink(saleId: String): String =
        api.get("/api/v1/sales/$saleId/receipt")
            .getJSONObject("receipt").optString("receiptUrl")

    /** Receipt plaintext for printing. */
    suspend fun receiptText(saleId: String): String {
        val r = api.get("/api/v1/sales/$saleId/receipt")
        return Receipts.text(r.getJSONObject("shop"), r.getJSONObject("receipt"))
    }

    // ---- Device heartbeat (every 5 minutes) -----------------------------------------
    private fun startHeartbeat() {
        // Only one heartbeat loop runs at a time. Repeated refreshes do not stack loops.
        if (heartbeat?.isActive == true) return
        heartbeat = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first beat goes out 300,000 ms (5 minutes) after
                // start.
                delay(5 * 60_000L)
                try {
                    val hb = api.post("/api/device/heartbeat", JSONObject()
                        .put("installId", store.installId).put("appVersion", BuildConfig.VERSION_NAME))
                    val valid = hb.optString("status") == "VALID"
                    // A status other than VALID re-runs refresh, which can route the till back to
                    // activation.
                    if (!valid) { refresh(); continue }
                    // Cheap validity probe: a server-side session revoke
                    // surfaces within a heartbeat, not whenever the till next acts.
                    api.get("/api/v1/me")
                } catch (e: ApiException) {
                    // Other error codes are ignored, and the loop continues.
                    when (e.code) {
                        "SIGN_IN_REQUIRED" -> setError(e)
                        "DEVICE_UNKNOWN" -> { store.deviceToken = null; refresh() }
                    }
                }
            }
        }
    }
}
