/*
 * Draws the activation form on the brand background and reports each user action through the
 * callbacks, keeping only the typed credential and device label as its own state. Everything else
 * it shows comes from the caller: the stored server URL and machine id from the snapshot, the
 * selected mode, the busy flag and an optional message. Activating hands the credential and label
 * to onActivate, and the continue button appears only once the snapshot says the device is
 * activated, so the caller decides when to leave this screen.
 */
package ps.extreme.utils.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ps.extreme.utils.data.model.AgentSnapshot
import ps.extreme.utils.ui.brand.AtmosphereBackground
import ps.extreme.utils.ui.brand.ExtremeBrandHero
import ps.extreme.utils.ui.viewmodel.ActivationMode

@Composable
fun SplashActivationScreen(
    snapshot: AgentSnapshot,
    busy: Boolean,
    activationMode: ActivationMode,
    message: String?,
    messageIsError: Boolean,
    onModeChange: (ActivationMode) -> Unit,
    onServerUrl: (String) -> Unit,
    onActivate: (String, String?) -> Unit,
    onContinue: () -> Unit,
) {
    // Held with remember, not rememberSaveable, so the text lives only while this composable stays
    // in the composition; switching between code and JWT mode keeps what was typed.
    var credential by remember { mutableStateOf("") }
    var deviceLabel by remember { mutableStateOf("") }
    AtmosphereBackground(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ExtremeBrandHero()
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The editor is given the URL stored in the snapshot and reports a new address
                    // through onServerUrl; this screen keeps no copy of it.
                    ServerUrlEditor(snapshot.serverUrl, onServerUrl)
                    // The chips only report a choice; the highlighted chip follows the
                    // activationMode passed back in, so nothing changes until the caller updates
                    // it.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = activationMode == ActivationMode.CODE,
                            onClick = { onModeChange(ActivationMode.CODE) },
                            label = { Text("بالرمز") },
                        )
                        FilterChip(
                            selected = activationMode == ActivationMode.JWT,
                            onClick = { onModeChange(ActivationMode.JWT) },
                            label = { Text("JWT") },
                        )
                    }
                    // Only the label follows the mode, activation code or licence JWT; both modes
                    // share one credential value.
                    OutlinedTextField(
                        value = credential,
                        onValueChange = { credential = it },
                        label = { Text(if (activationMode == ActivationMode.CODE) "رمز التفعيل" else "رمز الرخصة (JWT)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = deviceLabel,
                        onValueChange = { deviceLabel = it },
                        label = { Text("اسم الجهاز (اختياري)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Disabled while busy or while the credential is blank, so whitespace-only
                    // input is never sent. The credential goes out as typed, while a blank label
                    // such as "  " becomes null.
                    Button(
                        onClick = { onActivate(credential, deviceLabel.ifBlank { null }) },
                        enabled = !busy && credential.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("تفعيل") }
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("معرّف الجهاز: ${snapshot.machineId}", style = MaterialTheme.typography.bodyMedium)
                    // Nothing is drawn for a null message; messageIsError only picks the colour,
                    // error or onSurface.
                    message?.let {
                        Text(
                            it,
                            color = if (messageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    // Depends only on snapshot.activated, not on busy.
                    if (snapshot.activated) {
                        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("متابعة") }
                    }
                }
            }
        }
    }
}
