package my.com.selnelin.pos.ui

/** Default per-item value for list items: always null. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets null, whatever its type or value.
     */
    override fun invoke(item: Any?): Any? = null
}
