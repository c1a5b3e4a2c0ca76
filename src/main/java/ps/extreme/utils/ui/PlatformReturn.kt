/*
 * Builds a browser URL from a server address plus an optional return path or correspondence id,
 * then opens it with a VIEW intent. open picks the target, and openUri starts it, returning
 * whether the start succeeded.
 */
package ps.extreme.utils.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Opens the archive, a correspondence page or a return path in the browser, optionally moving this app to the background. */
object PlatformReturn {
    fun open(
        context: Context,
        serverUrl: String?,
        correspondenceId: String? = null,
        returnPath: String? = null,
        moveAppToBackground: Boolean = true,
    ): Boolean {
        // Falls back to the default host when serverUrl is null, blank or whitespace only.
        val base = (serverUrl?.trim()?.trimEnd(*charArrayOf()) ?: "https://archive.example".trimEnd(*charArrayOf()))
            .ifBlank { "https://archive.example".trimEnd(*charArrayOf()) }
        // A returnPath wins over correspondenceId, which wins over /archive; e.g. returnPath
        // "docs/1" yields base + "/docs/1".
        val path = when {
            // Absolute http or https return paths skip the base and open as given.
            !returnPath.isNullOrBlank() && returnPath.startsWith("http", ignoreCase = true) ->
                return openUri(context, returnPath, moveAppToBackground)
            !returnPath.isNullOrBlank() -> if (returnPath.startsWith("/")) returnPath else "/$returnPath"
            !correspondenceId.isNullOrBlank() -> "/correspondence/$correspondenceId"
            else -> "/archive"
        }
        return openUri(context, "$base$path", moveAppToBackground)
    }

    private fun openUri(context: Context, url: String, moveAppToBackground: Boolean): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Required when starting an activity from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            context.startActivity(intent)
            if (moveAppToBackground) (context as? Activity)?.moveTaskToBack(true)
            true
        } catch (_: Exception) {
            // Any failure, such as no app handling the URL, shows this toast and returns false.
            Toast.makeText(context, "تعذر فتح المنصة في المتصفح", Toast.LENGTH_SHORT).show()
            false
        }
    }
}
