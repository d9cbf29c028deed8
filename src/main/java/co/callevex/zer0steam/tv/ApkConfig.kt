/*
 * Pulls a JSON settings string out of one ID-value pair in the APK Signing Block of the installed
 * APK and copies its fields into Prefs. readEmbeddedJson uses findCdOffset to locate the central
 * directory through the EOCD record. It then checks the signing-block magic that sits just before
 * the central directory and walks the length-prefixed pairs until it finds the one whose ID is
 * CONFIG_ID. applyEmbeddedConfig writes prefs only while none are configured, and
 * readEmbeddedConfig hands back the raw string unparsed.
 */
package co.callevex.zer0steam.tv

import android.content.Context
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

object ApkConfig {

    /**
     * ID of the pair that holds the JSON; pairs with any other ID are stepped over.
     */
    private const val CONFIG_ID = 0x7A657230
    private val MAGIC = "APK Sig Block 42".toByteArray(Charsets.US_ASCII) // 16 bytes

    /**
     * Returns true only when a non-empty host was found and stored; a missing block, invalid JSON
     * or a blank host all give false.
     */
    fun applyEmbeddedConfig(ctx: Context, prefs: Prefs): Boolean {
        if (prefs.isConfigured()) return false
        val json = readEmbeddedJson(ctx) ?: return false
        return try {
            val o = JSONObject(json)
            val h = o.optString("host", "").trim()
            // Host is required, so nothing is written without it; https is always written (default
            // false), while blank token or pin leave the existing prefs values untouched.
            if (h.isEmpty()) return false
            prefs.host = h
            prefs.useHttps = o.optBoolean("https", false)
            val t = o.optString("token", "").trim()
            if (t.isNotEmpty()) prefs.token = t
            val pin = o.optString("pin", "").trim()
            if (pin.isNotEmpty()) prefs.unlockPin = pin
            true
        } catch (t: Throwable) {
            false
        }
    }

    fun readEmbeddedConfig(ctx: Context): String? = readEmbeddedJson(ctx)

    private fun readEmbeddedJson(ctx: Context): String? {
        val apk = ctx.applicationInfo.sourceDir ?: return null
        return try {
            RandomAccessFile(apk, "r").use { raf ->
                val len = raf.length()
                val cdStart = findCdOffset(raf, len) ?: return null
                // At least 32 bytes must precede the central directory: the 24-byte footer plus
                // the 8-byte leading size field.
                if (cdStart < 32) return null
                // footer ก่อน central directory : [size u64][magic 16]
                val footer = ByteArray(16)
                raf.seek(cdStart - 16); raf.readFully(footer)
                if (!footer.contentEquals(MAGIC)) return null
                // The size counts everything after the leading size field (pairs, trailing size,
                // magic), so e.g. cdStart 100000 and size 4096 give blockStart 95896, pairs from
                // 95904 up to end 99976.
                val sizeOfBlock = readLongLE(raf, cdStart - 24)
                // APK Signing Block = [size u64][pairs][size u64][magic]
                val blockStart = cdStart - (sizeOfBlock + 8)
                if (blockStart < 0) return null
                var pos = blockStart + 8 // ข้าม size ต้น block
                val end = cdStart - 24   // ก่อน (size u64 + magic)
                while (pos < end) {
                    val pairLen = readLongLE(raf, pos)
                    val pStart = pos + 8
                    // A pair needs at least its 4-byte ID; a length that runs past the pairs area
                    // aborts the whole lookup instead of skipping on.
                    if (pairLen < 4) return null
                    if (pStart + pairLen > end) return null
                    val id = readIntLE(raf, pStart)
                    if (id == CONFIG_ID) {
                        // The value is the pair minus its ID, e.g. pairLen 40 yields 36 bytes
                        // decoded as UTF-8.
                        val dataLen = (pairLen - 4).toInt()
                        val data = ByteArray(dataLen)
                        raf.seek(pStart + 4); raf.readFully(data)
                        return String(data, Charsets.UTF_8)
                    }
                    pos = pStart + pairLen
                }
                null
            }
        } catch (t: Throwable) { null }
    }

    /** หา offset ของ Central Directory ผ่าน End Of Central Directory record (EOCD) */
    private fun findCdOffset(raf: RandomAccessFile, len: Long): Long? {
        val maxComment = 65535L
        val scan = minOf(len, 22 + maxComment)
        val buf = ByteArray(scan.toInt())
        raf.seek(len - scan); raf.readFully(buf)
        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
        var i = buf.size - 22
        while (i >= 0) {
            if (bb.getInt(i) == 0x06054b50) {
                val commentLen = bb.getShort(i + 20).toInt() and 0xFFFF
                if (i + 22 + commentLen == buf.size) return (bb.getInt(i + 16).toLong()) and 0xFFFFFFFFL
            }
            i--
        }
        return null
    }

    /**
     * Both readers seek to an absolute position and decode little-endian, moving the file pointer
     * as a side effect.
     */
    private fun readLongLE(raf: RandomAccessFile, pos: Long): Long {
        val b = ByteArray(8); raf.seek(pos); raf.readFully(b)
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).long
    }

    private fun readIntLE(raf: RandomAccessFile, pos: Long): Int {
        val b = ByteArray(4); raf.seek(pos); raf.readFully(b)
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).int
    }
}
