package my.com.selnelin.pos

/** A sale that carries a bill (number, total, QR and the share link). */
data class OnlineBill(
    val saleId: String,
    val number: String,
    val totalCents: Long,
    val qr: String,
    val billUrl: String,
)
