package ps.extreme.utils

/** Build flags, as the Android build would generate them; this build is a release build. */
object BuildConfig {
    const val DEBUG = false
}
