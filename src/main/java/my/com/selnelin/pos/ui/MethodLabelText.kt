package my.com.selnelin.pos.ui

/** Maps a payment method code to its display label, falling back to the code itself. */
internal object MethodLabelText : (String) -> CharSequence {
    /**
     * Codes without a label are shown as the raw code.
     */
    override fun invoke(it: String): CharSequence = METHOD_LABEL[it] ?: it
}
