/*
 * Carries an encoded scan file with its MIME type and name, and writes equality and hashing by
 * hand because a ByteArray has no content-based equals.
 */
package ps.extreme.utils.scan.escl

data class EsclScanResult(
    val bytes: ByteArray,
    val mime: String,
    val fileName: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EsclScanResult) return false
        // The byte arrays are compared by identity, not by content
        return bytes === other.bytes &&
            mime == other.mime &&
            fileName == other.fileName
    }

    /**
     * Hashes bytes by content; equal objects share one array, so they still get equal hash codes.
     */
    override fun hashCode(): Int {
        var h = bytes.contentHashCode()
        h = 31 * h + mime.hashCode()
        h = 31 * h + fileName.hashCode()
        return h
    }
}
