/*
 * UI tests of the sign-in paths, run through the app against the test server. They cover a wrong
 * PIN before the right one, taking over a session already open on another device, and an
 * unlicensed device that ends on activation. They also cover a closed counter opened by counting
 * the float, and signing out or losing the session.
 */
package my.com.selnelin.pos

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun wrongPinStaysThenTheRightOneOpensTheTill() {
        start()
        signIn(pin = "123456")
        see("Wrong Staff ID or PIN.")
        // The failed PIN stays in its field, so it is cleared before the right one is typed.
        field("6-digit PIN").performTextClearance()
        type("6-digit PIN", "111111"); click("Sign in")
        see("Tap or scan a product"); see("Aina (Cashier) · Shift S0001 · Counter 1")
    }

    @Test fun signingInWhereAlreadySignedInAsksToTakeOver() {
        start()
        // Aina is signed in on another till.
        (URL("${server.baseUrl}/api/v1/auth/login").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.write("""{"employeeId":"E001","pin":"111111"}""".toByteArray()); check(responseCode == 200)
        }
        signIn()
        see("Sure you want to end your shift?"); see("Aina is signed in on another device")
        click("No, keep working")
        // Declining leaves the app on sign-in without starting a session.
        gone("Sure you want"); see("Staff ID")
        // The ID and PIN are still filled in, so pressing Sign in alone asks the question again.
        click("Sign in")
        see("Sure you want"); click("Yes, end shift")
        see("Tap or scan a product")
    }

    @Test fun anUnlicensedDeviceEndsOnActivation() {
        start(listed = false)
        signIn()
        see("Activate this device"); see("Each POS device needs a licence")
        type("Activation code", "ABCD-EFGH-JKLM"); click("Activate")
        see("This activation code is not valid for this shop.")
        // Check again clears the error but stays on activation, because the device is still not
        // listed.
        click("Check again"); settle()
        gone("not valid for this shop"); see("Activate this device")
        click("Sign out")
        see("Staff ID")
    }

    @Test fun aClosedCounterOpensWithTheFloatCounted() {
        start(float = false)
        signIn()
        see("Counter not open")
        click("Check again"); settle(); see("Counter not open")
        click("Float Money"); see("Count the drawer")
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("1")   // RM 100.00 × 1
        ui.onAllNodes(hasSetTextAction())[1].performTextInput("2")   // RM 50.00 × 2
        // 1 × 100 + 2 × 50 gives RM 200.00.
        see("Float total RM 200.00")
        click("Confirm float")
        see("Tap or scan a product"); see("Shift S0001")
    }

    @Test fun signOutAndARevokedSessionReturnToSignIn() {
        till()
        ui.onNode(hasContentDescription("Sign out")).performClick()
        see("Staff ID")
        signIn(); see("Tap or scan a product")
        server.revokeSessions()
        // The revoked session only shows on the next server call, which Refresh makes.
        ui.onNode(hasContentDescription("Refresh")).performClick()
        see("Your session has ended. Sign in again."); see("Staff ID")
    }
}
