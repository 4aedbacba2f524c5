/*
 * STAND-IN for the shop's backend server, which can't be had here. A small working replacement
 * served on 127.0.0.1 by the JDK's HTTP server, holding its data in memory from a seed
 * (stubs/seed.json, or a test's own). It does the real work: sessions by token, the device licence
 * (activation always refuses; only devices the seed lists are ready), shifts and their cash, sales
 * totalled by the app's own priceCart, promotions, stock, receipts built from stored sales,
 * approvals checked against staff PINs and roles, the back office and the update offer.
 */
package my.com.selnelin.pos.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import my.com.selnelin.pos.CartLine
import my.com.selnelin.pos.Discount
import my.com.selnelin.pos.Product
import my.com.selnelin.pos.Totals
import my.com.selnelin.pos.optLongOrNull
import my.com.selnelin.pos.priceCart
import my.com.selnelin.pos.ui.objects
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request sleeps for lagMs outside any lock and then runs handle while holding the server's
 * own monitor, which is the same lock that revokeSessions and markOnlinePaid take, so the
 * in-memory sessions, sales, stock and shift counters change for only one request at a time even
 * though four pool threads serve requests. Paths under /files/ get the update bytes; every other
 * path goes to route, which answers login, the update offer and the heartbeat without a session
 * and turns away any other call with 401 unless its Bearer token is in sessions. A Fail thrown
 * while handling a request becomes that HTTP status with an error object that holds its code and
 * message. Checkout returns the stored answer again for an idempotency key it has already
 * answered. Each open shift's cash counters feed the expected cash that me and closeShift report.
 */
class StubServer(private val seed: JSONObject) : AutoCloseable {
    class Fail(val status: Int, val code: String, override val message: String) : Exception(message)
    private class Staff(val id: String, val name: String, val pin: String, val role: String, val rank: String)
    private class Shift(val id: String, val number: String, val staff: String, val floatCents: Long, val date: LocalDate) {
        var cashSales = 0L; var cashIn = 0L; var cashOut = 0L; var refunds = 0L; var count = 0
        val expected get() = floatCents + cashSales + cashIn - cashOut - refunds
    }
    private class Line(val product: JSONObject, val qty: Int, val unit: Long, val promo: Long, val promoNames: List<String>) {
        var refunded = 0
    }
    private class Sale(
        val id: String, val number: String, val createdAt: LocalDateTime, val cashier: String, val lines: List<Line>,
        val totals: Totals, val payments: JSONArray, var status: String, val shift: Shift?, val cashCents: Long,
    ) { var refundedCents = 0L }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val pool = Executors.newFixedThreadPool(4)
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    private val shop = seed.getJSONObject("shop")
    private val outlet = seed.getJSONObject("outlet")
    private val staff = seed.getJSONArray("staff").objects().map {
        Staff(it.getString("id"), it.getString("name"), it.getString("pin"), it.getString("role"), it.optString("rank"))
    }
    private val products = seed.getJSONArray("products").objects()
    private val customers = seed.optJSONArray("customers")?.objects()?.toMutableList() ?: mutableListOf()
    private val promotions = seed.optJSONArray("promotions")?.objects() ?: emptyList()

    /** Activated devices: token → label. A test may remove one (a revoked licence). */
    val devices: MutableMap<String, String> = seed.optJSONArray("devices")?.objects()
        ?.associate { it.getString("token") to it.optString("label") }?.toMutableMap() ?: mutableMapOf()
    private val sessions = mutableMapOf<String, String>()          // token → staff id
    private val clocks = mutableMapOf<String, Pair<String, String>>() // staff id → state, since
    private var shift: Shift? = seed.optJSONObject("openShift")?.let {
        Shift("sh-1", "S0001", it.optString("staff", "Aina"), it.optLong("floatCents"), LocalDate.now())
    }
    private var shiftNo = if (shift == null) 0 else 1
    private var counterDone = false                               // EOD POS run on this counter today
    private val closedDays = mutableMapOf<LocalDate, String>()
    private val sales = mutableListOf<Sale>()
    private val keys = mutableMapOf<String, JSONObject>()          // idempotency key → response
    private var seq = 0

