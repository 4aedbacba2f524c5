/*
 * No-argument callback that calls viewModel.refresh; its body is the same as RefreshOne.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class RefreshTwo(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() { viewModel.refresh() }
}
