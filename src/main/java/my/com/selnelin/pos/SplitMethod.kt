package my.com.selnelin.pos

/** Split tender methods: API value and display label. */
enum class SplitMethod(val api: String, val label: String) {
    /**
     * Send api, not the enum name: QR's api value differs from its name.
     */
    CARD("CARD", "Card"),
    QR("DUITNOW_QR", "DuitNow QR"),
    EWALLET("EWALLET", "E-wallet"),
    POINTS("POINTS", "Points"),
}
