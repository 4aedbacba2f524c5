/*
 * A key function that ignores its argument and always returns null.
 */
package my.com.selnelin.pos.ui

private object StockItemKey : (Any?) -> Any? {
  override operator fun invoke(it: Any?): Nothing? = null
}
