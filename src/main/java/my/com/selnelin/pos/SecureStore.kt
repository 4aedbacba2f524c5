package my.com.selnelin.pos

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Keystore-backed small-secret store. Holds the two bearer tokens (session +
 * device) in encrypted shared preferences (AES256-SIV keys, AES256-GCM values).
 */
class SecureStore(context: Context) {
    /**
     * Tokens live in this named preferences file; renaming it leaves previously saved tokens
     * unreadable.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "selnelin_pos_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    var sessionToken: String?
        get() = prefs.getString("session", null)
        set(v) { prefs.edit().putString("session", v).apply() }

    var deviceToken: String?
        get() = prefs.getString("device", null)
        set(v) { prefs.edit().putString("device", v).apply() }

    /** Stable per-install id, generated and stored on first read. */
    val installId: String
        get() = prefs.getString("install", null) ?: UUID.randomUUID().toString().also {
            // Written only when no id is stored; later reads return the saved value.
            prefs.edit().putString("install", it).apply()
        }
}
