/*
 * Checks in-app updates and the device heartbeat against the test server. An update entry added
 * through start's block is offered on screen. Install then either saves the exact offered bytes
 * and hands them to the package installer, or refuses a copy whose bytes differ. Moving the main
 * looper's clock on by five minutes lets the app notice a removed device or revoked sessions, and
 * fall back to activation or sign-in.
 */
package my.com.selnelin.pos

import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import android.os.Looper
import java.io.File
import java.time.Duration
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** In-app updates and the device heartbeat. */
class DeviceTest : AppTest() {
    /**
     * The fixed seed 7 makes the 200,000 update bytes the same on every run, so any failed
     * comparison can be repeated.
     */
    private val apk = Random(7).nextBytes(200_000)

    /**
     * Writes the bytes to a file under target and names it in an update entry with version 2.18.0
     * and version code 21800.
     */
    private fun offerUpdate() = start {
        val file = File("target/update-test.apk").apply { writeBytes(apk) }
        put("update", JSONObject().put("file", file.path).put("version", "2.18.0").put("versionCode", 21800))
    }

    @Test fun anOfferedUpdateIsDownloadedCheckedAndInstalled() {
        offerUpdate()
        see("Zortec 2.18.0 is available.")
        click("Install")
        val install = startedIntent()
        // The install goes out as a view intent typed as a package archive, with a content URI
        // from the app's file provider rather than a file path.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://my.com.selnelin.pos.fileprovider/updates/selnelin-pos-2.18.0.apk", install.data.toString())
        // The download is saved in the cache's updates folder under a name built from the version,
        // and must equal the offered bytes exactly.
        val saved = File(RuntimeEnvironment.getApplication().cacheDir, "updates/selnelin-pos-2.18.0.apk")
        assertArrayEquals(apk, saved.readBytes())
    }

    @Test fun aDamagedDownloadIsNotInstalled() {
        offerUpdate()
        see("Zortec 2.18.0 is available.")
        // One byte at index 1000 is raised by one while the length stays 200,000, so only the
        // checksum comparison can tell the copies apart.
        server.damaged = apk.copyOf().also { it[1000] = (it[1000] + 1).toByte() }
        click("Install")
        see("The downloaded update is damaged (size or checksum differs). Try again.")
        // No intent may have been started, so the damaged file never reaches the installer.
        assertNull(nextIntent())
    }

    /**
     * Advances the main looper by five minutes, running everything posted for that span, which
     * includes the next heartbeat here.
     */
    private fun fiveMinutesPass() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))

    @Test fun aDeviceNoLongerListedReturnsToActivation() {
        till()
        server.devices.remove(DEVICE)

        fiveMinutesPass()
        // Idles the UI on each poll, for up to 10 seconds, until the stored device token has been
        // cleared.
        ui.waitUntil(10_000) { ui.waitForIdle(); host.store.deviceToken == null }
        see("Activate this device")
    }

    @Test fun aSessionRevokedBetweenBeatsReturnsToSignIn() {
        till()
        server.revokeSessions()
        fiveMinutesPass()
        see("Your session has ended. Sign in again."); see("Staff ID")
    }
}
