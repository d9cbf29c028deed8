/*
 * Checks a configured server for a newer build of this app and, if one is found, downloads it with
 * resume support and passes it to the system package installer. checkAsync runs on a background
 * thread guarded by the volatile busy flag. It reads apk-version.txt through httpText, compares
 * versions with isNewer, then calls downloadAndInstall. That method fills a .part file through
 * fetchResumable, turns it into an .apk, and installs it only when the package name matches and a
 * signer fingerprint is shared with the installed app. Every request goes through open, which,
 * when self-signed certificates are allowed, defers the certificate decision to Tofu.verifyConn.
 */
package co.callevex.zer0steam.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object Updater {
    fun checkAsync(ctx: Context, prefs: Prefs) {
        // Returns at once while an earlier check is still running; busy is cleared in the finally
        // block however the thread ends, including on exceptions.
        if (busy) return
        // A blank base URL ends the call before busy is set, so the flag is never left on.
        val base = prefs.baseUrl().ifBlank { return }
        busy = true
        Thread {
            try {
                val current = currentVersion(ctx)
                val remote  = httpText(prefs, "$base/apk-version.txt")?.trim().orEmpty()
                // An empty or unreadable remote version never starts a download, and neither does
                // an equal one, because isNewer returns false on a tie.
                if (remote.isNotEmpty() && isNewer(remote, current))
                    downloadAndInstall(ctx, prefs, "$base/zer0steam-tv.apk", remote)
            } catch (_: Throwable) { } finally { busy = false }
        }.start()
    }

    /**
     * Gives an empty string when the lookup fails or versionName is null; isNewer then reads it as
     * zero in every part.
     */
    fun currentVersion(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    /**
     * Compares the numeric runs of both strings part by part, padding the shorter with zeros.
     * Example: "1.10" against "1.9" gives [1,10] against [1,9], so true. "2.0" against "2" gives
     * [2,0] against [2,0], so false. Letters are ignored, so "1.2-beta" equals "1.2".
     */
    fun isNewer(remote: String, local: String): Boolean {
        val a = nums(remote); val b = nums(local)
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = a.getOrElse(i){0}; val y = b.getOrElse(i){0}
            if (x != y) return x > y
        }
        return false
    }
    /**
     * A digit run too large for Int makes toInt throw; in checkAsync that is caught and the check
     * ends quietly.
     */
    private fun nums(v: String) = Regex("\\d+").findAll(v).map { it.value.toInt() }.toList()

    // Downloads to a .part file and resumes with an HTTP Range request after an interruption.
    // The meta file keeps version, ETag and total length across attempts.
    private const val DL_TRIES = 8
    @Volatile private var busy = false

    /**
     * A missing or unreadable meta file yields an empty list, which fetchResumable treats as no
     * saved state.
     */
    private fun readMeta(f: File): List<String> = try {
        if (f.exists()) f.readText().split('\n') else emptyList()
    } catch (_: Throwable) { emptyList() }

    private fun fetchResumable(prefs: Prefs, apkUrl: String, part: File, meta: File, version: String): Boolean {
        val saved = readMeta(meta)
        // The saved ETag and total are reused only when the meta belongs to the same version;
        // otherwise the partial is deleted so bytes from another build are never appended.
        var etag = if (saved.getOrNull(0) == version) saved.getOrNull(1).orEmpty() else "".also { try { part.delete() } catch (_: Throwable) {} }
        var total = if (saved.getOrNull(0) == version) saved.getOrNull(2)?.toLongOrNull() ?: -1L else -1L
        // Without an ETag no If-Range can be sent, so any partial is dropped and the download
        // starts from byte zero.
        if (etag.isEmpty()) { try { part.delete() } catch (_: Throwable) {} }
        for (attempt in 0 until DL_TRIES) {
            // Waits before each retry: 5 s, 10 s, 20 s and 40 s, then 60 s for attempts 5 to 7 (80
            // s is capped). An interrupt during the wait abandons the download.
            if (attempt > 0) try { Thread.sleep(minOf(60000L, 5000L shl (attempt - 1))) } catch (_: InterruptedException) { return false }
            // A partial already at the expected size counts as finished; one that is longer cannot
            // match and is deleted.
            if (total > 0 && part.length() == total) return true
            if (total > 0 && part.length() > total) { try { part.delete() } catch (_: Throwable) {} }
            val offset = if (part.exists() && etag.isNotEmpty()) part.length() else 0L
            var conn: HttpURLConnection? = null
            try {
                conn = open(prefs, apkUrl)
                conn.readTimeout = 60000
                // With If-Range the server sends the whole file as 200 when the ETag no longer
                // matches, and the 2xx branch below then overwrites the partial.
                if (offset > 0) { conn.setRequestProperty("Range", "bytes=$offset-"); conn.setRequestProperty("If-Range", etag) }
                val code = conn.responseCode
                val sec = conn as? javax.net.ssl.HttpsURLConnection
                // A failed Tofu.verifyConn ends the whole download, not only this attempt.
                if (sec != null && prefs.allowSelfSigned && !co.callevex.zer0steam.tv.Tofu.verifyConn(sec, prefs)) { try { conn.disconnect() } catch (_: Throwable) {}; return false }
                val append: Boolean
                if (code == HttpURLConnection.HTTP_PARTIAL) {
                    val cr = conn.getHeaderField("Content-Range").orEmpty()
                    // The 206 is accepted only when the Content-Range start equals the requested
                    // offset and a total is present. For example, "bytes 1000-1999/2000" passes
                    // for offset 1000. Otherwise the partial is dropped and the next pass starts
                    // over.
                    val rs = Regex("bytes\\s+(\\d+)-").find(cr)?.groupValues?.get(1)?.toLongOrNull()
                    val tot = Regex("/(\\d+)").find(cr)?.groupValues?.get(1)?.toLongOrNull()
                    if (rs == offset && tot != null) { append = true; total = tot }
                    else { try { part.delete() } catch (_: Throwable) {}; etag = ""; continue }
                } else if (code in 200..299) {
                    // A full response replaces the partial and takes its length and ETag as the
                    // new state; a missing Content-Length leaves total at -1.
                    append = false; total = conn.getHeaderField("Content-Length")?.toLongOrNull() ?: -1; etag = conn.getHeaderField("ETag").orEmpty()
                } else if (code == 416) { try { part.delete() } catch (_: Throwable) {}; etag = ""; total = -1; continue }
                else continue
                // Meta is written before the body is read, so an interrupted transfer still leaves
                // version, ETag and total for the next attempt or the next check.
                try { meta.writeText("$version\n$etag\n$total") } catch (_: Throwable) {}
                conn.inputStream.use { ins -> java.io.FileOutputStream(part, append).use { out -> ins.copyTo(out, 64 * 1024) } }
                if (total > 0 && part.length() == total) return true
                // unknown length (chunked): a clean full read counts as complete
                if (total <= 0) return part.length() > 0
                continue   // total known but length not reached -> partial; resume next pass
            } catch (_: Throwable) {
                // DO NOT delete on a thrown error: a broken socket must keep the partial for resume.
            } finally { try { conn?.disconnect() } catch (_: Throwable) {} }
        }
        // Every attempt failed or ended short; the partial and meta stay in the cache for a later
        // check of the same version.
        return false
    }

    private fun downloadAndInstall(ctx: Context, prefs: Prefs, apkUrl: String, version: String) {
        val part = File(ctx.cacheDir, "zer0steam-update.part")
        val meta = File(ctx.cacheDir, "zer0steam-update.meta")
        val apk  = File(ctx.cacheDir, "zer0steam-update.apk")
        try {
            if (!fetchResumable(prefs, apkUrl, part, meta, version)) return
            try { apk.delete() } catch (_: Throwable) {}
            // If renameTo returns false, the bytes are copied instead and the partial is removed.
            if (!part.renameTo(apk)) { part.copyTo(apk, overwrite = true); part.delete() }
            try { meta.delete() } catch (_: Throwable) {}
            val pm = ctx.packageManager
            // Archive info is null for a file the package manager cannot parse, which stops the
            // install.
            val candidate = pm.getPackageArchiveInfo(apk.absolutePath, 0) ?: return
            if (candidate.packageName != ctx.packageName) return
            // Install only when the downloaded APK shares a signer with the installed app.
            val fpInst = installedSigners(pm, ctx.packageName)
            val fpCand = apkSigners(pm, apk.absolutePath)
            // An empty set, whether from a failed lookup or from no signers, blocks the install;
            // one shared SHA-256 fingerprint is enough.
            if (fpInst.isEmpty() || fpCand.isEmpty() || fpInst.intersect(fpCand).isEmpty()) return
            apk.inputStream().use { installStream(ctx, it, apk.length()) }
        } catch (_: Throwable) { } finally { try { apk.delete() } catch (_: Throwable) {} }
    }

    // Our own installed APK signer fingerprints (SHA-256), to compare against the downloaded one.
    private fun installedSigners(pm: PackageManager, pkg: String): Set<String> = try {
        // API 28 and later read signingInfo and older releases read the deprecated signatures
        // field; only apkContentsSigners is compared, not signing history.
        val sigs: Array<Signature> = if (android.os.Build.VERSION.SDK_INT >= 28)
            (pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners ?: emptyArray<Signature>())
        else
            (@Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures ?: emptyArray<Signature>())
        sigs.map { sha256(it.toByteArray()) }.toSet()
    } catch (_: Throwable) { emptySet() }

    /**
     * Same extraction as installedSigners, but taken from the downloaded archive; null archive
     * info gives an empty set.
     */
    private fun apkSigners(pm: PackageManager, apkPath: String): Set<String> = try {
        val sigs: Array<Signature> = if (android.os.Build.VERSION.SDK_INT >= 28)
            (pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo?.apkContentsSigners ?: emptyArray<Signature>())
        else
            (@Suppress("DEPRECATION") pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES)?.signatures ?: emptyArray<Signature>())
        sigs.map { sha256(it.toByteArray()) }.toSet()
    } catch (_: Throwable) { emptySet() }

    /**
     * Lowercase hex with two digits per byte, so fingerprints from both sources compare as plain
     * strings.
     */
    private fun sha256(b: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun installStream(ctx: Context, ins: InputStream, len: Long) {
        val ip = ctx.packageManager.packageInstaller
        val sp = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // A length of zero or less leaves the size unset, and the write stream is opened with -1
        // for an unknown length.
        if (len > 0) sp.setSize(len)
        // On Android 12+ ask that the update be installed without user action.
        if (android.os.Build.VERSION.SDK_INT >= 31)
            try { sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED) } catch (_: Throwable) {}
        val sid = ip.createSession(sp)
        val s = ip.openSession(sid)
        try {
            s.openWrite("zer0steam", 0, if (len <= 0) -1 else len).use { out -> ins.copyTo(out, 64*1024); s.fsync(out) }
            // FLAG_MUTABLE lets the installer add status extras to the broadcast, and the session
            // id used as request code keeps each session's PendingIntent distinct.
            val flags = if (android.os.Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            val pi = PendingIntent.getBroadcast(ctx, sid, Intent(ctx, InstallReceiver::class.java).setAction(InstallReceiver.ACTION), flags)
            // commit returns before installation finishes; the result arrives later as an
            // InstallReceiver.ACTION broadcast.
            s.commit(pi.intentSender)
        } catch (e: Throwable) { try { s.abandon() } catch (_: Throwable) {}; throw e   // drop the staged data
        } finally { s.close() }
    }

    private fun httpText(prefs: Prefs, urlStr: String): String? {
        val c = open(prefs, urlStr)
        return try {
            // Non-2xx answers return null, which checkAsync treats as having no remote version.
            if (c.responseCode !in 200..299) return null
            if (c is javax.net.ssl.HttpsURLConnection && prefs.allowSelfSigned && !co.callevex.zer0steam.tv.Tofu.verifyConn(c, prefs)) return null
            c.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null } finally { try { c.disconnect() } catch (_: Throwable) {} }
    }

    private fun open(prefs: Prefs, urlStr: String): HttpURLConnection {
        val c = URL(urlStr).openConnection() as HttpURLConnection
        // Times are in milliseconds: 8 s to connect and 20 s to read, and fetchResumable raises
        // the read timeout to 60 s.
        c.connectTimeout = 8000; c.readTimeout = 20000; c.instanceFollowRedirects = true
        if (c is javax.net.ssl.HttpsURLConnection && prefs.allowSelfSigned) {
            try {
                // Any certificate is accepted here; Tofu.verifyConn checks it after connecting.
                val trustAll = object : javax.net.ssl.X509TrustManager {
                    override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {}
                    override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>?, authType: String?) {}
                    override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> = arrayOf()
                }
                // If building the SSL context throws, the connection keeps the platform's default
                // TLS settings.
                val ctx = javax.net.ssl.SSLContext.getInstance("TLS")
                ctx.init(null, arrayOf<javax.net.ssl.TrustManager>(trustAll), java.security.SecureRandom())
                c.sslSocketFactory = ctx.socketFactory
                c.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, _ -> true }
            } catch (_: Exception) {}
        }
        return c
    }
}
