/*
 * Full-screen player for USB media: loops the items from start. An image shows for its Item.sec
 * when that is above 0, else for imageSec seconds; a video plays to its end in a VideoView. Both
 * file:// and content:// URIs work. An item that cannot be shown is skipped after a second, so a
 * list of broken files does not spin. stop ends the timer and the video and drops the bitmap.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView

class UsbPlayerView(ctx: Context) : FrameLayout(ctx) {

    private val ui = Handler(Looper.getMainLooper())
    private val image = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.BLACK) }
    private val video = VideoView(ctx)
    private var items: List<UsbMedia.Item> = emptyList()
    private var imageSec = 10
    private var idx = -1
    private var bmp: Bitmap? = null
    private val next = Runnable { advance() }

    init {
        setBackgroundColor(Color.BLACK)
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        video.visibility = View.GONE
        video.setOnCompletionListener { advance() }
        video.setOnErrorListener { _, what, extra -> log("video error $what/$extra"); ui.postDelayed(next, 1000); true }
    }

    fun start(items: List<UsbMedia.Item>, imageSec: Int) {
        stop()
        this.items = items.toList()
        this.imageSec = if (imageSec > 0) imageSec else 10
        idx = -1
        if (this.items.isNotEmpty()) advance()
    }

    fun stop() {
        ui.removeCallbacks(next)
        try { video.stopPlayback() } catch (_: Throwable) {}
        video.visibility = View.GONE
        image.setImageDrawable(null)
        bmp?.recycle(); bmp = null
        items = emptyList(); idx = -1
    }

    private fun advance() {
        ui.removeCallbacks(next)
        if (items.isEmpty()) return
        idx = (idx + 1) % items.size
        val item = items[idx]
        try {
            if (item.isVideo) {
                image.setImageDrawable(null); bmp?.recycle(); bmp = null
                video.visibility = View.VISIBLE
                video.setVideoURI(item.uri)
                video.start()
            } else {
                try { video.stopPlayback() } catch (_: Throwable) {}
                video.visibility = View.GONE
                val b = decode(item.uri) ?: throw IllegalStateException("cannot decode ${item.name}")
                image.setImageBitmap(b)
                bmp?.recycle(); bmp = b
                ui.postDelayed(next, (if (item.sec > 0) item.sec else imageSec) * 1000L)
            }
        } catch (t: Throwable) {
            log("skip ${item.name}: ${t.message ?: t.javaClass.simpleName}")
            ui.postDelayed(next, 1000)
        }
    }

    /** Decodes the image scaled down to about the screen size. */
    private fun decode(u: Uri): Bitmap? {
        val dm = resources.displayMetrics
        val max = maxOf(dm.widthPixels, dm.heightPixels, 1)
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(u)?.use { BitmapFactory.decodeStream(it, null, o) }
        var s = 1
        while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= max) s *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = s }
        return open(u)?.use { BitmapFactory.decodeStream(it, null, o2) }
    }

    private fun open(u: Uri) =
        if (u.scheme == "file") java.io.FileInputStream(u.path ?: "") else context.contentResolver.openInputStream(u)

    private fun log(msg: String) { runCatching { Log.w("ZSUSB", msg) } }
}
