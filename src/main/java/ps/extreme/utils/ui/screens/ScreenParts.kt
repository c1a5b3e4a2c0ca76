/*
 * Shared Compose blocks that the agent screens are assembled from. Screens nest them as
 * ScreenColumn, then SectionCard, then InfoRow or SwitchRow. Each container takes its children as
 * a ColumnScope lambda, so they stack with that container's spacing. yesNo gives the boolean text
 * shown in those rows.
 */
package ps.extreme.utils.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The scrolling page every agent screen is laid out in, with an optional back row on top. */
@Composable
internal fun ScreenColumn(
    title: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // verticalScroll comes before padding, so the padding sits inside the scrolled content and
    // moves with it instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The back row is drawn only when there is a title, so an onBack passed without a title
        // never appears.
        if (title != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                onBack?.let { TextButton(onClick = it) { Text("رجوع") } }
                Text(title, style = MaterialTheme.typography.headlineMedium)
            }
        }
        content()
    }
}

@Composable
internal fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

@Composable
internal fun InfoRow(label: String, value: String?) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // A null or blank value shows a dash. The label takes the free width, while the value is
        // weighted without fill and takes only the width it needs.
        Text(
            value?.takeIf { it.isNotBlank() } ?: "—",
            modifier = Modifier.weight(1f, fill = false),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** The platform address field, prefilled with the saved URL, and its save action. */
@Composable
internal fun ServerUrlEditor(savedUrl: String, onSave: (String) -> Unit) {
    // Keying remember on savedUrl resets the draft whenever a different saved URL arrives, which
    // discards any edit still in progress.
    var serverUrl by remember(savedUrl) { mutableStateOf(savedUrl) }
    OutlinedTextField(
        value = serverUrl,
        onValueChange = { serverUrl = it },
        label = { Text("عنوان المنصة") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // The draft goes to onSave exactly as typed, with no trimming or checks here.
    TextButton(onClick = { onSave(serverUrl) }) { Text("حفظ العنوان") }
}

internal fun yesNo(value: Boolean): String = if (value) "نعم" else "لا"
