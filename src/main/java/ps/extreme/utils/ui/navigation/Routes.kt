/*
 * Holds the string route names that identify navigation destinations.
 */
package ps.extreme.utils.ui.navigation

object Routes {
    const val SPLASH = "splash"
    const val HOME = "home"
    const val POLICY = "policy"
    const val NETWORK_SCANNERS = "network-scanners"
    const val SETTINGS = "settings"
}
