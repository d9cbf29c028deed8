/*
 * Runs at most one bundled ffmpeg process, which pulls a camera's RTSP stream over TCP and remuxes
 * its H.264 video into a rolling HLS playlist under a per-id cache directory. A separate short
 * ffmpeg run first reads the stream's codec, so unsupported codecs are refused before any remux
 * starts. start and the watchdog's respawn both hold lock, so proc, activeId and stopped change
 * together. Every background thread checks stopped before acting. Failures flow into lastError as
 * error codes or recent ffmpeg stderr lines, and statusJson reports lastError alongside liveness
 * and uptime.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.os.Build
import android.os.SystemClock
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Edge-side RTSP → HLS ingest for TV.
 *
 * Wraps the bundled ffmpeg to take a camera's RTSP source and emit an
 * HLS playlist. Only H.264 video is remuxed (`-c:v copy`); HEVC and
 * other codecs are rejected with an error code. Audio is stripped via
 * `-an`.
 *
 * Files land in `<cacheDir>/edge/<id>/`:
 *   index.m3u8
 *   seg_NNNNN.ts
 *   ...
 *
 * Served at `/edge/<id>/index.m3u8`.
 *
 * One camera live on edge at a time. Starting a different camera
 * stops the previous ffmpeg and wipes its tempdir.
 */
class EdgeCamera(private val ctx: Context) {
    /**
     * Created on first access; mkdirs simply returns false when the directory already exists.
     */
    val baseDir: File by lazy {
        File(ctx.cacheDir, "edge").also { it.mkdirs() }
    }
    private val lock = Object()
    /**
     * Volatile because isLive and statusJson read these fields without taking lock, while start
     * and the watchdog thread write them.
     */
    @Volatile private var proc: Process? = null
    @Volatile private var activeId: String? = null
    private var watchdog: Thread? = null
    @Volatile private var lastError: String = ""
    /**
     * Starts true so the watchdog loop, which runs only while this is false, cannot act before
     * start sets it.
     */
    @Volatile private var stopped = true
    @Volatile private var startedAt: Long = 0L

    /** URL path the HTTP server should serve for [id]. */
    fun urlPath(id: String): String = "/edge/${safeId(id)}/index.m3u8"

    /**
     * safeId keeps the folder name inside baseDir: "../x" becomes "___x".
     */
    private fun outDir(id: String): File = File(baseDir, safeId(id)).also { it.mkdirs() }
    val isLive: Boolean get() = alive(proc) && activeId != null

    /**
     * exitValue throws IllegalThreadStateException while the process still runs, which gives a
     * liveness check that never blocks.
     */
    private fun alive(p: Process?): Boolean {
        if (p == null) return false
        return try {
            p.exitValue()
            false
        } catch (e: IllegalThreadStateException) {
            true
        }
    }

    /**
     * Start ingesting [rtspUrl] into HLS for [id]. Tears down any prior
     * edge camera (single-active invariant). Returns the served
     * playlist path on success ("/edge/<id>/index.m3u8") or an error
     * code string on failure (also stored as the last error).
     */
    fun start(id: String, rtspUrl: String): String = synchronized(lock) {
        // Teardown comes first, so a failed probe or missing binary still leaves no earlier camera
        // running.
        stopInternal()
        val bin = ffmpegBin() ?: return err("FFMPEG_MISSING")
        val codec = probeVideoCodec(bin, rtspUrl) ?: return err("PROBE_FAILED")
        // The probe token is lowercased, so "HEVC" yields HEVC_NOT_SUPPORTED and "mpeg4" yields
        // CODEC_NOT_SUPPORTED:mpeg4. An empty token means a Video line had no readable codec.
        when (codec.lowercase(Locale.ROOT)) {
            "" -> return err("NO_VIDEO")
            "h264", "avc1" -> {}
            "hevc", "h265", "hvc1" -> return err("HEVC_NOT_SUPPORTED")
            else -> return err("CODEC_NOT_SUPPORTED:$codec")
        }

        val dir = outDir(id)
        // Removes old segments and index.m3u8 so the wait loop below cannot mistake a leftover
        // playlist for fresh output.
        clearDir(dir)
        stopped = false
        activeId = id
        startedAt = SystemClock.elapsedRealtime()
        lastError = ""

        spawnRemux(bin, id, rtspUrl, dir)
        // Watchdog respawns ffmpeg with backoff when it exits.
        startMonitor(bin, id, rtspUrl, dir)

        // Wait up to 8s for the first playlist to appear.
        val playlist = File(dir, "index.m3u8")
        // The loop ends early when a non-empty playlist appears or when ffmpeg has exited, and
        // polls every 200 ms otherwise.
        val deadline = SystemClock.elapsedRealtime() + 8000
        while (SystemClock.elapsedRealtime() < deadline) {
            if (playlist.exists() && playlist.length() > 0L) return urlPath(id)
            if (!alive(proc)) break
            try { Thread.sleep(200L) } catch (_: InterruptedException) {}
        }
        // After the full 8 s with ffmpeg still running, the path is returned even though no
        // playlist exists yet. Otherwise the camera is stopped (no respawn) and the last stderr
        // error line becomes the code, or FFMPEG_EXIT if there was none.
        if (alive(proc)) urlPath(id) else err(lastError.ifBlank { "FFMPEG_EXIT" }).also { stopInternal() }
    }

