package ps.extreme.utils.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ps.extreme.utils.ExtremeUtilsApp
import ps.extreme.utils.data.AgentRepository
import ps.extreme.utils.data.AgentResult
import ps.extreme.utils.scan.ScanProtocolCatalog
import ps.extreme.utils.scan.escl.EsclCapabilities
import ps.extreme.utils.scan.escl.EsclClient
import ps.extreme.utils.scan.escl.EsclColorMode
import ps.extreme.utils.scan.escl.EsclDevice
import ps.extreme.utils.scan.escl.EsclDiscovery
import ps.extreme.utils.scan.escl.EsclOrientation
import ps.extreme.utils.scan.escl.EsclPaperCatalog
import ps.extreme.utils.scan.escl.EsclPreset
import ps.extreme.utils.scan.escl.EsclScanBatch
import ps.extreme.utils.scan.escl.EsclScanOptions
import ps.extreme.utils.scan.escl.EsclScanResult
import ps.extreme.utils.scan.escl.EsclSourceMode
import ps.extreme.utils.scan.escl.ScanPreview
import ps.extreme.utils.scan.escl.ScannerRegistry
import ps.extreme.utils.scan.escl.UserScanProfile
import ps.extreme.utils.scan.escl.UserScanProfiles

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NetworkScannersScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { ExtremeUtilsApp.instance.repository }
    val client = remember { EsclClient() }
    val discovery = remember { EsclDiscovery(context) }
    val registry = remember { ScannerRegistry(context) }
    val profilesStore = remember { UserScanProfiles(context) }
    val snapshot = repository.snapshot.collectAsState()

    // Never equal: a write of the same list (a new default) still redraws the default mark.
    val devices = remember { mutableStateOf(registry.list(), neverEqualPolicy()) }
    val selected = remember { mutableStateOf(registry.defaultDevice()) }
    val manualHost = remember { mutableStateOf<String?>(null) }
    val manualPort = remember { mutableStateOf<String?>(null) }
    val deepScan = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val preview = remember { mutableStateOf<EsclScanResult?>(null) }
    val lastBatch = remember { mutableStateOf<EsclScanBatch?>(null) }
    val uploadedNotice = remember { mutableStateOf<String?>(null) }
    val options = remember { mutableStateOf(EsclScanOptions()) }
    val uploadProgress = remember { mutableFloatStateOf(0f) }
    val uploadFailed = remember { mutableStateOf(false) }
    val deviceCaps = remember { mutableStateOf<EsclCapabilities?>(null) }
    val savedProfiles = remember { mutableStateOf(profilesStore.list()) }
    val profileNameDraft = remember { mutableStateOf("") }
    val selectedProfileId = remember { mutableStateOf<String?>(null) }
    val uploadNameDraft = remember { mutableStateOf("") }
    val returnCorrespondenceId = remember { mutableStateOf<String?>(null) }
    val returnPath = remember { mutableStateOf<String?>(null) }
    val showDoneReturn = remember { mutableStateOf(false) }
    val pendingJob = snapshot.value.pendingScanJob

    fun applyProfile(profile: UserScanProfile) {
        options.value = profile.options
        selectedProfileId.value = profile.id
        profileNameDraft.value = profile.name
        profilesStore.markUsed(profile.id)
    }

    LaunchedEffect(Unit) {
        val lastUsed = profilesStore.lastUsedId()
        savedProfiles.value.firstOrNull { it.id == lastUsed }?.let(::applyProfile)
    }
    LaunchedEffect(pendingJob?.id) {
        val job = pendingJob ?: return@LaunchedEffect
        val source = when (job.sourceMode.lowercase()) {
            "feeder", "adf" -> EsclSourceMode.Feeder
            "platen", "flatbed" -> EsclSourceMode.Platen
            else -> EsclSourceMode.Auto
        }
        options.value = options.value.copy(preferPdf = job.preferPdf, sourceMode = source)
    }
    LaunchedEffect(selected.value) {
        val device = selected.value
        deviceCaps.value = device?.let { withContext(Dispatchers.IO) { fetchCapabilitiesOrNull(client, it) } }
    }

    ScreenColumn(title = "الماسحات الشبكية", onBack = onBack) {
        status.value?.let { Text(it) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        uploadedNotice.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())

        pendingJob?.let { job ->
            SectionCard("طلب مسح من المنصة") {
                Text(job.labelAr ?: job.id)
                TextButton(onClick = { repository.clearPendingScanJob() }) { Text("تجاهل الطلب") }
            }
        }

        SectionCard("البحث والإضافة") {
            Button(
                onClick = {
                    runBusyAction(scope, busy, error, status, uploadedNotice) {
                        discoverScanners(discovery, registry, status, devices, selected)
                        syncScanners(repository, registry, status)
                    }
                },
                enabled = !busy.value,
            ) { Text("بحث تلقائي في الشبكة") }
            OutlinedTextField(
                value = manualHost.value.orEmpty(),
                onValueChange = { manualHost.value = it },
                label = { Text("عنوان الماسح (IP أو IP:منفذ)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = manualPort.value.orEmpty(),
                onValueChange = { manualPort.value = it },
                label = { Text("المنفذ (اختياري)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            SwitchRow("فحص عميق لكل المنافذ", deepScan.value) { deepScan.value = it }
            Button(
                onClick = {
                    val endpoint = parseManualEsclEndpoint(manualHost.value.orEmpty(), manualPort.value.orEmpty())
                    if (endpoint == null) {
                        error.value = "عنوان غير صالح — أدخل IP أو اسم مضيف ومنفذاً بين 1 و65535"
                    } else {
                        runBusyAction(scope, busy, error, status, uploadedNotice) {
                            val (host, port) = endpoint
                            status.value = "جاري فحص $host:$port…"
                            val found = withContext(Dispatchers.IO) {
                                client.probeHost(host, port, deepPortScan = deepScan.value)
                            }
                            if (found == null) {
                                status.value = null
                                error.value = "لم يُعثر على ماسح eSCL في $host:$port"
                            } else {
                                registry.save(found)
                                devices.value = mergeDevices(registry.list(), listOf(found))
                                onDeviceSelected(found, registry.isDefault(found), selected, preview, uploadedNotice, status)
                                syncScanners(repository, registry, status)
                            }
                        }
                    }
                },
                enabled = !busy.value,
            ) { Text("إضافة الماسح") }
        }

        SectionCard("الماسحات المحفوظة") {
            if (devices.value.isEmpty()) Text("لا توجد ماسحات محفوظة بعد")
            devices.value.forEach { device ->
                val isDefault = registry.isDefault(device)
                Column {
                    Text(
                        (if (device == selected.value) "◉ " else "○ ") + device.displayLabel() +
                            (if (isDefault) " · افتراضي" else "") + " · ${device.host}:${device.port}",
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = {
                            onDeviceSelected(device, isDefault, selected, preview, uploadedNotice, status)
                        }) { Text("اختيار") }
                        TextButton(onClick = {
                            registry.setDefault(device)
                            devices.value = registry.list()
                        }) { Text("تعيين افتراضي") }
                        TextButton(onClick = {
                            registry.remove(device)
                            devices.value = registry.list()
                            if (device == selected.value) selected.value = registry.defaultDevice()
                            scope.launch { syncScanners(repository, registry, status) }
                        }) { Text("حذف") }
                    }
                }
            }
        }

        SectionCard("خيارات المسح") {
            val current = options.value
            ChipRow("الإعداد المسبق", EsclPreset.entries.filter { it != EsclPreset.Custom }, current.preset, { it.name }) {
                options.value = EsclScanOptions.fromPreset(it)
            }
            ChipRow("المصدر", EsclSourceMode.entries, current.sourceMode, ::sourceLabel) {
                onScanModeSelected(it, options, deviceCaps)
            }
            ChipRow("الاتجاه", EsclOrientation.entries, current.orientation, ::orientationLabel) {
                onOrientationSelected(it, options, deviceCaps)
            }
            ChipRow(
                "المقاس",
                EsclPaperCatalog.supportedFor(deviceCaps.value, current.sourceMode, current.orientation),
                current.paperSize,
                { it.labelAr },
            ) { onPaperSizeSelected(it, options) }
            val dpis = deviceCaps.value?.resolutions?.takeIf { it.isNotEmpty() } ?: listOf(150, 200, 300, 600)
            ChipRow("الدقة", dpis, current.dpi, { "$it dpi" }) { onDpiSelected(it, options) }
            ChipRow("الألوان", EsclColorMode.entries, current.color, ::colorLabel) { onColorModeSelected(it, options) }
            ChipRow("الجودة", listOf(60, 78, 90), current.jpegQuality, { "$it٪" }) { onQualitySelected(it, options) }
            SwitchRow("ملف PDF واحد", current.preferPdf) { options.value = options.value.copy(preferPdf = it) }
            if (deviceCaps.value?.duplex == true) {
                SwitchRow("وجهان (المغذي)", current.duplex) { options.value = options.value.copy(duplex = it) }
            }
        }

        SectionCard("الإعدادات المحفوظة") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                savedProfiles.value.forEach { profile ->
                    FilterChip(
                        selected = profile.id == selectedProfileId.value,
                        onClick = { applyProfile(profile) },
                        label = { Text(profile.name) },
                    )
                }
            }
            OutlinedTextField(
                value = profileNameDraft.value,
                onValueChange = { profileNameDraft.value = it },
                label = { Text("اسم الإعداد") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = {
                    saveNewProfile(profilesStore, profileNameDraft, savedProfiles, options, selectedProfileId, status)
                }) { Text("حفظ جديد") }
                val hasSelection = selectedProfileId.value != null
                TextButton(onClick = {
                    updateSelectedProfile(profilesStore, selectedProfileId, profileNameDraft, savedProfiles, options, status)
                }, enabled = hasSelection) { Text("تحديث") }
                TextButton(onClick = {
                    deleteSelectedProfile(profilesStore, selectedProfileId, savedProfiles, profileNameDraft, status)
                }, enabled = hasSelection) { Text("حذف الإعداد") }
            }
        }

        Button(
            onClick = {
                val device = selected.value ?: return@Button
                showDoneReturn.value = false
                runBusyAction(scope, busy, error, status, uploadedNotice) {
                    runScan(registry, device, preview, lastBatch, uploadNameDraft, options, status, client, selected, devices)
                }
            },
            enabled = selected.value != null && !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("مسح") }

        preview.value?.let { scan ->
            ScanResultSection(
                scan = scan,
                thumbs = remember(scan) { ScanPreview.thumbsFromResult(scan, lastBatch.value, context.cacheDir) },
                uploadNameDraft = uploadNameDraft,
                uploadProgress = uploadProgress.floatValue,
                uploading = busy.value,
                uploadFailed = uploadFailed.value,
                onUpload = {
                    startUpload(
                        repository.consumePendingScanJob(), selected, lastBatch, uploadNameDraft, repository, scan,
                        uploadProgress, uploadFailed, uploadedNotice, error, status, options, showDoneReturn,
                        returnCorrespondenceId, returnPath, scope, busy,
                    )
                },
            )
        }
        if (showDoneReturn.value) {
            Button(onClick = {
                val serverUrl = snapshot.value.serverUrl
                if (pendingJob != null) {
                    openReturnPageWithPending(context, serverUrl, pendingJob, returnCorrespondenceId, returnPath)
                } else {
                    openReturnPage(context, serverUrl, returnCorrespondenceId, returnPath)
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("العودة إلى المنصة") }
        }

        SectionCard("بروتوكولات المسح") {
            ScanProtocolCatalog.androidActive.forEach { Text("✓ ${it.nameAr} — ${it.scopeAr}") }
            ScanProtocolCatalog.windowsOnly.forEach { Text("ويندوز فقط: ${it.nameAr} — ${it.coversAr}") }
        }
    }
}

@Composable
private fun ScanResultSection(
    scan: EsclScanResult,
    thumbs: List<ScanPreview.PageThumb>,
    uploadNameDraft: MutableState<String>,
    uploadProgress: Float,
    uploading: Boolean,
    uploadFailed: Boolean,
    onUpload: () -> Unit,
) {
    SectionCard("نتيجة المسح") {
        Text("${scan.mime} · ${scan.bytes.size / 1024} ك.ب")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            thumbs.forEach { thumb ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Image(thumb.bitmap.asImageBitmap(), contentDescription = thumb.label, modifier = Modifier.size(72.dp))
                    Text(thumb.label, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        OutlinedTextField(
            value = uploadNameDraft.value,
            onValueChange = { uploadNameDraft.value = it },
            label = { Text("اسم الملف على المنصة (اختياري)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (uploading && uploadProgress in 0f..1f) {
            LinearProgressIndicator(progress = { uploadProgress }, modifier = Modifier.fillMaxWidth())
        }
        if (uploadFailed) Text("فشل الرفع — أعد المحاولة", color = MaterialTheme.colorScheme.error)
        OutlinedButton(onClick = onUpload, enabled = !uploading, modifier = Modifier.fillMaxWidth()) {
            Text("رفع إلى المنصة")
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> ChipRow(title: String, items: List<T>, current: T, label: (T) -> String, onPick: (T) -> Unit) {
    Text(title, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { item ->
            FilterChip(selected = item == current, onClick = { onPick(item) }, label = { Text(label(item)) })
        }
    }
}

/** Hands the saved scanner list to the platform and shows what it answered. */
private suspend fun syncScanners(repository: AgentRepository, registry: ScannerRegistry, status: MutableState<String?>) {
    val note = when (val result = repository.syncScannersToCloud(registry.list())) {
        is AgentResult.Ok -> "رُبط ${result.value} ماسح بالمنصة"
        is AgentResult.Err -> "تعذر ربط الماسحات بالمنصة: ${result.message}"
    }
    status.value = listOfNotNull(status.value, note).joinToString(" · ")
}

private fun sourceLabel(mode: EsclSourceMode): String = when (mode) {
    EsclSourceMode.Auto -> "تلقائي"
    EsclSourceMode.Feeder -> "المغذي"
    EsclSourceMode.Platen -> "الزجاج"
}

private fun orientationLabel(orientation: EsclOrientation): String = when (orientation) {
    EsclOrientation.Auto -> "تلقائي"
    EsclOrientation.Portrait -> "طولي"
    EsclOrientation.Landscape -> "عرضي"
}

private fun colorLabel(color: EsclColorMode): String = when (color) {
    EsclColorMode.Color -> "ملوّن"
    EsclColorMode.Gray -> "رمادي"
    EsclColorMode.Bw -> "أبيض وأسود"
}
