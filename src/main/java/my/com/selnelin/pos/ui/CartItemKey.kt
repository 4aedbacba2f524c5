package my.com.selnelin.pos.ui

import my.com.selnelin.pos.CartLine

/** Item key for indexed cart lines. */
internal class CartItemKey(
    private val key: (Int, CartLine) -> Any,
    private val items: List<CartLine>,
) : Function1<Int, Any> {
    /**
     * The index must be in range; the key function gets both the position and the line.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
