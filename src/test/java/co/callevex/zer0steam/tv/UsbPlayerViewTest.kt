/*
 * Builds a UsbPlayerView from real PNG files, a missing file and a video entry. It then advances
 * the main looper's clock to check which item is on screen. The shown bitmap's width identifies
 * the image: a is 40 px wide and b is 20 px wide.
 */
package co.callevex.zer0steam.tv

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The USB slideshow loops image files the test makes, skipping a broken one. */
@RunWith(RobolectricTestRunner::class)
class UsbPlayerViewTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Writes a blank RGB PNG of the given size into the cache directory and returns its file URI.
     */
    private fun png(name: String, w: Int, h: Int): Uri {
        val f = File(ctx.cacheDir, name)
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f)
        return Uri.fromFile(f)
    }

    private fun advance(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))

    @Test
    fun slideshowTimesImagesSkipsBrokenAndPlaysVideoToEnd() {
        val a = UsbMedia.Item(png("a.png", 40, 30), false, "a.png")
        val b = UsbMedia.Item(png("b.png", 20, 60), false, "b.png", sec = 3)
        val bad = UsbMedia.Item(Uri.fromFile(File(ctx.cacheDir, "missing.png")), false, "missing.png")
        val vid = UsbMedia.Item(Uri.fromFile(File(ctx.cacheDir, "v.mp4")), true, "v.mp4")
        val p = UsbPlayerView(ctx)
        val img = p.getChildAt(0) as ImageView
        val video = p.getChildAt(1) as VideoView
        // Null when the image view holds no bitmap.
        fun shown() = (img.drawable as? BitmapDrawable)?.bitmap?.width

        // 5 is the default number of seconds each image stays up.
        p.start(listOf(a, b, bad, vid), 5)
        assertEquals(40, shown())
        advance(5); assertEquals(20, shown())          // imageSec for a
        advance(3); assertEquals(20, shown())          // Item.sec for b; the broken file keeps b up
        advance(1); assertEquals(View.VISIBLE, video.visibility)   // skipped after 1 s
        advance(60); assertEquals(View.VISIBLE, video.visibility)  // a video plays to its end
        // The shadow VideoView never finishes on its own, so completion is fired by hand. The list
        // then wraps back to a and the video is hidden.
        shadowOf(video).onCompletionListener.onCompletion(null)
        assertEquals(40, shown()); assertEquals(View.GONE, video.visibility)

        p.stop()
        // stop() clears the image.
        assertNull(shown())
        // Ten more seconds show nothing, so no timer from the slideshow is left running.
        advance(10); assertNull(shown())
    }
}
