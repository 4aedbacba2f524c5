package my.com.selnelin.pos

/** Payment methods; `api` is the wire name, `label` the display text. */
enum class PayMethod(val api: String, val label: String) {
    CASH("CASH", "Cash"),
    CARD("CARD", "Card"),
    /**
     * The wire name for QR differs from the constant name.
     */
    QR("DUITNOW_QR", "DuitNow QR"),
    EWALLET("EWALLET", "E-wallet"),
    FPX("FPX", "FPX / DuitNow online"),
}
