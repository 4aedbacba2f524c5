package my.com.selnelin.pos.ui

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items; the type sees the element.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
