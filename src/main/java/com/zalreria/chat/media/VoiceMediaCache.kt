/*
 * Caches voice-message audio files and their 26-point waveforms on disk, and keeps the waveforms
 * in memory too. Each public call records the current generation first and rechecks it under the
 * monitor before publishing anything. A session reset or a per-media invalidation therefore
 * cancels work that is already in flight. Downloads and waveform builds for the same key are
 * serialised through striped mutexes. Results are written to a random temporary file and then
 * renamed into place. Waveform misses go from memory to disk to decoding the audio fetched through
 * file.
 */
package com.zalreria.chat.media

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

class VoiceMediaCache(
    cacheDir: File,
    private val download: suspend (Long, File) -> Unit,
    private val decode: suspend (File) -> List<Float>,
) {
    private val directory = File(cacheDir, "media/voice")
    private val waveformDirectory = File(cacheDir, "media/waveforms")
    /**
     * Striped locks: keys with the same slot share one mutex, so concurrent requests for one media
     * item never download or decode it twice.
     */
    private val downloads = Array(32) { Mutex() }
    private val waveforms = Array(32) { Mutex() }
    /**
     * At most two decodes run at once, whatever the number of callers.
     */
    private val decoders = Semaphore(2)
    private val monitor = Any()

    private var active = true
    /**
     * Incremented by clearSession, so any stamp taken earlier fails checkGeneration afterwards.
     */
    private var generation = 0L
    private val recalled = HashSet<Long>()
    /**
     * Access-ordered map that drops the least recently used waveform once it holds more than 128
     * entries.
     */
    private val memory = object : LinkedHashMap<String, List<Float>>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Float>>?) = size > 128
    }

    // Rejects work begun before a session reset or for media that has since been invalidated.
    private fun checkGeneration(expected: Long, id: Long?) {
        if (!active || generation != expected || id in recalled) throw CancellationException("语音缓存已失效")
    }

    private fun stamp(id: Long?): Long = synchronized(monitor) {
        generation.also { checkGeneration(it, id) }
    }

    /**
     * Masking the sign bit keeps the index non-negative; a hashCode of -5 becomes 2147483643,
     * which lands in slot 27.
     */
    private fun slot(key: String) = (key.hashCode() and Int.MAX_VALUE) % downloads.size

    suspend fun file(mediaId: Long?, localPath: String?) = withContext(Dispatchers.IO) {
        val stamped = stamp(mediaId)
        localPath
            ?.let(::File)
            ?.takeIf { it.isFile && it.length() > 0 }
            ?.let { return@withContext it }
        val id = mediaId ?: throw IOException("语音还未上传")
        downloads[slot(id.toString())].withLock {
            // Checked again after the lock is acquired, because waiting for it may outlast a reset
            // or an invalidation.
            synchronized(monitor) { checkGeneration(stamped, id) }
            val output = File(directory, "$id.m4a")
            // Another caller on this stripe may already have finished the same download while this
            // one waited.
            if (output.isFile && output.length() != 0L) return@withContext output
            directory.mkdirs()
            // The random name means a partial download never appears under the final name; the
            // finally block removes any leftover.
            val temporary = File(directory, "${UUID.randomUUID()}.tmp")
            try {
                download(id, temporary)
                currentCoroutineContext().ensureActive()
                check(temporary.length() > 0) { "语音文件为空" }
                // Rename happens under the monitor, so invalidate, which deletes under the same
                // monitor, cannot slip in between the check and the rename.
                synchronized(monitor) {
                    checkGeneration(stamped, id)
                    if (!temporary.renameTo(output)) throw IOException("保存语音失败")
                }
            } finally {
                temporary.delete()
            }
            output
        }
    }

    suspend fun waveform(mediaId: Long?, localPath: String?) = withContext(Dispatchers.IO) {
        val stamped = stamp(mediaId)
        // The prefix keeps path-based keys apart from numeric media ids.
        val key = mediaId?.toString() ?: "local:$localPath"
        waveforms[slot(key)].withLock {
            synchronized(monitor) {
                checkGeneration(stamped, mediaId)
                memory[key]
            }?.let { return@withContext it }
            val stored = mediaId?.let { File(waveformDirectory, "$it.wave") }
            stored?.let(::readWaveform)?.also { values ->
                synchronized(monitor) {
                    checkGeneration(stamped, mediaId)
                    memory[key] = values
                }
                return@withContext values
            }
            // file takes a lock from the separate downloads array, so holding the waveform stripe
            // here does not block it.
            val values = decoders.withPermit { decode(file(mediaId, localPath)) }
            require(values.size == WAVE_BARS && values.all { it.isFinite() && it in MIN_WAVE_LEVEL..1f })
            currentCoroutineContext().ensureActive()
            if (stored != null) try {
                waveformDirectory.mkdirs()
                val temporary = File(waveformDirectory, "${UUID.randomUUID()}.tmp")
                try {
                    // Layout is a version int of 1 followed by 26 floats, 108 bytes in all.
                    DataOutputStream(temporary.outputStream().buffered()).use { output ->
                        output.writeInt(1)
                        values.forEach(output::writeFloat)
                    }
                    synchronized(monitor) {
                        checkGeneration(stamped, mediaId)
                        if (!temporary.renameTo(stored)) throw IOException("保存波形失败")
                    }
                } finally {
                    temporary.delete()
                }
            } catch (_: IOException) {
                // Waveform persistence is only an accelerator; decoded data remains usable.
            }
            synchronized(monitor) {
                checkGeneration(stamped, mediaId)
                memory[key] = values
            }
            values
        }
    }

    /**
     * Returns null for a wrong version, a short file, an out-of-range value or trailing bytes, so
     * the caller decodes again.
     */
    private fun readWaveform(file: File) = try {
        DataInputStream(file.inputStream().buffered()).use { input ->
            require(input.readInt() == 1)
            List(WAVE_BARS) { input.readFloat() }.takeIf { values ->
                values.all { it.isFinite() && it in MIN_WAVE_LEVEL..1f }
            }?.also { require(input.read() == -1) }
        }
    } catch (_: IOException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    fun invalidate(mediaId: Long) {
        synchronized(monitor) {
            // The id stays rejected by every later call until clearSession clears the set.
            recalled += mediaId
            memory.remove(mediaId.toString())
            File(directory, "$mediaId.m4a").delete()
            File(waveformDirectory, "$mediaId.wave").delete()
        }
    }

    fun invalidateLocal(path: String) {
        // Only the memory entry is dropped; local paths have no disk copy and are never recalled.
        synchronized(monitor) { memory.remove("local:$path") }
    }

    fun clearSession() {
        synchronized(monitor) {
            // Rejects every call until startSession, even though the generation has already
            // advanced.
            active = false
            generation++
            recalled.clear()
            memory.clear()
        }
    }
    fun startSession() { synchronized(monitor) { active = true } }
}