    /** The update on offer (the seed's "update": file, version, versionCode): a file served from here,
     *  its size and SHA-256 computed from it. */
    private val offer = seed.optJSONObject("update")
    private val update: File? = offer?.let { File(it.getString("file")) }
    /** Bytes served instead of the offered file (a download damaged on the way); null serves the file. */
    var damaged: ByteArray? = null
    /** How long each answer takes, as over a slow line. */
    @Volatile var lagMs = 0L

    init {
        http.createContext("/") { ex -> Thread.sleep(lagMs); synchronized(this) { handle(ex) } }
        http.executor = pool
        http.start()
    }

    override fun close() {
        http.stop(0)
        pool.shutdown()
    }

    /** Ends every session, as the shop's portal does when it signs staff out. */
    @Synchronized fun revokeSessions() = sessions.clear()

    /** The bank's answer for an online bill: the customer paid. */
    @Synchronized fun markOnlinePaid(saleId: String) {
        sales.first { it.id == saleId }.status = "COMPLETED"
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            if (ex.requestURI.path.startsWith("/files/")) return serveUpdate(ex)
            200 to route(ex, ex.requestMethod, ex.requestURI.path, query, if (raw.isBlank()) JSONObject() else JSONObject(raw))
        } catch (f: Fail) {
            f.status to JSONObject().put("error", JSONObject().put("code", f.code).put("message", f.message))
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun serveUpdate(ex: HttpExchange) {
        val bytes = damaged ?: update?.readBytes() ?: ByteArray(0)
        ex.sendResponseHeaders(if (update == null) 404 else 200, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, method: String, path: String, q: Map<String, String>, b: JSONObject): JSONObject {
        val device = ex.requestHeaders.getFirst("x-selnelin-device")
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when ("$method $path") {
            "POST /api/v1/auth/login" -> return login(b)
            "GET /api/v1/app/update" -> return JSONObject().put("update", update?.let { f ->
                val bytes = f.readBytes()
                JSONObject().put("version", offer!!.getString("version")).put("versionCode", offer.getInt("versionCode"))
                    .put("url", "$baseUrl/files/${f.name}").put("size", bytes.size.toLong()).put("sha256", sha256(bytes))
            } ?: JSONObject.NULL)
            "POST /api/device/heartbeat" ->
                return if (device in devices) JSONObject().put("status", "VALID")
                else throw Fail(404, "DEVICE_UNKNOWN", "This device is not registered.")
        }
        val user = sessions[token]?.let { id -> staff.first { it.id == id } }
            ?: throw Fail(401, "SIGN_IN_REQUIRED", "Your session has ended. Sign in again.")
        val ready = device in devices
        val parts = path.removePrefix("/api/v1/").split("/")
        return when ("$method $path") {
            "POST /api/v1/auth/logout" -> { sessions.remove(token); JSONObject() }
            "GET /api/v1/me" -> me(user, device)
            "POST /api/device/activate" ->
                throw Fail(403, "LICENCE_REFUSED", "This activation code is not valid for this shop. Ask the owner for a new code.")
            "GET /api/v1/catalog" -> JSONObject().put("products", JSONArray(products)).put("categories", seed.optJSONArray("categories"))
            "POST /api/v1/timeclock" -> {
                clocks[user.id] = b.optString("action", "in") to LocalDateTime.now().toString(); JSONObject()
            }
            "POST /api/v1/shift/open" -> openShift(ready, user, b)
            "POST /api/v1/shift/close" -> closeShift(user, b)
            "POST /api/v1/shift/movement" -> movement(user, b)
            "GET /api/v1/price-check" -> priceCheck(q)
            "POST /api/v1/quote" -> JSONObject().put("lines", JSONArray(cart(b, b.optBoolean("staffPurchase")).map { l ->
                JSONObject().put("productId", l.product.getString("id")).put("promoCents", l.promo).put("names", JSONArray(l.promoNames))
            }))
            "POST /api/v1/pos/authorize" -> { authorize(b.getString("action"), b); JSONObject() }
            "POST /api/v1/returns" -> returnNoReceipt(b)
            "POST /api/v1/checkout" -> checkout(user, b, online = false)
            "POST /api/v1/checkout/online" -> checkout(user, b, online = true)
            "GET /api/v1/customers" -> {
                val term = q["q"].orEmpty().trim()
                JSONObject().put("customers", JSONArray(customers.filter {
                    term.length >= 2 && (it.optString("name").contains(term, true) || it.optString("phone").filter(Char::isDigit)
                        .contains(term.filter(Char::isDigit).ifEmpty { "\u0000" }))
                }))
            }
            "POST /api/v1/customers" -> addCustomer(b)
            "GET /api/v1/sales" -> salesList(q)
            "GET /api/v1/stock" -> JSONObject().put("items", JSONArray(products.filter { p ->
                !p.optBoolean("hasVariants") && p.optBoolean("trackStock", true) &&
                    (q["q"].isNullOrBlank() || listOf("name", "sku", "barcode").any { p.optString(it).contains(q["q"]!!.trim(), true) }) &&
                    (q["low"] != "true" || p.optInt("stock") <= p.optInt("reorderLevel"))
            }.map { p ->
                JSONObject().put("id", p.getString("id")).put("name", p.getString("name")).put("sku", p.getString("sku"))
                    .put("quantity", p.optInt("stock")).put("reorderLevel", p.optInt("reorderLevel"))
            }))
            "GET /api/v1/eod" -> eodState(LocalDate.parse(q["date"] ?: LocalDate.now().toString()))
            "POST /api/v1/eod" -> closeDay(user, LocalDate.parse(b.getString("date")))
            else -> when {
                parts[0] == "checkout" && parts.size == 3 -> onlineStatus(parts[2], if (method == "POST") b.optString("action") else "")
                parts[0] == "sales" && parts.size == 3 && parts[2] == "receipt" -> receipt(sale(parts[1]))
                parts[0] == "sales" && parts.size == 2 -> saleDetail(sale(parts[1]))
                parts[0] == "sales" && parts.size == 3 && parts[2] == "void" -> voidSale(sale(parts[1]), b)
                parts[0] == "sales" && parts.size == 3 && parts[2] == "refund" -> refund(sale(parts[1]), b)
                parts[0] == "stock" && parts.size == 2 && method == "POST" -> adjustStock(user, parts[1], b)
                else -> throw Fail(404, "NOT_FOUND", "No such call: $method $path")
            }
        }
    }

    // ---- sign-in, profile, shifts ---------------------------------------------------------------

    private fun login(b: JSONObject): JSONObject {
        val s = staff.find { it.id.equals(b.optString("employeeId").trim(), true) && it.pin == b.optString("pin") }
            ?: throw Fail(401, "INVALID_LOGIN", "Wrong Staff ID or PIN.")
        val other = sessions.filterValues { it == s.id }.keys
        if (other.isNotEmpty() && !b.optBoolean("force")) {
            throw Fail(409, "SESSION_ACTIVE", "${s.name} is signed in on another device. Signing in here ends that session.")
        }
        other.toList().forEach { sessions.remove(it) }
        val token = "sess-${++seq}-${s.id}"
        sessions[token] = s.id
        return JSONObject().put("token", token)
    }

    private fun me(user: Staff, device: String?): JSONObject {
        val ready = device in devices
        val sh = shift
        val dayClosed = LocalDate.now() in closedDays
        val manager = user.role == "manager"
        val o = JSONObject()
            .put("user", JSONObject().put("name", user.name)).put("role", user.role).put("rank", user.rank)
            .put("shop", JSONObject().put("name", shop.getString("name")).put("serviceChargeBps", shop.optInt("serviceChargeBps")))
            .put("outlet", JSONObject().put("name", outlet.getString("name")))
            .put("deviceReady", ready)
            .put("device", JSONObject().put("label", devices[device] ?: "Unregistered device"))
            .put("canSell", ready && sh != null)
            .put("needsFloat", ready && sh == null && !counterDone && !dayClosed)
            .put("businessHours", JSONObject().put("label", outlet.optString("hours")).put("close", outlet.optString("close")))
            .put("discountLimitBps", seed.optInt("discountLimitBps", 1000))
            .put("onlineEnabled", seed.optBoolean("onlineEnabled"))
            .put("backOffice", JSONObject().put("sales", true).put("stock", true).put("stockAdjust", manager)
                .put("customers", true).put("customersEdit", true).put("eod", manager))
            .put("counter", seed.optJSONObject("counter"))
            .put("clock", JSONObject().put("state", clocks[user.id]?.first ?: "out").put("since", clocks[user.id]?.second))
            .put("staffDiscountBps", seed.optInt("staffDiscountBps"))
            .put("reasons", seed.optJSONObject("reasons"))
            .put("blindClose", seed.optBoolean("blindClose"))
        if (dayClosed) o.put("shiftBlocked", "The business day ${LocalDate.now()} is closed.")
        else if (counterDone) o.put("shiftBlocked", "EOD POS is done on this counter for today.")
        sh?.let {
            o.put("shift", JSONObject().put("id", it.id).put("number", it.number).put("name", it.staff)
                .put("openingFloatCents", it.floatCents).put("expectedCashCents", it.expected)
                .put("salesCount", it.count).put("businessDate", it.date.toString()))
        }
        return o
    }

    private fun openShift(ready: Boolean, user: Staff, b: JSONObject): JSONObject {
        if (!ready) throw Fail(403, "DEVICE_NOT_READY", "This device is not activated.")
        if (shift != null) throw Fail(409, "SHIFT_OPEN", "This counter already has an open shift.")
        if (counterDone || LocalDate.now() in closedDays) throw Fail(409, "DAY_CLOSED", "This counter is closed for today.")
        val counts = b.optJSONObject("counts") ?: JSONObject()
        val float = counts.keys().asSequence().sumOf { it.toLong() * counts.optLong(it) }
        shiftNo++
        shift = Shift("sh-$shiftNo", "S%04d".format(shiftNo), user.name, float, LocalDate.now())
        return JSONObject().put("number", shift!!.number)
    }

    private fun openShiftOrFail() = shift ?: throw Fail(409, "NO_SHIFT", "Open the counter (Float Money) first.")

    private fun closeShift(user: Staff, b: JSONObject): JSONObject {
        val sh = openShiftOrFail()
        val counted = b.getLong("countedCents")
        val variance = counted - sh.expected
        val eod = b.optBoolean("endOfDay")
        val rows = listOf(
            "Shift no." to sh.number, "Staff" to user.name, "Business date" to sh.date.toString(),
            "Opening float" to rm(sh.floatCents), "Cash sales" to rm(sh.cashSales), "Cash in" to rm(sh.cashIn),
            "Cash out" to rm(sh.cashOut), "Cash refunds" to rm(sh.refunds), "Expected cash" to rm(sh.expected),
            "Counted cash" to rm(counted), "Difference" to rm(variance), "Sales" to sh.count.toString(),
        )
        val text = rows.joinToString("\n") { (k, v) -> k.padEnd(32 - v.length) + v } +
            (b.optString("note").takeIf { it.isNotBlank() }?.let { "\nNote: $it" } ?: "")
        shift = null
        if (eod) counterDone = true
        return JSONObject().put("number", sh.number).put("varianceCents", variance).put("floatCents", sh.floatCents)
            .put("salesCashCents", sh.cashSales)
            .put("slip", JSONObject().put("title", if (eod) "EOD POS report" else "EOS report").put("text", text))
    }

    private fun movement(user: Staff, b: JSONObject): JSONObject {
        val sh = openShiftOrFail()
        if (seed.optJSONObject("counter")?.optBoolean("cashMovement", true) == false) {
            throw Fail(403, "NOT_ALLOWED", "Cash in / out is not allowed on this counter.")
        }
        val amount = b.getLong("amountCents")
        if (amount <= 0) throw Fail(400, "BAD_AMOUNT", "Enter an amount above zero.")
        val payin = b.optString("type") == "PAYIN"
        if (payin) sh.cashIn += amount else sh.cashOut += amount
        return JSONObject().put("movement", JSONObject().put("type", if (payin) "PAYIN" else "PAYOUT")
            .put("shop", shop.getString("name")).put("outlet", outlet.getString("name"))
            .put("title", if (payin) "CASH IN" else "CASH OUT").put("ref", "CM-%04d".format(++seq))
            .put("shiftNumber", sh.number).put("counter", devices.values.firstOrNull())
            .put("businessDate", sh.date.toString()).put("createdAt", LocalDateTime.now().toString())
            .put("staff", user.name).put("amountCents", amount).put("reason", b.optString("reason")))
    }

    // ---- approvals ------------------------------------------------------------------------------

    /** Staff alone may do what the counter allows; anything else needs a manager's id and PIN. */
    private fun authorize(action: String, b: JSONObject) {
        val c = seed.optJSONObject("counter")
        val flag = mapOf("void_item" to "voidItem", "cancel_sale" to "cancelSale", "price_override" to "priceOverride",
            "no_sale" to "noSale", "return" to "returnNoReceipt")[action]
        if (b.optString("approvalPin").isEmpty() && flag != null && (c == null || c.optBoolean(flag))) return
        approver(b)
    }

    private fun approver(b: JSONObject): Staff {
        val pin = b.optString("approvalPin")
        if (pin.isEmpty()) throw Fail(403, "APPROVAL_REQUIRED", "A manager must approve this.")
        val s = staff.find { it.id.equals(b.optString("approverId").trim(), true) && it.pin == pin }
            ?: throw Fail(403, "APPROVAL_DENIED", "Wrong manager ID or approval PIN.")
        if (s.role != "manager") throw Fail(403, "APPROVAL_DENIED", "${s.name} cannot approve this.")
        return s
    }

    // ---- selling --------------------------------------------------------------------------------

    private fun product(id: String) = products.find { it.getString("id") == id }
        ?: throw Fail(404, "NOT_FOUND", "Product $id is not in the catalog.")

    /** The lines of a body, priced, with the seed's promotions (none on a staff purchase). */
    private fun cart(b: JSONObject, staffPurchase: Boolean): List<Line> {
        val member = b.optString("customerId").isNotEmpty()
        return b.getJSONArray("lines").objects().map { l ->
            val p = product(l.getString("productId"))
            val qty = l.getInt("qty")
            val unit = if (l.has("priceCents")) l.getLong("priceCents") else p.getLong("priceCents")
            val applied = if (staffPurchase) emptyList() else promotions.filter { pr ->
                (pr.optString("productId") == p.getString("id") || pr.optString("category") == p.optString("category")) &&
                    qty >= pr.optInt("minQty", 1) && (member || !pr.optBoolean("memberOnly"))
            }
            val promo = applied.sumOf { pr ->
                if (pr.has("percentBps")) unit * qty * pr.getInt("percentBps") / 10_000
                else pr.optLong("offCents") * (qty / pr.optInt("minQty", 1))
            }.coerceAtMost(unit * qty)
            Line(p, qty, unit, promo, applied.map { it.getString("name") })
        }
    }

    private fun cartLines(lines: List<Line>) = lines.map { l ->
        CartLine(Product.from(l.product), l.qty, l.unit, l.promo)
    }

    private fun checkout(user: Staff, b: JSONObject, online: Boolean): JSONObject {
        keys[b.optString("idempotencyKey")]?.let { return it }
        val sh = openShiftOrFail()
        val staffBuy = b.optJSONObject("staffPurchase")
        val lines = cart(b, staffBuy != null)
        if (lines.isEmpty()) throw Fail(400, "EMPTY", "The sale has no lines.")
        if (lines.any { it.product.optInt("minAge") > 0 } && !b.optBoolean("ageChecked")) {
            throw Fail(400, "AGE_CHECK_REQUIRED", "Check the customer's age first.")
        }
        val discount: Discount? = if (staffBuy != null) {
            staff.find { it.id.equals(staffBuy.optString("employeeId"), true) && it.pin == staffBuy.optString("pin") }
                ?: throw Fail(403, "STAFF_PIN", "Wrong staff ID or PIN for the staff purchase.")
            Discount.Percent(seed.optInt("staffDiscountBps"))
        } else b.optJSONObject("discount")?.let { d ->
            if (d.optString("kind") == "PERCENT") Discount.Percent(d.getInt("bps")) else Discount.Amount(d.getLong("cents"))
        }
        if (staffBuy == null && discount != null) {
            val gross = priceCart(cartLines(lines), null, false).subtotalCents
            val bps = when (discount) {
                is Discount.Percent -> discount.bps.toLong()
                is Discount.Amount -> if (gross > 0) discount.cents * 10_000 / gross else 0
            }
            if (bps > seed.optInt("discountLimitBps", 1000)) approver(b)
        }
        val customer = b.optString("customerId").takeIf { it.isNotEmpty() }?.let { id -> customers.first { it.getString("id") == id } }
        val splits = b.optJSONArray("splits")?.objects() ?: emptyList()
        val points = splits.filter { it.optString("method") == "POINTS" }.sumOf { it.getLong("amountCents") }
        if (points > 0 && (customer == null || customer.optLong("loyaltyPoints") < points)) {
            throw Fail(400, "POINTS", "Not enough loyalty points.")
        }
        val method = b.getString("method")
        val svc = if (b.optBoolean("serviceCharge")) shop.optInt("serviceChargeBps") else 0
        val t = priceCart(cartLines(lines), discount, method == "CASH", svc, splits.sumOf { it.getLong("amountCents") })
        val payments = JSONArray(splits.map { JSONObject().put("method", it.getString("method")).put("amountCents", it.getLong("amountCents")) })
        val main = JSONObject().put("method", method).put("amountCents", t.dueCents)
        if (method == "CASH") {
            val tendered = if (b.has("tenderedCents")) b.getLong("tenderedCents") else t.dueCents
            if (tendered < t.dueCents) throw Fail(400, "TENDER_SHORT", "Cash received is less than ${rm(t.dueCents)}.")
            main.put("tenderedCents", tendered).put("changeCents", tendered - t.dueCents)
        }
        payments.put(main)
        val id = "sale-${++seq}"
        val number = shop.optString("receiptPrefix", "R-") + "%06d".format(sales.size + 1)
        val sale = Sale(id, number, LocalDateTime.now(), user.name, lines, t, payments, if (online) "PENDING" else "COMPLETED", sh,
            if (method == "CASH") t.dueCents else 0)
        sales += sale
        lines.forEach { move(it.product, -it.qty) }
        customer?.let { it.put("loyaltyPoints", it.optLong("loyaltyPoints") - points + t.totalCents / 100) }
        sh.count++
        sh.cashSales += sale.cashCents
        val r = JSONObject().put("saleId", id).put("number", number).put("totalCents", t.totalCents)
        if (online) {
            r.put("qr", "$baseUrl/pay/$id").put("billUrl", "$baseUrl/bill/$id")
        } else main.optLongOrNull("tenderedCents")?.let { r.put("tenderedCents", it).put("changeCents", main.getLong("changeCents")) }
        keys[b.optString("idempotencyKey")] = r
        return r
    }

    private fun move(p: JSONObject, by: Int) {
        if (p.optBoolean("trackStock", true)) p.put("stock", p.optInt("stock") + by)
    }

    private fun onlineStatus(id: String, action: String): JSONObject {
        val s = sale(id)
        if (action == "cancel" && s.status == "PENDING") {
            s.status = "VOIDED"
            s.lines.forEach { move(it.product, it.qty) }
        }
        return JSONObject().put("status", s.status).put("error", if (s.status == "PENDING") "Waiting for the customer to pay." else "")
    }

    private fun returnNoReceipt(b: JSONObject): JSONObject {
        val sh = openShiftOrFail()
        authorize("return", b)
        val lines = b.getJSONArray("lines").objects().map {
            val p = product(it.getString("productId"))
            Line(p, it.getInt("qty"), p.getLong("priceCents"), 0, emptyList())
        }
        val amount = priceCart(cartLines(lines), null, true).totalCents
        if (b.optBoolean("restock")) lines.forEach { move(it.product, it.qty) }
        sh.refunds += amount
        return JSONObject().put("number", "RT-%04d".format(++seq)).put("amountCents", amount)
    }

    private fun priceCheck(q: Map<String, String>): JSONObject {
        val top = products.filter { !it.has("parentId") }
        val found = q["id"]?.let { id -> listOf(product(id).let { p -> p.optString("parentId").takeIf { it.isNotEmpty() }?.let(::product) ?: p }) }
            ?: q["q"].orEmpty().trim().let { term ->
                if (term.isEmpty()) throw Fail(400, "EMPTY", "Type a barcode, SKU or name.")
                val exact = products.find { it.optString("barcode") == term || it.optString("sku").equals(term, true) }
                if (exact != null) listOf(exact.optString("parentId").takeIf { it.isNotEmpty() }?.let(::product) ?: exact)
                else top.filter { it.getString("name").contains(term, true) }
            }
        if (found.isEmpty()) throw Fail(404, "NOT_FOUND", "No product matches \u201c${q["q"]}\u201d.")
        if (found.size > 1) return JSONObject().put("matches", JSONArray(found.map {
            JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("sku", it.getString("sku"))
                .put("priceCents", it.getLong("priceCents"))
        }))
        val p = found[0]
        fun withTax(x: JSONObject) = x.getLong("priceCents") + x.getLong("priceCents") * x.optInt("taxRateBps") / 10_000
        val variants = products.filter { it.optString("parentId") == p.getString("id") }
        return JSONObject().put("product", JSONObject(p.toString()).put("stockHere", p.optInt("stock"))
            .put("trackStock", p.optBoolean("trackStock", true)).put("priceWithTaxCents", withTax(p))
            .put("variants", JSONArray(variants.map {
                JSONObject().put("id", it.getString("id")).put("name", it.optString("variantName")).put("sku", it.getString("sku"))
                    .put("barcode", it.optString("barcode")).put("trackStock", it.optBoolean("trackStock", true))
                    .put("stockHere", it.optInt("stock")).put("priceCents", it.getLong("priceCents")).put("priceWithTaxCents", withTax(it))
            }))
            .put("offers", JSONArray(promotions.filter { it.optString("productId") == p.getString("id") || it.optString("category") == p.optString("category") }
                .map { JSONObject().put("summary", it.optString("summary")).put("name", it.getString("name")).put("memberOnly", it.optBoolean("memberOnly")) }))
            .put("stockOther", JSONArray((seed.optJSONArray("stockOther")?.objects() ?: emptyList()).filter { it.optString("productId") == p.getString("id") })))
    }

    // ---- sales, receipts, back office -----------------------------------------------------------

    private fun sale(id: String) = sales.find { it.id == id } ?: throw Fail(404, "NOT_FOUND", "No such sale.")

    private fun receipt(s: Sale): JSONObject {
        val t = s.totals
        val r = JSONObject().put("number", s.number).put("date", s.createdAt.toString()).put("outlet", outlet.getString("name"))
            .put("cashier", s.cashier)
            .put("items", JSONArray(s.lines.map { l ->
                JSONObject().put("name", l.product.getString("name"))
                    .put("detail", l.promoNames.joinToString(", ").takeIf { it.isNotEmpty() }?.let { "$it -${rm(l.promo)}" })
                    .put("quantity", l.qty).put("unitPriceCents", l.unit).put("totalCents", l.unit * l.qty - l.promo)
            }))
            .put("subtotalCents", t.subtotalCents).put("discountCents", t.discountCents).put("serviceChargeCents", t.serviceChargeCents)
            .put("taxCents", t.taxCents).put("roundingCents", t.roundingCents).put("totalCents", t.totalCents)
            .put("payments", s.payments).put("status", s.status).put("receiptUrl", "$baseUrl/r/${s.id}")
        return JSONObject().put("receipt", r).put("shop", shop)
    }

    private fun salesList(q: Map<String, String>): JSONObject {
        val date = LocalDate.parse(q["date"] ?: LocalDate.now().toString())
        val term = q["q"].orEmpty().trim()
        return JSONObject().put("sales", JSONArray(sales.filter { s ->
            s.status != "PENDING" && if (term.isNotEmpty()) s.number.contains(term, true) else s.createdAt.toLocalDate() == date
        }.reversed().map { s ->
            JSONObject().put("id", s.id).put("number", s.number).put("createdAt", s.createdAt.toString()).put("cashier", s.cashier)
                .put("methods", JSONArray(s.payments.objects().map { it.getString("method") }.distinct()))
                .put("totalCents", s.totals.totalCents).put("status", s.status).put("refundedCents", s.refundedCents)
        }))
    }

    private fun saleDetail(s: Sale) = JSONObject().put("sale", JSONObject().put("id", s.id).put("number", s.number)
        .put("status", s.status).put("totalCents", s.totals.totalCents).put("refundedCents", s.refundedCents)
        .put("lines", JSONArray(s.lines.map { l ->
            JSONObject().put("productId", l.product.getString("id")).put("name", l.product.getString("name")).put("qty", l.qty)
                .put("refundableQty", l.qty - l.refunded).put("totalCents", l.unit * l.qty - l.promo)
        })))

    private fun voidSale(s: Sale, b: JSONObject): JSONObject {
        approver(b)
        if (s.status != "COMPLETED" || s.refundedCents > 0) throw Fail(409, "NOT_VOIDABLE", "Only a completed sale without refunds can be voided.")
        s.status = "VOIDED"
        s.lines.forEach { move(it.product, it.qty) }
        s.shift?.let { it.cashSales -= s.cashCents; it.count-- }
        return JSONObject().put("status", s.status)
    }

    private fun refund(s: Sale, b: JSONObject): JSONObject {
        if (s.status != "COMPLETED") throw Fail(409, "NOT_REFUNDABLE", "Only a completed sale can be refunded.")
        if (b.optString("reason").isBlank()) throw Fail(400, "REASON", "Give a reason for the refund.")
        var amount = 0L
        val asked = b.getJSONArray("lines").objects()
        if (asked.sumOf { it.optInt("qty") } <= 0) throw Fail(400, "NOTHING", "Choose what to refund.")
        asked.forEach { a ->
            val l = s.lines.find { it.product.getString("id") == a.getString("productId") } ?: throw Fail(404, "NOT_FOUND", "Not in this sale.")
            val qty = a.optInt("qty")
            if (qty > l.qty - l.refunded) throw Fail(400, "TOO_MANY", "Only ${l.qty - l.refunded} of ${l.product.getString("name")} can be refunded.")
            // The refund pays back the share of the sale's total that these units carried.
            amount += Math.floorDiv((l.unit * l.qty - l.promo) * qty * s.totals.totalCents, s.totals.subtotalCents.coerceAtLeast(1) * l.qty)
            l.refunded += qty
            move(l.product, qty)
        }
        s.refundedCents += amount
        if (s.cashCents > 0) shift?.let { it.refunds += amount }
        return JSONObject().put("number", "RF-%04d".format(++seq)).put("amountCents", amount)
    }

    private fun adjustStock(user: Staff, id: String, b: JSONObject): JSONObject {
        if (user.role != "manager") throw Fail(403, "NOT_ALLOWED", "Only a manager can adjust stock.")
        val p = product(id)
        val qty = b.getInt("quantity")
        val before = p.optInt("stock")
        val after = if (b.optString("mode") == "count") qty else before + qty
        if (after < 0) throw Fail(400, "BAD_QTY", "Stock cannot go below zero.")
        p.put("stock", after)
        return JSONObject().put("message", "${p.getString("name")}: $before → $after")
    }

    private fun addCustomer(b: JSONObject): JSONObject {
        val name = b.optString("name").trim()
        val phone = b.optString("phone").trim()
        if (name.isEmpty() || phone.count(Char::isDigit) < 9) throw Fail(400, "BAD_CUSTOMER", "Give a name and a phone number.")
        if (customers.any { it.optString("phone").filter(Char::isDigit) == phone.filter(Char::isDigit) }) {
            throw Fail(409, "DUPLICATE", "A customer with this phone number exists.")
        }
        val c = JSONObject().put("id", "c-${++seq}").put("name", name).put("phone", phone).put("loyaltyPoints", 0)
        b.optString("email").takeIf { it.isNotBlank() }?.let { c.put("email", it.trim()) }
        customers += c
        return JSONObject().put("customer", c)
    }

    private fun eodState(date: LocalDate): JSONObject {
        val day = sales.filter { it.createdAt.toLocalDate() == date && it.status == "COMPLETED" }
        return JSONObject().put("date", date.toString()).put("closed", date in closedDays).put("number", closedDays[date])
            .put("openShifts", if (shift?.date == date) 1 else 0).put("salesCount", day.size)
            .put("totalCents", day.sumOf { it.totals.totalCents - it.refundedCents })
    }

    private fun closeDay(user: Staff, date: LocalDate): JSONObject {
        if (user.role != "manager") throw Fail(403, "NOT_ALLOWED", "Only a manager can close the day.")
        if (date in closedDays) throw Fail(409, "CLOSED", "This day is closed already.")
        closedDays[date] = "EOD-" + date.format(DateTimeFormatter.BASIC_ISO_DATE)
        return JSONObject().put("number", closedDays[date])
    }

    companion object {
        fun load(file: File = File("stubs/seed.json")) = JSONObject(file.readText())
        private fun rm(c: Long) = String.format(java.util.Locale.US, "%.2f", c / 100.0)
        private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    }
}
