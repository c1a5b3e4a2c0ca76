/*
 * Builds the settings page from a snapshot: platform address and activation state, agent controls
 * and system permission shortcuts. Each action goes to a callback supplied by the caller. Apart
 * from the URL draft inside ServerUrlEditor, the screen keeps no state of its own.
 */
package ps.extreme.utils.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ps.extreme.utils.data.model.AgentSnapshot

@Composable
fun SettingsScreen(
    snapshot: AgentSnapshot,
    busy: Boolean,
    onServerUrl: (String) -> Unit,
    onSyncNow: () -> Unit,
    onStop: () -> Unit,
    onDisconnect: () -> Unit,
    onOpenOverlay: () -> Unit,
    onOpenBattery: () -> Unit,
    onSetPowerSave: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    ScreenColumn(title = "الإعدادات", onBack = onBack) {
        SectionCard("المنصة") {
            ServerUrlEditor(snapshot.serverUrl, onServerUrl)
            InfoRow("معرّف الجهاز", snapshot.machineId)
            InfoRow("الحالة", if (snapshot.activated) "مفعّل" else "غير مفعّل")
        }
        SectionCard("الوكيل") {
            // Only the sync button is disabled while busy, with a progress bar under it; stop and
            // disconnect can still be tapped during a sync.
            Button(onClick = onSyncNow, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("مزامنة الآن") }
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            OutlinedButton(onClick = onStop, modifier = Modifier.fillMaxWidth()) { Text("إيقاف الوكيل") }
            // Disconnect uses the theme's error color as its container color, which sets it apart.
            // It calls onDisconnect directly, with no confirmation step on this screen.
            Button(
                onClick = onDisconnect,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("قطع الربط ومسح الرخصة") }
        }
        SectionCard("النظام") {
            OutlinedButton(onClick = onOpenOverlay, modifier = Modifier.fillMaxWidth()) { Text("إذن الظهور فوق التطبيقات") }
            OutlinedButton(onClick = onOpenBattery, modifier = Modifier.fillMaxWidth()) { Text("استثناء توفير البطارية") }
            SwitchRow("وضع توفير الطاقة", snapshot.powerSaveMode, onSetPowerSave)
        }
    }
}
