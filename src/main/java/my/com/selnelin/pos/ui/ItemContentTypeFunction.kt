package my.com.selnelin.pos.ui

/** Maps a list index to the content type of the item at that index. */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws if index is outside items. The content type may be null.
        return contentType(items[index])
    }
}
