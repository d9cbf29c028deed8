/*
 * Caches the files of packages addressed as …/html/<id>/<path> under the app's files directory and
 * serves them to a WebView. prefetchPackage reads a package's _manifest.json on a background
 * daemon thread, downloads each listed file that is not yet cached through fetch and open, and
 * writes it with store. A .done marker stops further downloads once no file was missed. serve
 * reads a cached file and its .mime sidecar and refreshes the package directory's mtime, which
 * evict uses to delete whole packages oldest first. The shared inflight set blocks parallel
 * downloads of one package and shields that package from evict, while failedAt throttles retries.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.json.JSONObject

/**
 * Кэш файлов паков (URL вида …/html/<id>/<путь>) на устройстве: фоновая выкачка
 * пака по его _manifest.json, отдача файлов в WebView из кэша и FIFO-чистка по
 * общему лимиту. Один пак = один каталог files/pkg-cache/<id>/.
 *
 * Наружу: owns, has, prefetchPackage, serve, clear.
 */
class PkgCache(private val ctx: Context, private val prefs: Prefs) {

  private val dir = File(ctx.filesDir, "pkg-cache").apply { mkdirs() }
  private val MAX_FILE = 50L * 1024 * 1024      // файлы крупнее не храним (50MB)
  /**
   * Compared against dirSize totals, which also count .mime, .tmp and .done files.
   */
  private val MAX_TOTAL = 500L * 1024 * 1024    // весь кэш паков (500MB), дальше FIFO (по mtime паков)
  // пак сейчас качается (prefetch в фоне) — FIFO-evict его не трогаем
  private val inflight: MutableSet<String> = Collections.synchronizedSet(HashSet())
  // время последней неудачной выкачки пака; повтор не раньше чем через 120 с
  private val failedAt = ConcurrentHashMap<String, Long>()

  /**
   * Hex SHA-1 of the decoded path gives a flat 40-character file name, so paths containing slashes
   * or spaces map to one entry inside the package directory.
   */
  private fun sha1(s: String): String {
    val md = MessageDigest.getInstance("SHA-1")
    return md.digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
  }

  /** Извлекает (id, путь_файла) из URL вида …/html/<id>/<путь>; null — не путь пака. */
  private fun parse(url: String): Pair<String, String>? {
    var u = url.substringBefore('#').substringBefore('?')
    val mark = "/html/"
    val i = u.indexOf(mark)
    if (i < 0) return null
    u = u.substring(i + mark.length)          // <id>/<файл…>
    val slash = u.indexOf('/')
    if (slash <= 0) return null
    val id = u.substring(0, slash)
    // The id becomes a directory name, so it is limited to 1–40 letters, digits, '_' or '-' and
    // cannot contain separators or dots.
    if (!id.matches(Regex("^[A-Za-z0-9_-]{1,40}$"))) return null
    var rel = u.substring(slash + 1)
    // путь декодируем ('+' в пути — сам символ); пустой или оканчивающийся на / → index.html
    try { rel = java.net.URLDecoder.decode(rel.replace("+", "%2B"), "UTF-8") } catch (_: Exception) {}
    if (rel.isEmpty() || rel.endsWith("/")) rel += "index.html"
    return id to rel
  }

  /** Наш ли URL под кэш: лежит под [base] и имеет путь пака. */
  fun owns(url: String, base: String): Boolean =
    base.isNotBlank() &&
      url.startsWith(base.trimEnd('/') + "/", ignoreCase = true) &&
      parse(url) != null

  /**
   * True only if the content file exists and is non-empty. The .mime sidecar is not required.
   */
  fun has(url: String): Boolean = parse(url)?.let { (id, rel) ->
    fileOf(id, rel).let { it.exists() && it.length() > 0 } } ?: false

