/*
 * No-argument function object that calls viewModel.dismissShiftReport when invoked.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class DismissShiftReport(private val viewModel: PosViewModel) : () -> Unit {
    override fun invoke() { viewModel.dismissShiftReport() }
}
