package my.com.selnelin.pos

/** A pending age check: the required age, a name, and the product it applies to. */
data class AgeAsk(val age: Int, val name: String, val product: Product?)
