package my.com.selnelin.pos

data class CartLine(
    val product: Product, val qty: Int,
    val priceCents: Long? = null,  // price override (null = product price)
    // Promotion discount and its name(s).
    val promoCents: Long = 0, val promoNames: String = "",
) {
    /**
     * An override of 0 wins, making the item free.
     */
    val unit: Long get() = priceCents ?: product.priceCents
}
