/*
 * Runs a small HTTP/1.1 server on TCP port 8378 and announces it over DNS-SD, so a browser setup
 * wizard on the same network can read device and licence status and, with a PIN, set the server
 * URL, store or clear the licence key, or drop device ownership and ask for uninstall. start binds
 * the socket once, makes the session PIN and spawns an accept thread that hands every connection
 * to handle on its own daemon thread. handle reads the request line and headers, then dispatches
 * by method and path. The three POST handlers read a form body, share one PIN check and the
 * failCount/lockUntil lockout under the object's lock, and reply through respond. appCtx must be
 * set by start first; until then handlers answer with a no-context error.
 */
package co.callevex.zer0steam.tv

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.ServerSocket
import java.net.Socket

/**
 * Mini servidor local (ServerSocket, sem dependencias) na porta 8378, para o wizard
 * de setup via navegador. Tambem se anuncia via NSD (_zer0tvsetup._tcp.).
 *  GET  /zs/info        -> {app, ver, name, android, configured, hwid, licensed}
 *  GET  /zs/devlic       -> {hwid, hasKey, state, valid, matched, lifetime, customer, expires}  (sem PIN)
 *  POST /zs/devlic      (pin=..[, key=CHAVE])  set/limpa a chave de licenca do dispositivo
 *  POST /zs/decommission (pin, uninstall=0|1)  DESMONTA: remove owner/lock; se uninstall remove o app do TV
 *  POST /zs/setup       (pin=..., zsurl_b64=base64(url) ou zsurl=url)  aplica a URL
 *
 * Protecao: PIN de 6 digitos gerado por execucao e lockout apos 5 tentativas erradas.
 */
object SetupServer {
    /**
     * Same port is bound by start and published in the NSD record.
     */
    const val PORT = 8378
    private const val NSD_TYPE = "_zer0tvsetup._tcp."
    // Limite do body, para evitar exaustao de memoria.
    private const val MAX_BODY = 8192

    /**
     * Non-null marks a running server; start returns early on it, and a failed bind resets it to
     * null.
     */
    @Volatile private var server: ServerSocket? = null
    /**
     * Set once in start; every handler checks it first.
     */
    private var appCtx: Context? = null
    private var nsdMgr: NsdManager? = null
    private var nsdListener: NsdManager.RegistrationListener? = null

    /**
     * Six decimal digits kept as a string, so leading zeros survive, e.g. "045981"; it is only
     * generated while empty, so it lasts for the whole process.
     */
    @Volatile var pin: String = ""                                         // gerado 1x por execucao do app
        private set

    // Lockout anti-forca-bruta: 5 tentativas de PIN errado bloqueiam POST por 60s.
    @Volatile private var failCount = 0
    /**
     * Epoch millis until which every POST gets 429; 0 means no lock.
     */
    @Volatile private var lockUntil = 0L

    /**
     * A second call after a successful bind does nothing; if the bind fails (e.g. port in use),
     * server stays null so a later call retries and keeps the same PIN.
     */
    fun start(context: Context) {
        if (server != null) return
        appCtx = context.applicationContext
        if (pin.isEmpty()) {
            val r = java.security.SecureRandom()
            pin = (0 until 6).joinToString("") { r.nextInt(10).toString() }
        }
        try {
            // Backlog of 8: up to eight connections can wait to be accepted.
            val ss = ServerSocket(PORT, 8)
            server = ss
            Thread {
                while (!ss.isClosed) {
                    // accept throws once the socket is closed, which ends the loop and the thread.
                    val sock = try { ss.accept() } catch (e: Exception) { break }
                    Thread {
                        // Any error while handling, including the read timeout, is dropped;
                        // finally always closes the socket, so each connection carries exactly one
                        // request.
                        try { handle(sock) } catch (e: Exception) {
                        } finally { try { sock.close() } catch (e: Exception) {} }
                    }.apply { isDaemon = true; start() }
                }
            }.apply { isDaemon = true; name = "zs-setup-server"; start() }
            // NSD is only registered after the bind succeeded.
            registerNsd()
        } catch (e: Exception) {
            server = null
        }
    }

