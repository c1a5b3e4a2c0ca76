package ps.extreme.utils.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import ps.extreme.utils.ExtremeUtilsApp
import ps.extreme.utils.data.model.AgentSnapshot
import ps.extreme.utils.ui.brand.ExtremeAppBarBrand

@Composable
fun HomeDashboardScreen(
    snapshot: AgentSnapshot,
    busy: Boolean,
    onRefresh: () -> Unit,
    onOpenPolicy: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenNetworkScanners: () -> Unit,
    onOpenOverlay: () -> Unit,
    onSetPowerSave: (Boolean) -> Unit,
    settingsLocked: Boolean,
    onUnlockSettings: (String) -> Boolean,
    onSetPasswordAndOpenSettings: (String) -> Boolean,
    needsPasswordSetup: Boolean,
) {
    // null: no dialog; true: set a first password; false: unlock with password or maintenance PIN.
    var passwordSetupDialog by remember { mutableStateOf<Boolean?>(null) }
    ScreenColumn {
        ExtremeAppBarBrand(subtitle = snapshot.customerNameAr)
        SectionCard("حالة الوكيل") {
            InfoRow("التفعيل", if (snapshot.activated) "مفعّل" else "غير مفعّل")
            InfoRow("العميل", snapshot.customerNameAr)
            InfoRow("وضع التطبيق", snapshot.enforcement)
            InfoRow("حماية البيانات الطرفية", yesNo(snapshot.featureEndpointDlp))
            InfoRow("المقاعد", snapshot.seats?.let { "${it.used} / ${it.max ?: it.maxMachines ?: "∞"}" })
            InfoRow("الجهة", snapshot.tenant?.let { it.nameAr ?: it.slug })
            InfoRow("آخر نبضة", snapshot.lastHeartbeatIso)
            InfoRow("آخر سياسة", snapshot.lastPolicyVersionIso)
            InfoRow("آخر خطأ", snapshot.lastError)
            InfoRow("طلب مسح معلّق", snapshot.pendingScanJob?.let { it.labelAr ?: it.id })
            InfoRow("إذن الظهور فوق التطبيقات", yesNo(snapshot.overlayPermitted))
            InfoRow("العلامة المائية ظاهرة", yesNo(snapshot.overlayActive))
            InfoRow("فاصل النبض", "${snapshot.heartbeatSeconds} ث")
            InfoRow("فاصل تحديث العلامة", "${snapshot.overlayRefreshSeconds} ث")
        }
        SwitchRow("وضع توفير الطاقة", snapshot.powerSaveMode, onSetPowerSave)
        Button(onClick = onRefresh, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("تحديث الآن") }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        OutlinedButton(onClick = onOpenPolicy, modifier = Modifier.fillMaxWidth()) { Text("السياسة") }
        OutlinedButton(onClick = onOpenNetworkScanners, modifier = Modifier.fillMaxWidth()) { Text("الماسحات الشبكية") }
        OutlinedButton(onClick = onOpenOverlay, modifier = Modifier.fillMaxWidth()) { Text("منح إذن العلامة المائية") }
        OutlinedButton(
            onClick = {
                when {
                    needsPasswordSetup -> passwordSetupDialog = true
                    settingsLocked -> passwordSetupDialog = false
                    else -> onOpenSettings()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("الإعدادات") }
    }
    passwordSetupDialog?.let { setup ->
        SettingsPasswordDialog(
            setup = setup,
            onSubmit = if (setup) onSetPasswordAndOpenSettings else onUnlockSettings,
            onOpened = onOpenSettings,
            onDismiss = { passwordSetupDialog = null },
        )
    }
}

@Composable
private fun SettingsPasswordDialog(
    setup: Boolean,
    onSubmit: (String) -> Boolean,
    onOpened: () -> Unit,
    onDismiss: () -> Unit,
) {
    var password by remember { mutableStateOf("") }
    var refusal by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (setup) "تعيين كلمة مرور الإعدادات" else "الإعدادات مقفلة") },
        text = {
            Column {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(if (setup) "كلمة مرور جديدة (4 أحرف على الأقل)" else "كلمة المرور أو رمز الصيانة") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                refusal?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (onSubmit(password)) {
                    onDismiss()
                    onOpened()
                } else {
                    password = ""
                    refusal = if (setup) "كلمة المرور قصيرة — 4 أحرف على الأقل" else unlockRefusal()
                }
            }) { Text("تأكيد") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

private fun unlockRefusal(): String {
    val remainingMs = ExtremeUtilsApp.instance.repository.settingsLockRemainingMs()
    if (remainingMs <= 0) return "كلمة المرور غير صحيحة"
    val minutes = (remainingMs + 59_999) / 60_000
    return "الإعدادات مقفلة بعد محاولات خاطئة — حاول بعد $minutes دقيقة"
}
