package ps.extreme.utils.data

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** A request body that writes [bytes] in chunks and reports the bytes sent after each one. */
class ProgressRequestBody(
    private val bytes: ByteArray,
    private val mediaType: MediaType,
    private val onProgress: (sent: Long, total: Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var sent = 0
        while (sent < bytes.size) {
            val count = minOf(CHUNK_SIZE, bytes.size - sent)
            sink.write(bytes, sent, count)
            sent += count
            onProgress(sent.toLong(), bytes.size.toLong())
        }
    }

    private companion object {
        const val CHUNK_SIZE = 16 * 1024
    }
}
