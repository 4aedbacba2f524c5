package my.com.selnelin.pos.ui

/** Maps a list index to the key of the item at that index. */
class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items, and the key is read from the item itself.
        return key(items[index])
    }
}