  /** Отдать файл из кэша; null — файла в кэше нет. */
  fun serve(url: String): WebResourceResponse? = try {
    // This return leaves serve itself with null, the same result as a cache miss.
    val (id, rel) = parse(url) ?: return null
    val f = fileOf(id, rel)
    if (!f.exists() || f.length() <= 0) return null
    // An unreadable or empty sidecar falls back to the extension guess. Example: "app.mjs" with no
    // sidecar becomes text/javascript, which gets charset utf-8 below.
    val mime = try { mimeOf(id, rel).readText().trim() } catch (_: Exception) { "" }
      .ifEmpty { guessMime(rel) }
    // Text-like types are declared utf-8. Binary types get a null charset.
    val charset = if (mime.startsWith("text/") || mime.contains("javascript") ||
      mime.contains("json") || mime.contains("xml")) "utf-8" else null
    // доступ освежаем (mtime пака) → недавно использованное переживает FIFO-чистку
    try { pkgDir(id).setLastModified(System.currentTimeMillis()) } catch (_: Exception) {}
    // активные документы (.html/.htm/.svg/.xhtml) отдаём в sandbox
    val active = isActiveDoc(rel)
    val h = HashMap<String, String>()
    // The CSP sandbox omits allow-same-origin, so HTML, SVG and XHTML pages run scripts under an
    // opaque origin.
    if (active) h["Content-Security-Policy"] =
      "sandbox allow-scripts allow-forms allow-modals allow-popups allow-pointer-lock; base-uri 'none'"
    h["X-Content-Type-Options"] = "nosniff"
    h["Cache-Control"] = "public, max-age=31536000, immutable"
    h["Access-Control-Allow-Origin"] = "*"
    // The whole file is read into memory. Its size was capped at MAX_FILE when it was stored.
    WebResourceResponse(mime, charset, 200, "OK", h, ByteArrayInputStream(f.readBytes()))
  } catch (_: Exception) { null }

  /**
   * Matches only at the end and ignores case: "page.HTML" matches, "x.html.gz" does not.
   */
  private fun isActiveDoc(rel: String): Boolean =
    Regex("\\.(html?|svg|xhtml)$", RegexOption.IGNORE_CASE).containsMatchIn(rel)

  /** MIME по расширению файла, если сервер его не прислал. */
  private fun guessMime(rel: String): String {
    // Used when the sidecar is empty in serve and when the server sent no Content-Type in store.
    // Unknown extensions become application/octet-stream.
    val r = rel.lowercase(Locale.ROOT)
    return when {
      r.endsWith(".html") || r.endsWith(".htm") -> "text/html"
      r.endsWith(".js") || r.endsWith(".mjs") -> "text/javascript"
      r.endsWith(".css") -> "text/css"
      r.endsWith(".json") -> "application/json"
      r.endsWith(".png") -> "image/png"
      r.endsWith(".jpg") || r.endsWith(".jpeg") -> "image/jpeg"
      r.endsWith(".gif") -> "image/gif"
      r.endsWith(".webp") -> "image/webp"
      r.endsWith(".svg") -> "image/svg+xml"
      r.endsWith(".mp4") -> "video/mp4"
      r.endsWith(".webm") -> "video/webm"
      r.endsWith(".mp3") -> "audio/mpeg"
      r.endsWith(".woff2") -> "font/woff2"
      r.endsWith(".woff") -> "font/woff"
      r.endsWith(".ttf") -> "font/ttf"
      else -> "application/octet-stream"
    }
  }

  private fun pkgDir(id: String) = File(dir, id)
  // файл хранится под sha1 своего пути внутри пака
  private fun fileOf(id: String, rel: String) = File(pkgDir(id), sha1(rel))
  private fun mimeOf(id: String, rel: String) = File(pkgDir(id), sha1(rel) + ".mime")
  private fun doneOf(id: String) = File(pkgDir(id), ".done")

  /** Положить полученные [bytes] в кэш: через .tmp с переименованием, рядом — файл с MIME. */
  private fun store(id: String, rel: String, mime: String, bytes: ByteArray) {
    // Empty bodies and bodies over 50MB are dropped without error. The caller still counts them as
    // fetched.
    if (bytes.isEmpty() || bytes.size > MAX_FILE) return
    val d = pkgDir(id); d.mkdirs()
    // Bytes are written and fsynced under a .tmp name first, so the final name appears only with
    // complete content.
    val tmp = File(d, sha1(rel) + ".tmp")
    java.io.FileOutputStream(tmp).use { out ->
      out.write(bytes); out.flush()
      try { out.fd.sync() } catch (_: Exception) {}
    }
    tmp.renameTo(fileOf(id, rel))
    // The MIME file is written after the rename. A serve call in between finds no sidecar and
    // guesses from the extension.
    try { mimeOf(id, rel).writeText(mime.ifBlank { guessMime(rel) }) } catch (_: Exception) {}
    // fsync каталога, чтобы переименование легло на диск
    try {
      // Opening the directory itself and fsyncing it persists the rename's directory entry. Any
      // Throwable here is ignored.
      val fd = android.system.Os.open(d.path, android.system.OsConstants.O_RDONLY, 0)
      try { android.system.Os.fsync(fd) } finally { android.system.Os.close(fd) }
    } catch (_: Throwable) {}
  }

