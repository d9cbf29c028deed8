package co.callevex.zer0steam.tv

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every licence that the built-in public key does not sign stays refused (no key is made). */
@RunWith(RobolectricTestRunner::class)
class DeviceLicenseTest {

    private fun b64(s: ByteArray) = Base64.encodeToString(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun unsignedLicencesAreRefused() {
        assertEquals("none", DeviceLicense.verify("", "hw1").state)
        assertEquals("none", DeviceLicense.verify(null, "hw1").state)
        assertEquals("invalid", DeviceLicense.verify("nodothere", "hw1").state)
        val payload = b64("""{"kind":"device","hwid":"hw1","lifetime":true}""".toByteArray())
        // a signature of the right length that the key did not make (also what a changed payload gives)
        val st = DeviceLicense.verify(payload + "." + b64(ByteArray(64) { 7 }), "hw1")
        assertEquals("invalid", st.state)
        assertEquals(false, st.valid)
    }
}