    private fun handle(sock: Socket) {
        // Each blocking read waits at most 8 s, then throws and the connection is closed without a
        // reply.
        sock.soTimeout = 8000
        val ins = sock.getInputStream()
        val out = sock.getOutputStream()
        val first = readLine(ins) ?: return
        // Example: "POST /zs/setup?x=1 HTTP/1.1" gives method POST and, after dropping the query,
        // path /zs/setup; fewer than two parts ends without a reply.
        val parts = first.split(" ")
        if (parts.size < 2) return
        val method = parts[0].uppercase()
        val path = parts[1].substringBefore('?')
        var clen = 0
        // Headers are read up to the blank line or end of stream; only Content-Length is kept,
        // matched case-insensitively, and a non-numeric value becomes 0, which the POST handlers
        // reject as bad body.
        while (true) {
            val line = readLine(ins) ?: break
            if (line.isEmpty()) break
            if (line.indexOf(':') > 0 && line.substringBefore(':').trim().equals("content-length", true)) {
                clen = line.substringAfter(':').trim().toIntOrNull() ?: 0
            }
        }
        when {
            // The GET routes need no PIN.
            method == "GET" && path == "/zs/info" -> respond(out, 200, infoJson())
            method == "GET" && path == "/zs/devlic" -> respond(out, 200, devlicJson())
            method == "POST" && path == "/zs/setup" -> doSetup(ins, out, clen)
            method == "POST" && path == "/zs/devlic" -> doDevlic(ins, out, clen)
            method == "POST" && path == "/zs/decommission" -> doDecommission(ins, out, clen)
            else -> respond(out, 404, """{"error":"not found"}""")
        }
    }

    /**
     * Each lookup sits in its own try, so a failure leaves its default ("?", false or "") instead
     * of failing the request.
     */
    private fun infoJson(): String {
        val ctx = appCtx
        var ver = "?"
        var configured = false
        try {
            val vn = ctx?.packageManager?.getPackageInfo(ctx.packageName, 0)?.versionName
            if (vn != null) ver = vn
        } catch (e: Exception) {}
        try { configured = ctx != null && Prefs(ctx).host.isNotBlank() } catch (e: Exception) {}
        // hwid + se o device esta licenciado — so leitura.
        var hwidS = ""
        var licensed = false
        try {
            val pc = ctx?.let { Prefs(it) }
            if (pc != null) {
                // The stored hwid is used unless blank, then the hardware value; devlicJson and
                // the POST handlers use the same fallback.
                hwidS = pc.hwid.ifBlank { pc.hardwareHwid() }
                // licensed is true only when verify reports state "active".
                licensed = DeviceLicense.verify(pc.devlic, hwidS).state == "active"
            }
        } catch (e: Exception) {}
        return org.json.JSONObject()
            .put("app", "zer0steam-tv")
            .put("ver", ver)
            .put("name", ("${Build.MANUFACTURER} ${Build.MODEL}").trim())
            .put("android", Build.VERSION.RELEASE ?: "")
            .put("configured", configured)
            .put("hwid", hwidS)
            .put("licensed", licensed)
            .toString()
    }

    // Status da licenca do dispositivo para o wizard — sem PIN.
    private fun devlicJson(): String {
        val ctx = appCtx ?: return """{"error":"no context"}"""
        // Any failure in the whole lookup gives {"error":"fail"}; a null expires is written as
        // JSON null rather than omitted.
        return try {
            val p = Prefs(ctx)
            val h = p.hwid.ifBlank { p.hardwareHwid() }
            val s = DeviceLicense.verify(p.devlic, h)
            org.json.JSONObject()
                .put("hwid", h)
                .put("hasKey", p.devlic.isNotBlank())
                .put("state", s.state)
                .put("valid", s.valid)
                .put("matched", s.matched)
                .put("lifetime", s.lifetime)
                .put("customer", s.customer)
                .put("expires", s.expires ?: org.json.JSONObject.NULL)
                .toString()
        } catch (e: Exception) {
            """{"error":"fail"}"""
        }
    }

