package my.com.selnelin.pos.ui

import my.com.selnelin.pos.BackOffice

/** The back-office sections, each gated by a [BackOffice] permission flag. */
enum class BackOfficeScreen(val title: String) {
    SALES("Sales · void · refund"),
    STOCK("Stock"),
    CUSTOMERS("Customers"),
    EOD("End of day (EOD)");

    /**
     * The when is exhaustive, so a new entry won't compile until it gets a flag branch.
     */
    fun allowed(backOffice: BackOffice) = when (this) {
        SALES -> backOffice.sales
        STOCK -> backOffice.stock
        CUSTOMERS -> backOffice.customers
        EOD -> backOffice.eod
    }
}
