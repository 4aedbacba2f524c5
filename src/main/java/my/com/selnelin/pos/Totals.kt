package my.com.selnelin.pos

/**
 * Cart totals. All money is integer sen (cents).
 */
data class Totals(
    val subtotalCents: Long,
    val discountCents: Long,
    val taxCents: Long,
    val serviceChargeCents: Long,
    val roundingCents: Long,
    val beforeRoundingCents: Long,
    val totalCents: Long,
    val dueCents: Long,
    /** Defaults to 0 when not given. */
    val promoCents: Long = 0L,
)
