package ps.extreme.utils.data

/** The outcome of a platform call: a value, or a message with the HTTP code when there was one. */
sealed class AgentResult<out T> {
    data class Ok<out T>(val value: T) : AgentResult<T>()

    data class Err(val message: String, val code: Int? = null) : AgentResult<Nothing>()
}
