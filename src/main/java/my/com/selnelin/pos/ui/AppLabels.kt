/*
 * Holds ready-made Compose slot contents, a progress spinner and fixed label texts, so screens can
 * pass them straight into Material 3 components instead of building inline lambdas. Each entry is
 * a composable lambda stored in a val on a singleton, so every access returns the same lambda
 * instance. Entries typed with a RowScope receiver fit button content slots, and plain ones fit
 * label, placeholder and text slots.
 */
package my.com.selnelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object AppLabels {

    val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator(color = Brand)
    }

    /**
     * The RowScope receiver matches the content parameter of Material 3 buttons, so this can only
     * be passed where a row scope is supplied.
     */
    val displayLabel: @Composable RowScope.() -> Unit = {
        Text("Display", fontWeight = FontWeight.SemiBold, color = Gold)
    }

    val signOutOtherSessionLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out other session and continue")
    }

    val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val anotherSessionText: @Composable () -> Unit = {
        Text("Another session detected")
    }

    val employeeIdLabel: @Composable () -> Unit = {
        Text("Employee ID")
    }

    val pinLabel: @Composable () -> Unit = {
        Text("PIN")
    }

    val activationCodeLabel: @Composable () -> Unit = {
        Text("Activation code")
    }

    /**
     * Only a format hint shown while the field is empty; nothing here checks what is typed.
     */
    val activationCodePlaceholder: @Composable () -> Unit = {
        Text("ZQ-XXXX-XXXX-XXXX")
    }

    val checkAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Check again", color = Brand)
    }

    /**
     * Renders exactly like signOutLabel, but as a separate val it can be styled independently.
     */
    val signOutOnActivationLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", color = Slate500)
    }

    val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh", color = Slate500)
    }

    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out", color = Slate500)
    }

    val floatCountLabel: @Composable () -> Unit = {
        Text("Float count")
    }

    val zeroLabel: @Composable () -> Unit = {
        Text("0")
    }

    val openCounterLabel: @Composable RowScope.() -> Unit = { Text("Open counter") }

    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val updateNowLabel: @Composable RowScope.() -> Unit = { Text("Update now") }
}
