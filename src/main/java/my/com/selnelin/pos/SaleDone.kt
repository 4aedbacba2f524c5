package my.com.selnelin.pos

/** A completed sale. */
data class SaleDone(
    val saleId: String,
    val number: String,
    val totalCents: Long,
    val tenderedCents: Long?,
    val changeCents: Long?,
    val method: String,
)
