package co.callevex.zer0steam.tv

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray

/**
 * Reads slideshow content from a USB drive / SD card by walking the mounted file
 * tree (File paths from Context.getExternalFilesDirs / /storage), falling back to
 * MediaStore when the walk finds nothing.
 *
 * Two modes:
 *   • playlist — if a JSON/TXT playlist exists at the root (zer0-playlist.json,
 *     playlist.json, playlist.txt), it controls order + per-item duration.
 *   • folders  — otherwise every image + video is walked from the drive roots.
 *
 * Best-effort: returns only what it can enumerate; errors are swallowed.
 */
object UsbMedia {

    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "", "bmp", "gif")
    private val VIDEO_EXT = setOf("", "", "", "", "", "", "", "")

    data class Item(val uri: Uri, val isVideo: Boolean, val name: String, val sec: Int = 0)
    /** A selectable folder (id = absolute path of the folder, or "bucket:<name>" for MediaStore). */
    data class Folder(val id: String, val label: String)

    private const val MAX_DEPTH = 4
    private const val MAX_FILES = 800

    private fun ext(name: String) = name.substringAfterLast('.', "").lowercase()
    private fun isMedia(name: String) = ext(name).let { it in IMAGE_EXT || it in VIDEO_EXT }
    private fun isVideoName(name: String) = ext(name) in VIDEO_EXT

    fun scan(ctx: Context, shuffle: Boolean, folderId: String = ""): List<Item> {
        // 1) Direct filesystem walk.
        //    folderId selects the drive/folder that is the walk root.
        var items = scanDirect(ctx, folderId)
        // 2) Fall back to MediaStore if the direct walk found nothing at all.
        if (items.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            items = scanMediaStore(ctx, folderId)
        }
        return if (shuffle) items.shuffled() else items
    }

    /** True if any media can be enumerated from anywhere we can see. */
    fun hasMedia(ctx: Context): Boolean = scan(ctx, false).isNotEmpty()

    /** Returns the selectable folders for the manager UI. */
    fun listFolders(ctx: Context): List<Folder> {
        val direct = listFoldersDirect(ctx)
        if (direct.isNotEmpty()) return direct
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return listFoldersMediaStore(ctx)
        return emptyList()
    }

    // ---------- direct filesystem ----------

    private fun scanDirect(ctx: Context, folderId: String): List<Item> {
        var roots = removableRoots(ctx)
        // If the manager picked a specific drive/folder, restrict the walk to it.
        if (folderId.isNotBlank() && !folderId.startsWith("bucket:")) {
            val sel = File(folderId)
            if (isUsableDir(sel) && roots.any { sel.absolutePath.startsWith(it.absolutePath) }) {
                roots = listOf(sel)
            }
        }
        // 1) Look for a playlist file first.
        for (root in roots) {
            val pl = listOf("zer0-playlist.json", "playlist.json", "playlist.txt")
                .map { File(root, it) }.firstOrNull { safeFile(it) }
            if (pl != null) {
                val plItems = parsePlaylist(pl, root)
                if (plItems.isNotEmpty()) return plItems
            }
        }
        // 2) Otherwise walk folders for media.
        val out = ArrayList<Item>()
        for (root in roots) {
            collect(root, 0, out)
            if (out.size >= MAX_FILES) break
        }
        return out.sortedBy { it.name.lowercase() }
    }

    private fun listFoldersDirect(ctx: Context): List<Folder> {
        val roots = removableRoots(ctx)
        val out = LinkedHashMap<String, Folder>()
        for (root in roots) {
            collectFolders(root, root, 0, out)
            if (out.size >= 60) break
        }
        return out.values.toList()
    }

    /**
     * Walks the tree and records every directory that directly holds at least one
     * media file. A directory containing only other folders is not listed.
     */
    private fun collectFolders(dir: File, root: File, depth: Int, out: LinkedHashMap<String, Folder>) {
        if (depth > MAX_DEPTH || out.size >= 60) return
        val list = try { dir.listFiles() } catch (_: Throwable) { null } ?: return
        var hasMedia = false
        for (f in list) {
            try {
                if (f.isFile && isMedia(f.name)) hasMedia = true
                if (f.isDirectory && !f.name.startsWith(".") && !f.name.equals("Android", true)) {
                    collectFolders(f, root, depth + 1, out)
                }
            } catch (_: Throwable) { /* skip */ }
        }
        if (hasMedia) {
            val rel = dir.absolutePath.removePrefix(root.absolutePath).trim(*charArrayOf()).ifEmpty { "" }
            out[dir.absolutePath] = Folder(dir.absolutePath, rel)
        }
    }

    private fun collect(dir: File, depth: Int, out: ArrayList<Item>) {
        if (depth > MAX_DEPTH || out.size >= MAX_FILES) return
        val list = try { dir.listFiles() } catch (_: Throwable) { null } ?: return
        for (f in list) {
            if (out.size >= MAX_FILES) return
            try {
                if (f.isDirectory) {
                    if (!f.name.startsWith(".") && !f.name.equals("Android", true)) {
                        collect(f, depth + 1, out)
                    }
                } else if (isMedia(f.name)) {
                    out.add(Item(Uri.fromFile(f), isVideoName(f.name), f.name))
                }
            } catch (_: Throwable) { /* skip unreadable entry */ }
        }
    }

    private fun parsePlaylist(pl: File, root: File): List<Item> {
        val out = ArrayList<Item>()
        try {
            val raw = pl.readText()
            if (pl.name.endsWith(".json", true)) {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val file = o.optString("file", "").trim()
                    if (file.isEmpty()) continue
                    val f = File(root, file)
                    if (!safeFile(f) || !isMedia(f.name)) continue
                    out.add(Item(Uri.fromFile(f), isVideoName(f.name), f.name, o.optInt("sec", 0).coerceAtLeast(0)))
                }
            } else {
                for (line in raw.split(*charArrayOf())) {
                    val name = line.trim()
                    if (name.isEmpty() || name.startsWith("#")) continue
                    val f = File(root, name)
                    if (!safeFile(f) || !isMedia(f.name)) continue
                    out.add(Item(Uri.fromFile(f), isVideoName(f.name), f.name))
                }
            }
        } catch (_: Throwable) { /* malformed playlist */ }
        return out
    }

    private fun safeFile(f: File): Boolean =
        try { f.exists() && f.isFile && f.canRead() } catch (_: Throwable) { false }

    /** Root directories that hold removable (USB / SD) media. */
    private fun removableRoots(ctx: Context): List<File> {
        val out = LinkedHashSet<File>()

        // External (non-primary) storage volumes from the app's external files dirs.
        try {
            val dirs = ctx.getExternalFilesDirs(null)
            for (i in dirs.indices) {
                if (i == 0) continue // index 0 is the primary storage
                val d = dirs[i] ?: continue
                val path = d.absolutePath
                val cut = path.indexOf("/Android/")
                val real = if (cut > 0) File(path.substring(0, cut)) else File(path)
                if (isUsableDir(real)) out.add(real)
            }
        } catch (_: Throwable) { /* ignore */ }

        // Probe well-known mount points for anything else that looks like a drive.
        for (base in listOf("/storage", "")) {
            try {
                val children = File(base).listFiles() ?: continue
                for (c in children) {
                    val n = c.name.lowercase()
                    if (n == "emulated" || n == "self" || n == "sdcard0") continue
                    if (n.startsWith(".")) continue
                    if (isUsableDir(c)) out.add(c)
                }
            } catch (_: Throwable) { /* ignore */ }
        }
        return out.toList()
    }

    private fun isUsableDir(d: File): Boolean =
        try { d.exists() && d.isDirectory && d.canRead() } catch (_: Throwable) { false }

    // ---------- MediaStore fallback ----------

    private fun scanMediaStore(ctx: Context, folderId: String): List<Item> {
        val out = ArrayList<Item>()
        val bucket = if (folderId.startsWith("bucket:"))
            folderId.removePrefix("bucket:") else null
        try {
            for (volume in MediaStore.getExternalVolumeNames(ctx)) {
                if (volume.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY, ignoreCase = true)) continue
                queryVolume(ctx, MediaStore.Images.Media.getContentUri(volume), false, bucket, out)
                queryVolume(ctx, MediaStore.Video.Media.getContentUri(volume), true, bucket, out)
            }
        } catch (_: Throwable) { /* ignore */ }
        return out.sortedBy { it.name.lowercase() }
    }

    private fun queryVolume(
        ctx: Context, base: Uri, isVideo: Boolean, bucket: String?, out: ArrayList<Item>,
    ) {
        val proj = arrayOf("", MediaStore.MediaColumns.DISPLAY_NAME)
        val sel = if (bucket != null) "${MediaStore.MediaColumns.BUCKET_DISPLAY_NAME} = ?" else null
        val args = if (bucket != null) arrayOf(bucket) else null
        try {
            ctx.contentResolver.query(
                base, proj, sel, args, "${MediaStore.MediaColumns.DISPLAY_NAME} ASC",
            )?.use { c ->
                val idCol = c.getColumnIndexOrThrow("")
                val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                while (c.moveToNext() && out.size < MAX_FILES) {
                    val id = c.getLong(idCol)
                    val name = c.getString(nameCol) ?: "item.$id"
                    out.add(Item(Uri.withAppendedPath(base, id.toString()), isVideo, name))
                }
            }
        } catch (_: Throwable) { /* skip volume */ }
    }

    private fun listFoldersMediaStore(ctx: Context): List<Folder> {
        val names = LinkedHashSet<String>()
        try {
            for (volume in MediaStore.getExternalVolumeNames(ctx)) {
                if (volume.equals(MediaStore.VOLUME_EXTERNAL_PRIMARY, ignoreCase = true)) continue
                bucketNames(ctx, MediaStore.Images.Media.getContentUri(volume), names)
                bucketNames(ctx, MediaStore.Video.Media.getContentUri(volume), names)
            }
        } catch (_: Throwable) { /* ignore */ }
        return names.map { Folder("bucket:$it", it) }
    }

    private fun bucketNames(ctx: Context, base: Uri, out: LinkedHashSet<String>) {
        val proj = arrayOf(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
        try {
            ctx.contentResolver.query(base, proj, null, null, null)?.use { c ->
                val col = c.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
                if (col < 0) return@use
                while (c.moveToNext() && out.size < 60) {
                    val s = c.getString(col)
                    if (!s.isNullOrBlank()) out.add(s)
                }
            }
        } catch (_: Throwable) { /* skip */ }
    }
}
