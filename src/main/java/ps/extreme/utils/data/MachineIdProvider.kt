package ps.extreme.utils.data

import android.content.Context
import java.util.UUID

/** The device's machine id: made once, then kept in the secure store. */
object MachineIdProvider {
    fun getOrCreate(context: Context, store: SecureStore): String =
        store.machineId?.takeIf { it.isNotBlank() }
            ?: "android-${UUID.randomUUID()}".also { store.machineId = it }
}
