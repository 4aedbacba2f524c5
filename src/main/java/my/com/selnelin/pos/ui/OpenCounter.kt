/*
 * Hands the Long-keyed Int map to viewModel.openCounter as the same reference, without checking
 * it.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class OpenCounter(private val viewModel: PosViewModel) : (Map<Long, Int>) -> Unit {
    override fun invoke(counters: Map<Long, Int>) { viewModel.openCounter(counters) }
}