    private fun doDevlic(ins: java.io.InputStream, out: java.io.OutputStream, clen: Int) {
        val ctx = appCtx ?: return respond(out, 500, """{"error":"no context"}""")
        val t = System.currentTimeMillis()
        // This early check skips reading the body while locked; the check inside the lock below is
        // the one that decides.
        if (t < lockUntil) return respond(out, 429, """{"error":"locked"}""")
        if (clen <= 0 || clen > MAX_BODY) return respond(out, 400, """{"error":"bad body"}""")
        val buf = ByteArray(clen)
        var got = 0
        // Reads until clen bytes arrive or the stream ends; a short body is parsed from the got
        // bytes only.
        while (got < clen) {
            val n = ins.read(buf, got, clen - got)
            if (n <= 0) break
            got += n
        }
        val form = parseForm(String(buf, 0, got, Charsets.UTF_8))
        val givenPin = (form["pin"] ?: "").trim()
        val prefs = Prefs(ctx)
        // aceita o PIN da sessao ou o PIN do ecra (se ja configurado).
        val pins = mutableListOf(pin)
        // Once a host is configured, the unlock PIN is accepted as well as the session PIN.
        if (prefs.host.isNotBlank()) pins.add(prefs.effectiveUnlockPin())
        // An empty given PIN never matches, whatever the list holds.
        val goodPin = givenPin.isNotEmpty() && pins.any { it == givenPin }
        // checked again and counted under one lock, so parallel tries cannot pass the lockout
        synchronized(this) {
            if (System.currentTimeMillis() < lockUntil) return respond(out, 429, """{"error":"locked"}""")
            if (!goodPin) {
                // Worked case: wrong PINs 1 to 4 get 403; the 5th sets lockUntil to this request's
                // start plus 60 s and resets the count, so POSTs in that minute get 429. The count
                // is shared by all three POST routes.
                failCount++
                if (failCount >= 5) { lockUntil = t + 60_000; failCount = 0 }
                return respond(out, 403, """{"error":"bad pin"}""")
            }
            // A correct PIN resets the count, so only consecutive wrong PINs lead to a lock.
            failCount = 0
        }
        val h = prefs.hwid.ifBlank { prefs.hardwareHwid() }
        // key vazia limpa a chave; com key, confere o hwid e salva.
        val key = (form["key"] ?: "").trim()
        // An empty or missing key clears the stored key.
        if (key.isEmpty()) {
            prefs.devlic = ""
            return respond(out, 200, """{"ok":1,"cleared":1,"hwid":"$h"}""")
        }
        val st = DeviceLicense.verify(key, h)
        if (!st.valid) return respond(out, 400, """{"error":"invalid key"}""")
        // A key must be valid and bound to this hwid; the mismatch reply shows both hwids.
        if (!st.matched) return respond(out, 400, """{"error":"hwid mismatch","keyHwid":"${st.hwid}","hwid":"$h"}""")
        // Stored only after both checks passed.
        prefs.devlic = key
        return respond(out, 200, """{"ok":1,"hwid":"$h","state":"${st.state}","lifetime":${st.lifetime}}""")
    }

