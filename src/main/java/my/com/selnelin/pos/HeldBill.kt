/*
 * Groups cart lines under an id and label, with a customer that defaults to null.
 */
package my.com.selnelin.pos

data class HeldBill(
    val id: String,
    val label: String,
    val lines: List<CartLine>,
    val customer: Customer? = null,
)
