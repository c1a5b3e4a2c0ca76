/*
 * Holds one text shown to the user, flagged as an error or as information.
 */
package ps.extreme.utils.ui.viewmodel

data class UiMessage(val text: String, val isError: Boolean = false)