    private fun doDecommission(ins: java.io.InputStream, out: java.io.OutputStream, clen: Int) {
        val ctx = appCtx ?: return respond(out, 500, """{"error":"no context"}""")
        val t = System.currentTimeMillis()
        if (t < lockUntil) return respond(out, 429, """{"error":"locked"}""")
        if (clen <= 0 || clen > MAX_BODY) return respond(out, 400, """{"error":"bad body"}""")
        val buf = ByteArray(clen)
        var got = 0
        while (got < clen) {
            val n = ins.read(buf, got, clen - got)
            if (n <= 0) break
            got += n
        }
        val form = parseForm(String(buf, 0, got, Charsets.UTF_8))
        val givenPin = (form["pin"] ?: "").trim()
        val prefs = Prefs(ctx)
        val pins = mutableListOf(pin)
        if (prefs.host.isNotBlank()) pins.add(prefs.effectiveUnlockPin())
        val goodPin = givenPin.isNotEmpty() && pins.any { it == givenPin }
        // checked again and counted under one lock, so parallel tries cannot pass the lockout
        synchronized(this) {
            if (System.currentTimeMillis() < lockUntil) return respond(out, 429, """{"error":"locked"}""")
            if (!goodPin) {
                failCount++
                if (failCount >= 5) { lockUntil = t + 60_000; failCount = 0 }
                return respond(out, 403, """{"error":"bad pin"}""")
            }
            failCount = 0
        }
        val wantUninstall = (form["uninstall"] ?: "") == "1"
        var wasOwner = false
        var ownerCleared = false
        var errS = ""
        // A failed service lookup leaves dpm null, which is treated as not owner.
        val dpm = try { ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager } catch (e: Exception) { null }
        wasOwner = try { dpm != null && dpm.isDeviceOwnerApp(ctx.packageName) } catch (e: Exception) { false }
        // When the app is not owner there is nothing to remove, so ownerCleared is reported as 1.
        if (dpm != null && wasOwner) {
            // ordem: soltar lock task + apagar o owner antes de qualquer uninstall.
            try { dpm.setLockTaskPackages(ComponentName(ctx, KioskAdmin::class.java), arrayOf()) } catch (e: Exception) {}
            // A failure message is kept, cut to 160 chars, for the err field; ownerCleared is then
            // read back from dpm rather than assumed.
            try { dpm.clearDeviceOwnerApp(ctx.packageName) } catch (e: Exception) {
                errS = (e.message ?: e.javaClass.simpleName).take(160)
            }
            ownerCleared = try { !dpm.isDeviceOwnerApp(ctx.packageName) } catch (e: Exception) { false }
        } else ownerCleared = true
        val resp = org.json.JSONObject()
            .put("ok", 1).put("wasOwner", if (wasOwner) 1 else 0)
            .put("ownerCleared", if (ownerCleared) 1 else 0)
            .put("uninstall", if (wantUninstall) 1 else 0)
            .put("err", errS).toString()
        // The reply is always 200 with ok 1, so the caller must read ownerCleared; it is sent
        // before any uninstall starts.
        respond(out, 200, resp)
        // dispara a desinstalacao, se pedida, depois de responder.
        if (wantUninstall) {
            Thread {
                // The wait runs on its own thread while the request thread returns and closes the
                // socket.
                try { Thread.sleep(1000) } catch (e: Exception) {}
                try {
                    // ACTION_DELETE with a package: URI asks the system to show the uninstall
                    // prompt for this app; NEW_TASK is needed because ctx is the application
                    // context, not an Activity.
                    val intent = android.content.Intent(android.content.Intent.ACTION_DELETE,
                            android.net.Uri.parse("package:${ctx.packageName}"))
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                } catch (e: Exception) {}
            }.apply { isDaemon = true }.start()
        }
    }

