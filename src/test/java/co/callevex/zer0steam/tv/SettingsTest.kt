/*
 * Checks how Prefs turns a server URL into stored settings and back, and how ApkConfig fills
 * unconfigured Prefs from a JSON pair in the APK signing block. apkWith builds a small file with
 * that layout; each embedded-config test points applicationInfo.sourceDir at it before calling
 * ApkConfig. The URL test relies on committed values being visible to a fresh Prefs instance.
 */
package co.callevex.zer0steam.tv

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Prefs' server URL and settings embedded in the APK signing block fill Prefs when unconfigured. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun applyUrlAndBuildUrlRoundTrip() {
        val p = Prefs(ctx)
        // Unconfigured: there is no base URL, and the unlock PIN falls back to "12345".
        assertEquals("", p.baseUrl())
        assertEquals("12345", p.effectiveUnlockPin())
        // ui=0 sets cleanUi, company and token are percent-decoded ("t%2Bk" becomes "t+k"), and
        // the unknown lang=th is kept in extra.
        assertTrue(p.applyUrl("https://127.0.0.1:8443/?ui=0&company=Acme%20Co&pin=4321&token=t%2Bk&lang=th"))
        val q = Prefs(ctx) // another instance sees the committed values
        assertTrue(q.isConfigured)
        assertEquals("https://127.0.0.1:8443", q.baseUrl())
        assertEquals("Acme Co", q.company); assertEquals("4321", q.effectiveUnlockPin()); assertEquals("t+k", q.token)
        assertEquals("lang=th", q.extra); assertTrue(q.cleanUi)
        val url = q.buildUrl()
        assertEquals("https://127.0.0.1:8443/?ui=0&company=Acme%20Co&pin=4321&token=t%2Bk&lang=th", url)
        // Overwrites host, scheme and token, then applies the built URL to show that it restores
        // all of them.
        q.host = "127.0.0.1:1"; q.useHttps = false; q.token = ""
        assertTrue(q.applyUrl(url))
        assertEquals(url, Prefs(ctx).buildUrl())
        // no host or a non-web scheme: refused and nothing changes
        assertFalse(q.applyUrl("http:///?pin=1"))
        assertFalse(q.applyUrl("ftp://x/?pin=1"))
        assertEquals("127.0.0.1:8443", Prefs(ctx).host)
        assertEquals("4321", Prefs(ctx).unlockPin)
    }

    /** An APK-like file: entries, then the signing block [size][pairs][size][magic], then the CD and EOCD. */
    private fun apkWith(vararg pairs: Pair<Int, String>): File {
        // A zeroed little-endian buffer of n bytes.
        fun le(n: Int) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        val body = ByteArrayOutputStream()
        // Each pair is an 8-byte length (4 for the id plus the value), a 4-byte id, then the
        // value; e.g. "signer" has length 10.
        for ((id, v) in pairs) { val b = v.toByteArray(); body.write(le(12).putLong(4L + b.size).putInt(id).array()); body.write(b) }
        // The size counts the pairs, the trailing 8-byte size and the 16-byte magic, but not the
        // leading size; one "signer" pair gives 18 + 8 + 16 = 42.
        val size = body.size() + 8L + 16
        val out = ByteArrayOutputStream()
        out.write("PK\u0003\u0004 local entries".toByteArray())
        out.write(le(8).putLong(size).array()); body.writeTo(out); out.write(le(8).putLong(size).array())
        out.write("APK Sig Block 42".toByteArray())
        // The central directory starts right after the magic, which is where a reader expects the
        // signing block to end.
        val cd = out.size()
        // A 22-byte end record: signature, disk numbers 0, zero entries, directory size 0,
        // directory offset cd, comment length 0.
        out.write(le(22).putInt(0x06054b50).putInt(0).putShort(0).putShort(0).putInt(0).putInt(cd).putShort(0).array())
        return File(ctx.cacheDir, "test.apk").apply { writeBytes(out.toByteArray()) }
    }

    @Test
    fun embeddedConfigFillsPrefsOnlyWhenUnconfigured() {
        val p = Prefs(ctx)
        // The signer pair uses the v2 signature block id; the config pair holds a host with spaces
        // around it and https true.
        ctx.applicationInfo.sourceDir = apkWith(0x7109871a to "signer", 0x7A657230 to "{\"host\":\" 127.0.0.1:8088 \",\"https\":true,\"token\":\"tk\"}").path
        assertTrue(ApkConfig.applyEmbeddedConfig(ctx, p))
        // The spaces are trimmed and https is applied; with no pin in the JSON, unlockPin stays
        // empty.
        assertEquals("https://127.0.0.1:8088", p.baseUrl())
        assertEquals("tk", p.token); assertEquals("", p.unlockPin)
        // already configured: left alone
        ctx.applicationInfo.sourceDir = apkWith(0x7A657230 to "{\"host\":\"127.0.0.1:9\"}").path
        // The Prefs are already configured, so the new config returns false and the host stays as
        // it was.
        assertFalse(ApkConfig.applyEmbeddedConfig(ctx, p))
        assertEquals("127.0.0.1:8088", p.host)
    }

    @Test
    fun embeddedConfigRefusals() {
        val p = Prefs(ctx)
        // A blank host is refused even though a pin is present.
        ctx.applicationInfo.sourceDir = apkWith(0x7A657230 to "{\"host\":\"\",\"pin\":\"9\"}").path
        assertFalse(ApkConfig.applyEmbeddedConfig(ctx, p))           // blank host
        ctx.applicationInfo.sourceDir = apkWith(0x1234 to "{\"host\":\"h\"}").path
        assertFalse(ApkConfig.applyEmbeddedConfig(ctx, p))           // no config pair
        // 64 bytes of 1s with no end record, so no signing block can be found.
        val plain = File(ctx.cacheDir, "plain.apk").apply { writeBytes(ByteArray(64) { 1 }) }
        ctx.applicationInfo.sourceDir = plain.path
        assertFalse(ApkConfig.applyEmbeddedConfig(ctx, p))           // no EOCD / signing block
        // None of the refused configs left the Prefs configured or set a PIN.
        assertFalse(p.isConfigured()); assertEquals("", p.unlockPin)
    }
}
