package my.com.selnelin.pos.ui

/** Maps a list index to the key of the item at that index. */
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the key sees the element.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
