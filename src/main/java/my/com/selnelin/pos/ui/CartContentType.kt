/*
 * Reports no content type (null) for the cart line at a given index.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.CartLine

internal class CartContentType(
    private val items: List<CartLine>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
