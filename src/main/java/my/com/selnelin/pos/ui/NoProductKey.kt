/*
 * A function that returns null as the key for any product.
 */
package my.com.selnelin.pos.ui

private object NoProductKey : (Any) -> Nothing? {
    override fun invoke(product: Any): Nothing? = null
}
