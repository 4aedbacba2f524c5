/*
 * Passes username, then password, to viewModel.login; both are Strings, so swapped arguments would
 * still compile.
 */
package my.com.selnelin.pos.ui

import my.com.selnelin.pos.PosViewModel

internal class Login(private val viewModel: PosViewModel) : (String, String) -> Unit {
    override fun invoke(username: String, password: String) { viewModel.login(username, password) }
}