  /**
   * Only configures the request: the connection is made later, when fetch reads responseCode.
   */
  private fun open(url: String): HttpURLConnection {
    val c = URL(url).openConnection() as HttpURLConnection
    // tofuCert makes a separate handshake first. This connection's factory then accepts only that
    // exact certificate. Exceptions from tofuCert propagate to fetch's catch and become null.
    if (c is HttpsURLConnection && prefs.allowSelfSigned) {
      // куки уходят только на сертификат, уже прошедший TOFU
      c.sslSocketFactory = pinnedTo(tofuCert(url)); c.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, _ -> true }
    }
    // куки WebView для этого URL
    val cookie = try { android.webkit.CookieManager.getInstance().getCookie(url) } catch (_: Exception) { null }
    if (!cookie.isNullOrEmpty()) c.setRequestProperty("Cookie", cookie)
    // 8 s to connect, 30 s per read.
    c.connectTimeout = 8000; c.readTimeout = 30000
    c.requestMethod = "GET"
    return c
  }

  /**
   * Returns (MIME, body) only for 2xx. Other codes, a TOFU failure or any exception give null.
   * Example: "text/html; charset=utf-8" yields "text/html".
   */
  private fun fetch(url: String): Pair<String, ByteArray>? = try {
    val c = open(url)
    val code = c.responseCode
    if (code !in 200..299) { c.disconnect(); null } else {
      // при самоподписанных сертификатах — проверка TOFU; несовпадение = отказ
      if (c is HttpsURLConnection && prefs.allowSelfSigned) {
        if (!Tofu.verifyConn(c, prefs)) { c.disconnect(); return@fetch null }
      }
      val mime = (c.contentType ?: "").substringBefore(';').trim()
      // The body is read whole, with no size limit at this point.
      val bytes = c.inputStream.use { it.readBytes() }
      c.disconnect(); mime to bytes
    }
  } catch (_: Exception) { null }

  // Фоновая выкачка всего пака по его _manifest.json; файлы, уже лежащие в кэше,
  // пропускаем. Пути кодируем посегментно (пробел → %20).
  fun prefetchPackage(base: String, anyUrl: String) {
    // Only the id is taken, so any URL inside the package triggers a download of the whole
    // package.
    val (id, _) = parse(anyUrl) ?: return
    if (base.isBlank() || doneOf(id).exists()) return
    // недавний сбой → не повторяем раньше чем через 120 с
    val last = failedAt[id] ?: 0L
    // failedAt defaults to 0, meaning "never failed". Example: after a failure at T, a call at
    // T+60 s returns and a call at T+120 s proceeds.
    if (System.currentTimeMillis() - last < 120_000L) return
    // Set.add is the atomic claim. From here on, the finally block must release the id.
    if (!inflight.add(id)) return           // уже качается
    val t = Thread {
      var ok = false
      try {
        val man = fetch("$base/html/$id/_manifest.json")
        if (man != null) {
          // The manifest is expected as {"files":[{"p":path,"size":n}]}. A missing array yields
          // zero files, missed stays 0 and the package is marked done.
          val files = JSONObject(String(man.second, Charsets.UTF_8)).optJSONArray("files")
            ?: org.json.JSONArray()
          var missed = 0
          for (i in 0 until files.length()) {
            val fo = files.optJSONObject(i) ?: continue
            val p = fo.optString("p", "")
            // Entries skipped here do not count as missed. A missing size reads as 0 and the entry
            // is downloaded.
            if (p.isBlank() || fo.optLong("size", 0) > MAX_FILE) continue
            // The key is the unencoded manifest path. It matches parse's decoded rel, so "img/a
            // b.png" is hit by a request for ".../img/a%20b.png".
            if (!fileOf(id, p).let { it.exists() && it.length() > 0 }) {
              // Encoding each segment separately keeps '/' intact. Example: "img/a b.png" becomes
              // "img/a%20b.png".
              val encUrl = p.split('/').joinToString("/") {
                java.net.URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
              val d = fetch("$base/html/$id/$encUrl")
              // A failed file is counted and the loop goes on, so a retry fetches only the files
              // still absent.
              if (d == null) missed++ else store(id, p, d.first, d.second)
            }
          }
          // все файлы на месте — ставим маркер .done, пак больше не качаем
          if (missed == 0) {
            ok = true
            try { doneOf(id).writeText(System.currentTimeMillis().toString()) } catch (_: Exception) {}
          }
        }
        // после выкачки — FIFO-чистка до MAX_TOTAL; inflight ещё держит этот пак →
        // evict его не трогает
        evict()
      } catch (_: Throwable) {} finally {
        // ok is also false when the manifest failed or an exception was thrown, which starts the
        // 120 s pause.
        if (!ok) failedAt[id] = System.currentTimeMillis()
        inflight.remove(id)
      }
    }
    // As a daemon thread, it does not keep the process alive.
    t.isDaemon = true
    try { t.priority = Thread.NORM_PRIORITY - 1 } catch (_: Throwable) {}  // фоновая, ниже обычной
    t.start()
  }

  /** Суммарный размер вложенных файлов директории. */
  private fun dirSize(d: File): Long = try {
    // Any error yields 0 for that directory.
    var s = 0L; d.walkTopDown().filter { it.isFile }.forEach { s += it.length() }; s
  } catch (_: Exception) { 0L }

  /** FIFO каталогов паков до MAX_TOTAL: старые/редко-трогаемые паки сливаем
   *  целиком (доступ освежается в serve()). Паки, которые сейчас качаются
   *  (inflight), не трогаем. */
  private fun evict() {
    try {
      // Only subdirectories are counted and deleted. Loose files directly under pkg-cache are
      // ignored.
      val pkgs = dir.listFiles { f -> f.isDirectory } ?: return
      var total = 0L
      for (p in pkgs) total += dirSize(p)
      if (total <= MAX_TOTAL) return
      // Example: packages of 100, 200 and 300 MB, oldest first, total 600 MB. Deleting the 100 MB
      // one leaves 500 MB, and the loop stops.
      for (p in pkgs.sortedBy { it.lastModified() }) {
        if (total <= MAX_TOTAL) break
        // A package still downloading is skipped even if it is the oldest, so the total can remain
        // above MAX_TOTAL.
        if (p.name in inflight) continue
        total -= dirSize(p); p.deleteRecursively()
      }
    } catch (_: Exception) {}
  }

  /**
   * Deletes every top-level entry and returns how many there were. It also clears failedAt so
   * retries can start at once, but inflight is left as is.
   */
  fun clear(): Int { var n = 0; try { (dir.listFiles() ?: arrayOf()).forEach { n++; it.deleteRecursively() } } catch (_: Exception) {}; failedAt.clear(); return n }

  /** Сертификат сервера, проверенный TOFU на соединении без куков. */
  private fun tofuCert(url: String): X509Certificate {
    // Connects without cookies and accepts any chain during the handshake. Tofu.verifyConn then
    // decides. Returns the leaf certificate and throws IOException on a mismatch or a missing
    // certificate. The connection is always disconnected.
    val p = URL(url).openConnection() as HttpsURLConnection
    try {
      p.sslSocketFactory = trustAll(); p.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, _ -> true }
      p.connectTimeout = 8000; p.readTimeout = 30000
      p.connect()
      if (!Tofu.verifyConn(p, prefs)) throw java.io.IOException("TOFU mismatch")
      return p.serverCertificates.firstOrNull() as? X509Certificate
        ?: throw java.io.IOException("no server certificate")
    } finally { p.disconnect() }
  }

  /** Фабрика сокетов, принимающая только сертификат [cert]. */
  private fun pinnedTo(cert: X509Certificate): SSLSocketFactory {
    val tm = object : X509TrustManager {
      override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
      override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // Compares only the DER bytes of the leaf certificate. The rest of the chain is not
        // examined.
        if (chain.isEmpty() || !chain[0].encoded.contentEquals(cert.encoded))
          throw CertificateException("certificate mismatch")
      }
      override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
    val c = SSLContext.getInstance("TLS")
    // A null key manager means no client certificate is offered.
    c.init(null, arrayOf<TrustManager>(tm), SecureRandom())
    return c.socketFactory
  }

  /**
   * Accepts any server chain. In this class it is used only by tofuCert, before the explicit TOFU
   * check.
   */
  private fun trustAll(): SSLSocketFactory {
    // сертификат проверяется потом через TOFU в fetch()
    val tm = object : X509TrustManager {
      override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
      override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
      override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
    val c = SSLContext.getInstance("TLS")
    c.init(null, arrayOf<TrustManager>(tm), SecureRandom())
    return c.socketFactory
  }
}