    /** Stop active ingest, wipe its segment dir, no-op if nothing running. */
    fun stop() { synchronized(lock) { stopInternal() } }

    /** Snapshot of the currently-running camera. */
    fun statusJson(): String {
        val obj = JSONObject()
        obj.put("live", isLive)
        obj.put("id", activeId ?: "")
        // Whole seconds since start: 90500 ms of uptime reports 90.
        obj.put("uptimeSec", if (startedAt > 0L) (SystemClock.elapsedRealtime() - startedAt) / 1000 else 0L)
        obj.put("error", lastError)
        return obj.toString()
    }

    // ── internals ─────────────────────────────────────────────────────

    private fun stopInternal() {
        stopped = true
        // Interrupting breaks the watchdog out of waitFor or its backoff sleep. Because stopped is
        // already true, the watchdog will not respawn.
        try { watchdog?.interrupt() } catch (_: Exception) {}
        watchdog = null
        val p = proc
        try { p?.destroy() } catch (_: Exception) {}
        // ffmpeg writes its last playlist and segment as SIGTERM ends it: the folder is cleared
        // only after it has exited (or 3 s have passed).
        p?.waitForCompat(3000L)
        proc = null
        // Runs before activeId is cleared, because the directory is found from that id.
        activeId?.let { clearDir(outDir(it)) }
        activeId = null
        startedAt = 0L
    }

    private fun spawnRemux(bin: File, id: String, rtspUrl: String, dir: File) {
        val cmd = listOf(
            bin.absolutePath,
            "-hide_banner",
            "-loglevel", "warning",
            "-rtsp_transport", "tcp",
            "-fflags", "+genpts",
            "-i", rtspUrl,
            "-an",
            "-c:v", "copy",
            "-f", "hls",
            "-hls_time", "2",
            "-hls_list_size", "4",
            "-hls_flags", "delete_segments+append_list+omit_endlist",
            "-hls_segment_type", "mpegts",
            "-hls_segment_filename", File(dir, "seg_%05d.ts").absolutePath,
            File(dir, "index.m3u8").absolutePath,
        )
        // stderr is kept separate from stdout so that each has its own reader thread below.
        val p = ProcessBuilder(cmd).redirectErrorStream(false).start()
        proc = p
        // stderr: remember the last error-looking line.
        Thread {
            try {
                p.errorStream.bufferedReader().forEachLine { line ->
                    if (line.contains("error", ignoreCase = true) || line.contains("fail", ignoreCase = true)) {
                        // Capped at 200 characters so a long ffmpeg line cannot bloat the status
                        // JSON.
                        lastError = line.take(200)
                    }
                }
            } catch (_: Exception) {}
        }.apply { isDaemon = true; start() }
        // stdout: drain so the pipe never blocks ffmpeg.
        Thread {
            try { p.inputStream.bufferedReader().forEachLine { } } catch (_: Exception) {}
        }.apply { isDaemon = true; start() }
    }

