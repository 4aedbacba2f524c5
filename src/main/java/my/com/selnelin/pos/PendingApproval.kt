package my.com.selnelin.pos

/** A privileged action waiting for approval before `run` is called. */
data class PendingApproval(
    val action: String,
    val detail: String,
    val cents: Long,
    val allowed: Boolean = true,
    val product: Product? = null,
    val run: (approverEmpId: Long?) -> Unit = {},
)
