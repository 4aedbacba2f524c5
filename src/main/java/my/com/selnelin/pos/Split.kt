package my.com.selnelin.pos

/** One leg of a split tender. */
data class Split(val method: SplitMethod, val amountCents: Long)
