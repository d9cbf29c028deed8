/*
 * STAND-IN for the RTSP player CamManager drives: a real one is an RTSP client that decodes the
 * camera's video into the TextureView and plays its sound. No served package does that here, so
 * this stand-in only opens a TCP connection to the URL's host and port (554 when none is given)
 * and reports onState("playing") when it connects or onError(<reason>) when it does not, from a
 * background thread, so CamManager's states, retries and stall watchdog run as written.
 */
package co.callevex.zer0steam.tv

import android.view.TextureView
import java.net.InetSocketAddress
import java.net.Socket

class RtspTexturePlayer(
    private val view: TextureView,
    private val url: String,
    private val id: String,
    @Volatile private var muted: Boolean,
    private val maskedUrl: String,
    private val cb: Callback
) {
    /** Callbacks may arrive on any thread. */
    interface Callback {
        fun onState(state: String)
        fun onSize(w: Int, h: Int)
        fun onError(msg: String)
        fun log(msg: String)
        fun onCamClock(epochMs: Long)
    }

    @Volatile private var stopped = false
    @Volatile private var sock: Socket? = null

    fun start() {
        val t = Thread {
            try {
                val m = Regex("""^rtsps?://(?:[^/@]*@)?(\[[^\]]+\]|[^/:?#]+)(?::(\d+))?""", RegexOption.IGNORE_CASE).find(url)
                    ?: throw IllegalArgumentException("bad url")
                val host = m.groupValues[1].trim('[', ']')
                val port = m.groupValues[2].toIntOrNull() ?: 554
                val s = Socket(); sock = s
                s.connect(InetSocketAddress(host, port), 5000)
                if (!stopped) { cb.log("stand-in connected $id $maskedUrl"); cb.onState("playing") }
            } catch (t: Throwable) {
                if (!stopped) cb.onError(t.message ?: t.javaClass.simpleName)
            }
        }
        t.isDaemon = true
        t.start()
    }

    fun stop() {
        stopped = true
        try { sock?.close() } catch (_: Throwable) {}
        sock = null
    }

    fun setMuted(b: Boolean) { muted = b }
}
