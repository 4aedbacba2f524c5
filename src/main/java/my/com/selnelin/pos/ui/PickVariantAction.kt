/*
 * Binds one variant to the pick callback as a no-argument action.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.Product

internal class PickVariantAction(
    private val onPick: (Product) -> Unit,
    private val variant: Product,
) : () -> Unit {
    override fun invoke() = onPick(variant)
}
