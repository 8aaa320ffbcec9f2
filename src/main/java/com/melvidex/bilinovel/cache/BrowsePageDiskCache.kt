/*
 * Keeps JSON snapshots of browse-page data on disk, one file per key, each valid for thirty
 * minutes after it was saved. A caller takes a ticket with beginWrite before loading data and
 * hands it to write, which stores the value only if that ticket is still the pending one for its
 * file. A later beginWrite for the same file, clear or invalidateGroup drops the earlier ticket.
 * File names start with a prefix built from the bucket, the session and the group, which lets
 * invalidateGroup delete by prefix. Each successful write trims old files, and all public methods
 * synchronize on the instance.
 */
package com.melvidex.bilinovel.cache

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.Type
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class BrowsePageDiskCache(
    private val directory: File, private val now: () -> Long = { System.currentTimeMillis() }
) {
    /** Compared by identity, so a newer ticket for the same file supersedes older ones. */
    class Write(internal val key: Key)

    // When no group is given, group equals request, so each request forms its own group. A null or
    // empty session is hashed as a guest.
    data class Key(
        val bucket: Bucket,
        val session: String?,
        val request: String,
        val group: String = request
    ) {
        internal val fileName: String get() = prefix + hash(request) + ".json"
        /**
         * Hashes are 64 hex characters, so for example a RANKING guest entry is "RANKING-"
         * followed by two hashes, each ending in a dash.
         */
        internal val prefix: String
            get() = "${bucket.name}-${hash(if (session.isNullOrEmpty()) "guest" else "member:$session")}-${hash(group)}-"
    }

    data class Hit<out V>(val value: V, val expiresAt: Long)
    enum class Bucket(val capacity: Int) { RANKING(128), FILTER(96), CAROUSEL(1), TAGS(1) }
    // Maps a file name to the newest ticket issued for it.
    private val pending = mutableMapOf<String, Write>()

    @Synchronized
    fun beginWrite(key: Key): Write = Write(key).also { pending[key.fileName] = it }

    @Synchronized
    fun cancel(ticket: Write) {
        // Matching by identity means cancelling a superseded ticket leaves the newer ticket
        // pending.
        if (pending[ticket.key.fileName] === ticket) pending.remove(ticket.key.fileName)
    }

    @Synchronized
    fun clear() {
        pending.clear()
        directory.listFiles()?.forEach { it.delete() }
    }

    @Synchronized
    fun invalidateGroup(key: Key) {
        // Dropping tickets makes in-flight writes for the group return false, so they cannot
        // restore files deleted here.
        pending.keys.removeAll { it.startsWith(key.prefix) }
        directory.listFiles()?.asSequence()?.filter { it.name.startsWith(key.prefix) }
            ?.forEach { it.delete() }
    }

    @Synchronized
    fun <V> read(key: Key, type: Type): Hit<V>? {
        val file = File(directory, key.fileName)
        if (!file.isFile) return null
        return try {
            // A failed check throws, and the catch below deletes the file. The same happens for a
            // bad version, missing fields or unparseable JSON.
            check(file.length() <= MAX_ENTRY_BYTES)
            val root = JsonParser().parse(file.readText()).asJsonObject
            check(root.get("version").asInt == 1)
            val savedAt = root.get("savedAt").asLong
            val age = now() - savedAt
            // A negative age is also outside the range. For example, savedAt 1,000,000 and now
            // 2,800,000 give an age of exactly thirty minutes, so the entry is deleted.
            if (age !in 0L until 30 * 60_000L) {
                file.delete()
                null
            } else {
                val value = gson.fromJson<V>(root.get("data"), type)
                    ?: throw IllegalStateException("Missing cached data")
                Hit(value, savedAt + 30 * 60_000L)
            }
        } catch (e: Exception) {
            file.delete()
            null
        }
    }

    @Synchronized
    fun write(ticket: Write, value: Any): Boolean {
        val key = ticket.key
        // The ticket is consumed before writing, so a failed write cannot be retried with it.
        if (pending[key.fileName] !== ticket) return false
        pending.remove(key.fileName)
        var temporary: File? = null
        return try {
            check(directory.isDirectory || directory.mkdirs())
            val savedAt = now()
            val root = JsonObject()
            root.addProperty("version", 1)
            root.addProperty("savedAt", savedAt)
            root.add("data", gson.toJsonTree(value))
            val bytes = root.toString().toByteArray()
            check(bytes.size <= MAX_ENTRY_BYTES)
            // The temporary file is created in the target directory and synced before the move.
            temporary = File.createTempFile("snapshot-", ".tmp", directory)
            temporary.outputStream().use {
                it.write(bytes)
                it.fd.sync()
            }
            val target = File(directory, key.fileName)
            try {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // The modification time is set to savedAt so that trim compares file times on the same
            // clock as now().
            target.setLastModified(savedAt)
            trim(key.bucket)
            true
        } catch (e: Exception) {
            temporary?.delete()
            false
        } finally {
            // Removes the temporary file if it was not moved into place.
            temporary?.delete()
        }
    }

    private fun trim(bucket: Bucket) {
        // Only .json files are counted, so temporary files are skipped.
        val files = directory.listFiles().orEmpty().filter { it.extension == "json" }
        val cutoff = now() - 30 * 60_000L
        files.filter { it.lastModified() <= cutoff }.forEach { it.delete() }
        // The newest files of this bucket are kept up to its capacity. For example, CAROUSEL keeps
        // one.
        files.asSequence().filter { it.exists() && it.name.startsWith("${bucket.name}-") }
            .sortedByDescending { it.lastModified() }
            .drop(bucket.capacity).forEach { it.delete() }
        var retained = 0L
        // Sizes are summed from newest to oldest across all buckets. Because retained never
        // decreases, once it passes the limit, that file and every older one are deleted.
        files.filter { it.exists() }.sortedByDescending { it.lastModified() }.forEach { file ->
            retained += file.length()
            if (retained > MAX_TOTAL_BYTES) file.delete()
        }
    }

    private val gson = Gson()

    companion object {
        private const val MAX_ENTRY_BYTES = 1024L * 1024
        private const val MAX_TOTAL_BYTES = 12L * 1024 * 1024

        // Returns lowercase hex of the SHA-256 digest of the UTF-8 bytes.
        private fun hash(value: String) =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") {
                "%02x".format(it)
            }
    }
}
