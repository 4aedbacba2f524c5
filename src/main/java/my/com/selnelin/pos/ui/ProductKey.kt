/*
 * Turns a per-product key function into a key lookup by list index.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.Product

internal class ProductKey(
    private val key: (Product) -> Any,
    private val items: List<Product>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
