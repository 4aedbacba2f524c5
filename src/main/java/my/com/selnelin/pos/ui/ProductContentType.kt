/*
 * Adapts a per-product content type function into a lookup by list index.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.Product

internal class ProductContentType(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
