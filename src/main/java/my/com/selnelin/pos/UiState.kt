/*
 * Bundles all UI state into one immutable value; since every field is a val, a changed state is
 * made with copy(), naming only the fields that differ.
 */
package my.com.selnelin.pos

/**
 * By default it starts on Screen.LOADING, not busy, with lists empty, nullable fields null, and
 * serviceOn the only Boolean set true.
 */
data class UiState(
    val screen: Screen = Screen.LOADING,
    val busy: Boolean = false,
    val error: String? = null,
    val me: Me? = null,
    val products: List<Product> = emptyList(),
    val categories: List<String> = emptyList(),
    val cart: List<CartLine> = emptyList(),
    val sale: SaleDone? = null,
    val closedShift: String? = null,
    val update: UpdateInfo? = null,
    val updateProgress: Float? = null,
    val takeover: Takeover? = null,
    val selectedId: String? = null,
    val held: List<HeldBill> = emptyList(),
    val cashSlip: String? = null,
    val shiftReport: Pair<String, String>? = null,
    val discount: Discount? = null,
    val discountReason: String = "",
    val approvalPin: String = "",
    val approverId: String = "",
    val online: OnlineBill? = null,
    val customer: Customer? = null,
    val serviceOn: Boolean = true,
    val approval: PendingApproval? = null,
    val staffId: String? = null,
    val staffPin: String = "",
    val ageChecked: Boolean = false,
    val ageAsk: AgeAsk? = null,
)