    private fun startMonitor(bin: File, id: String, rtspUrl: String, dir: File) {
        Thread {
            var backoffMs = 1_000L
            while (!stopped) {
                // A null proc means teardown has already run, so the watchdog ends.
                val p = proc ?: break
                try { p.waitFor() } catch (_: InterruptedException) { break }
                if (stopped) break
                try { Thread.sleep(backoffMs) } catch (_: InterruptedException) { break }
                if (stopped) break
                // Backoff sleeps run 1, 2, 4 and 8 s, then stay capped at 15 s. The doubled value
                // 16000 is clamped to 15000.
                backoffMs = (backoffMs * 2).coerceAtMost(15_000L)
                synchronized(lock) {
                    // Respawns only if no stop, camera switch or restart happened during the sleep,
                    // so a stale watchdog never restarts a replaced camera.
                    if (!stopped && activeId == id && watchdog === Thread.currentThread()) {
                        lastError = "ffmpeg exited, retrying"
                        spawnRemux(bin, id, rtspUrl, dir)
                    }
                }
            }
        }.apply { isDaemon = true; watchdog = this; start() }
    }

    /**
     * Probe → returns the video codec token as printed by ffmpeg
     * ("h264" / "hevc" / etc.), empty string when a video stream was
     * reported without a readable codec, or null on probe failure.
     * Caller decides what's acceptable.
     */
    private fun probeVideoCodec(bin: File, rtspUrl: String): String? {
        return try {
            // With no output file, ffmpeg prints the stream description and exits. stderr is
            // merged into stdout so the single pump below captures that description.
            val p = ProcessBuilder(
                bin.absolutePath,
                "-hide_banner",
                "-rtsp_transport", "tcp",
                "-i", rtspUrl,
            ).redirectErrorStream(true).start()
            val out = StringBuilder()
            val pump = Thread {
                try { p.inputStream.bufferedReader().forEachLine { out.appendLine(it) } } catch (_: Exception) {}
            }.apply { isDaemon = true; start() }
            // ffmpeg with no output dest exits on its own; give it 6s.
            if (!p.waitForCompat(6000L)) {
                try { p.destroy() } catch (_: Exception) {}
            }
            // Gives the pump up to 500 ms to finish reading the output after the process ends or
            // is destroyed.
            pump.join(500)
            // For a line such as "Stream #0:0: Video: h264 (Main)", the captured group is "h264".
            val re = Regex("""Video:\s*([A-Za-z0-9]+)""")
            re.find(out.toString())?.groupValues?.getOrNull(1) ?: (if (out.contains("Video:")) "" else null)
        } catch (_: Exception) {
            null
        }
    }

    /** Bundled ffmpeg, extracted from assets for the primary ABI on first use. */
    private fun ffmpegBin(): File? {
        val f = File(ctx.filesDir, "bin/ffmpeg")
        if (f.exists() && f.canExecute()) return f
        // When the platform reports no ABI, the arm64-v8a asset is used.
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
        return try {
            f.parentFile?.mkdirs()
            ctx.assets.open("ffmpeg/$abi/ffmpeg").use { input ->
                FileOutputStream(f).use { output -> input.copyTo(output) }
            }
            // The second argument limits the execute bit to the owner.
            f.setExecutable(true, true)
            if (f.canExecute()) f else null
        } catch (_: Exception) {
            null
        }
    }

    private fun err(code: String): String {
        lastError = code
        return code
    }

    /**
     * "front door" becomes "front_door", and an empty id becomes "cam".
     */
    private fun safeId(id: String): String =
        id.replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "cam" }

    private fun clearDir(d: File) {
        // Deletes only direct children and ignores failures, which is enough for the flat seg_*.ts
        // layout.
        try { d.listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
    }

    /** Polls for exit up to [ms]; true if the process exited in time. */
    private fun Process.waitForCompat(ms: Long): Boolean {
        val deadline = SystemClock.elapsedRealtime() + ms
        while (SystemClock.elapsedRealtime() < deadline) {
            try {
                exitValue()
                return true
            } catch (_: IllegalThreadStateException) {
                try { Thread.sleep(100L) } catch (_: InterruptedException) { return false }
            }
        }
        return false
    }
}
