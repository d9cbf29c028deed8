package co.callevex.zer0steam.tv

import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20: web tiles are placed on the layer by their rect and removed again. */
@RunWith(RobolectricTestRunner::class)
class WebViewManagerTest {

    @Test
    fun showPlacesRotatedTileAndHideRemovesIt() {
        val act = Robolectric.buildActivity(MainActivity::class.java).get()
        val layer = FrameLayout(act)
        val m = WebViewManager(act, layer)
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        m.show("a", """{"x":10,"y":20,"w":400,"h":200,"rot":90}""", "http://127.0.0.1:9/a")
        m.show("tiny", """{"x":0,"y":0,"w":4,"h":4}""", "http://127.0.0.1:9/t")
        idle()
        assertEquals(1, layer.childCount)
        val v = layer.getChildAt(0) as WebView
        val lp = v.layoutParams as FrameLayout.LayoutParams
        // 400x200 turned 90° becomes a 200x400 view centred on the rect's centre (210,120).
        assertEquals(listOf(200, 400, 110, -80), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
        assertEquals(90f, v.rotation)
        assertEquals("http://127.0.0.1:9/a", shadowOf(v).lastLoadedUrl)

        m.show("a", """{"x":0,"y":0,"w":300,"h":100}""", "http://127.0.0.1:9/a")
        idle()
        assertSame(v, layer.getChildAt(0))
        m.show("a", """{"x":0,"y":0,"w":300,"h":100}""", "http://127.0.0.1:9/b")
        m.show("b", """{"x":0,"y":100,"w":300,"h":100}""", "http://127.0.0.1:9/c")
        idle()
        assertEquals(2, layer.childCount)
        assertNotSame(v, layer.getChildAt(0))

        m.hide("a"); idle()
        assertEquals(1, layer.childCount)
        m.pauseAll(); m.resumeAll(); m.hideAll(); idle()
        assertEquals(0, layer.childCount)
    }
}
