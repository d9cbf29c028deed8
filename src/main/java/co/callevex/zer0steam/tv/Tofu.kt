/*
 * Trust on first use for a self-signed server. The first leaf certificate seen for the configured
 * host is pinned in Prefs (tofuPin, "host sha256hex"); later certificates for that host must have
 * the same SHA-256 fingerprint. A new host is pinned afresh. verifyConn is given a connection that
 * is already connected; webViewDecision answers the WebView's SSL error callback.
 */
package co.callevex.zer0steam.tv

import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection

object Tofu {
    /** webViewDecision results: the pin matched, the certificate was pinned now, or reject. */
    private const val MATCH = 0
    private const val PINNED = 1
    private const val REJECT = 2

    /**
     * False on a missing certificate or a fingerprint other than the pinned one; an unread
     * certificate (connection not connected) also gives false.
     */
    fun verifyConn(c: HttpsURLConnection, prefs: Prefs): Boolean {
        val cert = try { c.serverCertificates.firstOrNull() as? X509Certificate } catch (_: Exception) { null }
        return decide(cert, prefs) != REJECT
    }

    /** 2 (REJECT) cancels the load; any other value lets it proceed. Null (before API 29) rejects. */
    fun webViewDecision(cert: X509Certificate?, prefs: Prefs): Int = decide(cert, prefs)

    @Synchronized
    private fun decide(cert: X509Certificate?, prefs: Prefs): Int {
        val fp = try { cert?.let { sha256(it.encoded) } } catch (_: Exception) { null } ?: return REJECT
        val host = prefs.host.trim().lowercase()
        val pin = prefs.tofuPin
        if (pin.substringBefore(' ') == host && pin.contains(' ')) return if (pin.substringAfter(' ') == fp) MATCH else REJECT
        prefs.tofuPin = "$host $fp"
        return PINNED
    }

    private fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
