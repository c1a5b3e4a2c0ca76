/*
 * Selects whether activation sends an activation code or a JWT.
 */
package ps.extreme.utils.ui.viewmodel

enum class ActivationMode {
    CODE,
    JWT
}
