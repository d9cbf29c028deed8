/*
 * Checks a device licence token of the form payload.signature, where the Ed25519 signature covers
 * the ASCII bytes of the base64url payload text itself, and maps the outcome to a Status. Only
 * after the signature verifies is the payload decoded as JSON and its kind, bound hwid and expiry
 * examined. Any exception along the way yields state "invalid".
 */
package co.callevex.zer0steam.tv

import android.util.Base64

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

object DeviceLicense {

    private const val PUB_SPKI_B64 = "MCowBQYDK2VwAyEAr2fKQ7JmXfsg3C+yknxqZjzKEN51brFZRtk1a6Lemls="

    data class Status(
        val valid: Boolean,
        val matched: Boolean,
        val lifetime: Boolean,
        val state: String, //"active" | "expired" | "none" | "invalid" | "wronghwid"
        val hwid: String,
        val customer: String,
        val id: String,
        val expires: String?, //YYYY-MM-DD sau null (lifetime)
    )

    /**
     * Result for an absent licence; copies with state "invalid" reuse its empty fields.
     */
    val NONE = Status(false, false, false, "none", "", "", "", null)

    private fun b64url(s: String): ByteArray =
        Base64.decode(s.trim(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    fun verify(license: String?, hwid: String): Status {
        if (license.isNullOrBlank()) return NONE
        return try {
            val dot = license.indexOf('.')
            // Rejects -1 (no dot) and 0 (empty payload); with several dots everything after the
            // first becomes the signature, whose decoding then throws into the catch.
            if (dot < 1) return NONE.copy(state = "invalid")
            val payloadB64 = license.substring(0, dot)
            val sigB64 = license.substring(dot + 1)
            val sig = b64url(sigB64)
            val msg = payloadB64.toByteArray(Charsets.US_ASCII)
            //SPKI Ed25519: ultimii 32 bytes = cheia publică raw
            val spki = Base64.decode(PUB_SPKI_B64, Base64.DEFAULT)
            if (spki.size < 32) return NONE.copy(state = "invalid")
            val pub = Ed25519PublicKeyParameters(spki.copyOfRange(spki.size - 32, spki.size), 0)
            val v = Ed25519Signer().apply { init(false, pub); update(msg, 0, msg.size) }
            if (!v.verifySignature(sig)) return Status(false, false, false, "invalid", "", "", "", null)

            val payload = JSONObject(String(b64url(payloadB64), Charsets.UTF_8))
            if (payload.optString("kind") != "device")
                return Status(false, false, false, "invalid", "", "", "", null)

            val bound = payload.optString("hwid", "")
            val exp = if (payload.isNull("expires")) null
                      else payload.optString("expires", "").ifBlank { null }
            // When "lifetime" is absent it follows expires: a payload with neither counts as
            // lifetime, one with only expires does not.
            val lifetime = payload.optBoolean("lifetime", exp == null)
            val customer = payload.optString("customer", "")
            val id = payload.optString("id", "")

            if (bound.isBlank()) return Status(false, false, false, "invalid", "", "", "", null)
            if (bound != hwid)
                // A correctly signed licence for another device keeps valid=true with
                // matched=false and still carries its bound hwid, customer, id and expiry.
                return Status(true, false, lifetime, "wronghwid", bound, customer, id, exp)
            if (!lifetime && exp != null) {
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                // Zero-padded yyyy-MM-dd strings sort like dates, so "2024-03-01" < "2024-03-15"
                // marks expiry; the expiry day itself still counts as active.
                if (exp < today)
                    return Status(true, true, false, "expired", bound, customer, id, exp)
            }
            Status(true, true, lifetime, "active", bound, customer, id, exp)
        } catch (_: Throwable) { NONE.copy(state = "invalid") }
    }
}
