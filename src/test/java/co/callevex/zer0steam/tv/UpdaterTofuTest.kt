/*
 * Serves fixed files from a loopback HTTP or HTTPS server and drives Updater, InstallReceiver and
 * Tofu against it. answer() records every path outside /api/ in log, so tests can check which
 * requests an update check made and in what order. version sets what /apk-version.txt returns,
 * while the APK path always returns bytes that are not an APK. check() starts one update check and
 * polls Updater's private busy flag until it drops, so the log is complete before the assertions
 * run. Keys holds two generated self-signed certificates and lets a test switch the server's
 * certificate between handshakes.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager

/**
 * The page's checkUpdate on loopback and InstallReceiver, and Tofu's pin and mismatch (through
 * Updater over HTTPS and for the WebView).
 */
@RunWith(RobolectricTestRunner::class)
class UpdaterTofuTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Synchronized because server handler threads append to it while the test thread reads it.
     */
    private val log: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Volatile because server threads read it while the test changes it between checks.
     */
    @Volatile private var version = "9.9"
    private var srv: HttpServer? = null

    private fun answer(ex: HttpExchange) {
        if (!ex.requestURI.path.startsWith("/api/")) log.add(ex.requestURI.path)   // not the kiosk's ping
        // Only these two paths have content. Any other path gets 404 with no body, shown by the -1
        // length.
        val b = when (ex.requestURI.path) { "/apk-version.txt" -> version; "/zer0steam-tv.apk" -> "not an apk"; else -> null }?.toByteArray()
        if (b == null) ex.sendResponseHeaders(404, -1) else { ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        // Closing ends the exchange in both branches, including the 404 one that never opened a
        // body stream.
        ex.close()
    }

    /**
     * Registers the catch-all handler and starts the server. It returns Prefs pointed at the
     * server's ephemeral port, with HTTPS on exactly when the server is an HttpsServer.
     */
    private fun start(s: HttpServer): Prefs { srv = s; s.createContext("/") { answer(it) }; s.start()
        return Prefs(ctx).apply { host = "127.0.0.1:${s.address.port}"; useHttps = s is HttpsServer } }

    @After fun stop() { Kiosk.stop(); srv?.stop(0) }

    /** Runs one update check to its end (Updater.busy falls back to false). */
    private fun check(p: Prefs, ask: () -> Unit = { Updater.checkAsync(ctx, p) }) {
        ask()
        // busy is a private static field of Updater, read by reflection.
        val busy = Updater::class.java.getDeclaredField("busy").apply { isAccessible = true }
        val end = System.nanoTime() + 15_000_000_000L
        // Sleeps before the first look, then loops until busy is false or the 15 s deadline
        // passes.
        do Thread.sleep(20) while (busy.getBoolean(null) && System.nanoTime() < end)
        // Fails the test if the check is still busy at the deadline.
        assertFalse(busy.getBoolean(null))
    }

    @Test
    fun pageCheckUpdateFetchesVersionThenApkAndDropsAnApkItCannotVerify() {
        val p = start(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
        val a = Kiosk.start().get()
        version = "0"                              // not newer than 1.0: no download
        check(p) { Kiosk.bridge(a).checkUpdate() }
        // Only the version file was requested.
        assertEquals(listOf("/apk-version.txt"), log.toList())
        version = "9.9"
        check(p) { Kiosk.bridge(a).checkUpdate() }
        // Version 9.9 is newer, so the second check requested the APK after the version file.
        assertEquals(listOf("/apk-version.txt", "/apk-version.txt", "/zer0steam-tv.apk"), log.toList())
        // The downloaded bytes are not an APK, so no finished file remains in the cache directory.
        assertFalse(File(ctx.cacheDir, "zer0steam-update.apk").exists())
        // Nor does the partial download file remain.
        assertFalse(File(ctx.cacheDir, "zer0steam-update.part").exists())
        // No installer session exists either.
        assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun installStatusStartsTheConfirmationOnlyWhenTheUserMustAct() {
        // The confirmation intent the receiver should launch, passed in through EXTRA_INTENT.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun status(s: Int) = Intent(InstallReceiver.ACTION)
            .putExtra(PackageInstaller.EXTRA_STATUS, s).putExtra(Intent.EXTRA_INTENT, confirm)
        // Clears earlier recorded starts, so started() sees only what this test causes.
        Kiosk.drainStarted()
        InstallReceiver().onReceive(ctx, status(PackageInstaller.STATUS_SUCCESS))
        // A success status starts nothing.
        assertNull(Kiosk.started())
        InstallReceiver().onReceive(ctx, status(PackageInstaller.STATUS_PENDING_USER_ACTION))
        val started = Kiosk.started()!!
        assertEquals(confirm.action, started.action)
        // A receiver context has no task of its own, so the start needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun selfSignedServerIsPinnedOnFirstUseAndRefusedAfterCertChange() {
        val km = Keys()
        val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A TLS context that uses only the switchable key manager, so the server presents
        // whichever certificate alias names.
        s.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(arrayOf(km), null, null) })
        val p = start(s)
        version = "0"
        check(p)                                   // self-signed not allowed: the handshake fails
        assertTrue(log.isEmpty())
        p.allowSelfSigned = true
        check(p)
        assertEquals(listOf("/apk-version.txt"), log.toList())
        // The pin is the host, a space, then the lowercase hex SHA-256 of certificate a, as fp
        // computes it.
        assertEquals(p.host + " " + fp(km.cert("a")), p.tofuPin)
        version = "9.9"
        km.alias = "b"                             // the server now shows another certificate
        check(p)
        // Under certificate b the version request still reached the server, but no APK was fetched
        // even though 9.9 is newer.
        assertEquals(listOf("/apk-version.txt", "/apk-version.txt"), log.toList())  // no apk fetched
        // The pin still names certificate a.
        assertEquals(p.host + " " + fp(km.cert("a")), p.tofuPin)
    }

    @Test
    fun webViewDecisionRejectsOnlyMismatchOrNoCertificate() {
        val km = Keys()
        val p = Prefs(ctx).apply { host = "127.0.0.1:1" }
        // A missing certificate gives 2.
        assertEquals(2, Tofu.webViewDecision(null, p))
        // The first certificate seen for this host gets pinned and is not answered with 2.
        assertNotEquals(2, Tofu.webViewDecision(km.cert("a"), p))
        assertNotEquals(2, Tofu.webViewDecision(km.cert("a"), p))
        // A different certificate for the same host gives 2.
        assertEquals(2, Tofu.webViewDecision(km.cert("b"), p))
        p.host = "127.0.0.1:2"                     // another server is pinned afresh
        assertNotEquals(2, Tofu.webViewDecision(km.cert("b"), p))
        assertEquals(2, Tofu.webViewDecision(km.cert("a"), p))
    }

    /**
     * Lowercase hex, two digits per byte, of the SHA-256 digest over the certificate's DER
     * encoding.
     */
    private fun fp(c: X509Certificate) = MessageDigest.getInstance("SHA-256").digest(c.encoded).joinToString("") { "%02x".format(it) }

    /** Two self-signed EC keys made with keytool; the server shows the one named by alias. */
    private class Keys : X509ExtendedKeyManager() {
        private val pass = "secret1".toCharArray()
        private val ks: KeyStore = KeyStore.getInstance("PKCS12").apply {
            // The temp file is deleted right away, so keytool creates the keystore at that path
            // from scratch.
            val f = File.createTempFile("tofu", ".p12").apply { delete(); deleteOnExit() }
            for (a in listOf("a", "b")) {
                // Runs the keytool of the JVM running the tests. It makes EC keys on secp256r1
                // with a validity of 2 days.
                val pr = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", a,
                    "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=$a", "-validity", "2", "-keystore", f.path,
                    "-storetype", "PKCS12", "-storepass", "secret1", "-keypass", "secret1").redirectErrorStream(true).start()
                // Reading the output keeps keytool from blocking on a full pipe. check fails if
                // keytool exits non-zero.
                pr.inputStream.readBytes(); check(pr.waitFor() == 0)
            }
            f.inputStream().use { load(it, pass) }
        }
        /**
         * Volatile because the server's TLS threads read it on each handshake.
         */
        @Volatile var alias = "a"
        fun cert(a: String) = ks.getCertificate(a) as X509Certificate
        /**
         * Every server alias choice returns the current alias, so the next handshake presents that
         * certificate.
         */
        override fun chooseEngineServerAlias(t: String?, i: Array<out Principal>?, e: SSLEngine?) = alias
        override fun chooseServerAlias(t: String?, i: Array<out Principal>?, s: Socket?) = alias
        override fun getServerAliases(t: String?, i: Array<out Principal>?) = arrayOf(alias)
        override fun getCertificateChain(a: String?) = arrayOf(cert(a!!))
        override fun getPrivateKey(a: String?) = ks.getKey(a, pass) as PrivateKey
        /**
         * Server-side only: no client certificates are offered.
         */
        override fun getClientAliases(t: String?, i: Array<out Principal>?): Array<String>? = null
        override fun chooseClientAlias(t: Array<out String>?, i: Array<out Principal>?, s: Socket?): String? = null
    }
}
