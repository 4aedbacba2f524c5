package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PayMethod
import my.com.selnelin.pos.SplitMethod

/** Maps a payment method code to its display label, falling back to the code itself. */
internal object MethodLabelText : (String) -> CharSequence {
    /**
     * Codes without a label are shown as the raw code.
     */
    override fun invoke(it: String): CharSequence = METHOD_LABEL[it] ?: it
}

/** Payment method codes (PayMethod and SplitMethod `api`) to their display labels. */
internal val METHOD_LABEL: Map<String, String> =
    (PayMethod.entries.map { it.api to it.label } + SplitMethod.entries.map { it.api to it.label }).toMap()