    private fun doSetup(ins: java.io.InputStream, out: java.io.OutputStream, clen: Int) {
        val ctx = appCtx ?: return respond(out, 500, """{"error":"no context"}""")
        val t = System.currentTimeMillis()
        if (t < lockUntil) return respond(out, 429, """{"error":"locked"}""")
        if (clen <= 0 || clen > MAX_BODY) return respond(out, 400, """{"error":"bad body"}""")
        val buf = ByteArray(clen)
        var got = 0
        while (got < clen) {
            val n = ins.read(buf, got, clen - got)
            if (n <= 0) break
            got += n
        }
        val form = parseForm(String(buf, 0, got, Charsets.UTF_8))
        val givenPin = (form["pin"] ?: "").trim()
        val prefs = Prefs(ctx)
        // o PIN do ecra tambem libera o setup (se ja configurado).
        val pins = mutableListOf(pin)
        if (prefs.host.isNotBlank()) pins.add(prefs.effectiveUnlockPin())
        val goodPin = givenPin.isNotEmpty() && pins.any { it == givenPin }
        // checked again and counted under one lock, so parallel tries cannot pass the lockout
        synchronized(this) {
            if (System.currentTimeMillis() < lockUntil) return respond(out, 429, """{"error":"locked"}""")
            if (!goodPin) {
                failCount++
                if (failCount >= 5) { lockUntil = t + 60_000; failCount = 0 }
                return respond(out, 403, """{"error":"bad pin"}""")
            }
            failCount = 0
        }
        // URL em base64 (preferida) ou em claro
        val urlB64 = form["zsurl_b64"] ?: ""
        // A non-blank zsurl_b64 wins over zsurl; base64 that fails to decode becomes "", which
        // ends in 400 bad url.
        val url = if (urlB64.isNotBlank()) {
            try { android.util.Base64.decode(urlB64, android.util.Base64.DEFAULT).toString(Charsets.UTF_8) } catch (e: Exception) { "" }
        } else { form["zsurl"] ?: "" }
        // 200 is sent only when applyUrl returns true.
        if (url.isNotBlank() && prefs.applyUrl(url)) {
            respond(out, 200, """{"ok":1}""")
            // 400 ms after the reply, MainActivity starts in a fresh task; CLEAR_TASK removes the
            // activities of the existing task.
            Thread { try { Thread.sleep(400) } catch (e: Exception) {}
                try { ctx.startActivity(android.content.Intent(ctx, MainActivity::class.java).addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)) } catch (e: Exception) {}
            }.apply { isDaemon = true }.start()
        } else respond(out, 400, """{"error":"bad url"}""")
    }

    private fun parseForm(body: String): Map<String, String> {
        val m = HashMap<String, String>()
        for (p in body.split('&')) {
            val i = p.indexOf('=')
            // Pieces with no '=' or an empty name are skipped.
            if (i <= 0) continue
            try {
                val k = java.net.URLDecoder.decode(p.substring(0, i), "UTF-8")
                val v = java.net.URLDecoder.decode(p.substring(i + 1), "UTF-8")
                // For a repeated name the last value wins; a pair that fails to decode is skipped.
                m[k] = v
            } catch (e: Exception) {}
        }
        return m
    }

    private fun respond(out: java.io.OutputStream, code: Int, json: String) {
        // Any code not listed here is sent with the 500 status text.
        val st = when (code) { 200 -> "200 OK"; 400 -> "400 Bad Request"; 403 -> "403 Forbidden"; 404 -> "404 Not Found"; 429 -> "429 Too Many Requests"; else -> "500 Internal Server Error" }
        val body = json.toByteArray(Charsets.UTF_8)
        // Content-Length counts UTF-8 bytes of the body; Connection: close matches one request per
        // socket, and the wildcard CORS header lets a wizard page from another origin read the
        // JSON.
        val head = "HTTP/1.1 $st\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ${body.size}\r\nConnection: close\r\nAccess-Control-Allow-Origin: *\r\n\r\n"
        out.write(head.toByteArray(Charsets.US_ASCII)); out.write(body); out.flush()
    }

    /**
     * Reads byte by byte, so the body stays unread in the stream for the POST handlers; each byte
     * becomes one char and CR is dropped.
     */
    private fun readLine(ins: java.io.InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = ins.read()
            // End of stream with nothing read gives null, which handle treats as no request.
            if (b < 0) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) break
            if (b != '\r'.code) sb.append(b.toChar())
            // After more than 4096 chars the line is returned as is; the rest is read as the next
            // line.
            if (sb.length > 4096) break
        }
        return sb.toString()
    }

    private fun registerNsd() {
        val ctx = appCtx ?: return
        try {
            val mgr = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
            val info = NsdServiceInfo().apply {
                // Example: model "Bravia 4K" gives "zer0tv-Bravia4K"; characters outside letters,
                // digits, '_' and '-' are removed, then 20 kept.
                serviceName = "zer0tv-" + Build.MODEL.replace(Regex("[^A-Za-z0-9_-]"), "").take(20)
                serviceType = NSD_TYPE
                port = PORT
            }
            val listener = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(i: NsdServiceInfo?) {}
                override fun onRegistrationFailed(i: NsdServiceInfo?, e: Int) {}
                override fun onServiceUnregistered(i: NsdServiceInfo?) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo?, e: Int) {}
            }
            // The callbacks are empty, so a failed registration goes unnoticed and the HTTP server
            // keeps running without it.
            mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            nsdMgr = mgr
            nsdListener = listener
        } catch (e: Exception) {}
    }

}
