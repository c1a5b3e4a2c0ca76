/*
 * Drives the agent setup and status screen by mirroring the repository snapshot and exposing busy,
 * message and activation-mode flows to the UI. Activation and policy sync run in viewModelScope
 * coroutines. A successful activation leads into a sync that fetches policy, sends a heartbeat,
 * starts the heartbeat service and watchdog, and reapplies the overlay. Permissions are requested
 * by opening system settings screens from the application context. refresh runs on creation and at
 * the end of both sync paths.
 */
package ps.extreme.utils.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ps.extreme.utils.ExtremeUtilsApp
import ps.extreme.utils.data.AgentResult
import ps.extreme.utils.data.MachineIdProvider
import ps.extreme.utils.data.model.AgentSnapshot
import ps.extreme.utils.service.AgentHeartbeatService
import ps.extreme.utils.service.AgentWatchdog
import ps.extreme.utils.service.BlindSpotOverlayController

class AgentViewModel(app: Application) : AndroidViewModel(app) {

    private val repository = ExtremeUtilsApp.instance.repository

    /**
     * Keeps collecting the repository flow for 5 s after the last collector leaves, and starts
     * from the repository's current value instead of a placeholder.
     */
    val snapshot: StateFlow<AgentSnapshot> = repository.snapshot.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        repository.snapshot.value
    )

    /**
     * True while activate or syncNow runs; each sets it at start and clears it before finishing.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _message = MutableStateFlow<UiMessage?>(null)
    val message: StateFlow<UiMessage?> = _message.asStateFlow()

    /**
     * Chooses which repository activation call activate makes; starts as CODE.
     */
    private val _activationMode = MutableStateFlow(ActivationMode.CODE)
    val activationMode: StateFlow<ActivationMode> = _activationMode.asStateFlow()

    init {
        refresh()
    }

    /**
     * Overlay counts as active only if the snapshot says so and the permission is still granted,
     * so a revoked permission clears it. The machine id is created if absent, and the overlay is
     * reapplied only when the agent is activated.
     */
    fun refresh() {
        val ctx = getApplication<Application>()
        val granted = Settings.canDrawOverlays(ctx)
        val overlayActive = repository.snapshot.value.overlayActive && granted
        repository.refreshLocal(ctx, granted, overlayActive)
        MachineIdProvider.getOrCreate(ctx, ExtremeUtilsApp.instance.secureStore)
        if (repository.snapshot.value.activated) {
            BlindSpotOverlayController.applyNow(ctx)
        }
    }

    fun setActivationMode(mode: ActivationMode) {
        _activationMode.value = mode
    }

    fun setServerUrl(url: String) {
        repository.setServerUrl(url)
    }

    /**
     * labelAr is passed only in CODE mode; JWT activation uses the token alone.
     */
    fun activate(codeOrJwt: String, labelAr: String?) {
        viewModelScope.launch {
            _busy.value = true
            _message.value = null
            val result = when (_activationMode.value) {
                ActivationMode.CODE -> repository.activateWithCode(
                    getApplication(),
                    codeOrJwt,
                    labelAr
                )
                ActivationMode.JWT -> repository.activateWithJwt(codeOrJwt)
            }
            when (result) {
                is AgentResult.Ok -> {
                    _message.value = UiMessage("تم التفعيل بنجاح")
                    // On success the watchdog is scheduled, then syncNow runs with service start
                    // and overlay prompting; syncNow launches its own coroutine, so this one
                    // clears busy without waiting for it.
                    AgentWatchdog.schedule(getApplication())
                    syncNow(startService = true, promptOverlayIfNeeded = true)
                    openBatteryOptimizationSettings()
                }
                is AgentResult.Err -> _message.value = UiMessage(result.message, isError = true)
            }
            _busy.value = false
        }
    }

    /** استعلام سياسة + نبض + تطبيق علامة مائية على الشاشة */
    fun syncNow(startService: Boolean = true, promptOverlayIfNeeded: Boolean = false) {
        viewModelScope.launch {
            _busy.value = true
            // A failed policy fetch still reapplies the overlay and refreshes with the existing
            // state, then returns early, skipping the heartbeat and service start.
            when (val p = repository.fetchPolicy()) {
                is AgentResult.Err -> {
                    _message.value = UiMessage(p.message, isError = true)
                    BlindSpotOverlayController.applyNow(getApplication())
                    refresh()
                    _busy.value = false
                    return@launch
                }
                is AgentResult.Ok -> {}
            }
            repository.heartbeat()
            // The service and watchdog start only for an activated agent, even when startService
            // is true.
            if (startService && repository.snapshot.value.activated) {
                AgentHeartbeatService.start(getApplication())
                AgentWatchdog.schedule(getApplication())
            }
            BlindSpotOverlayController.applyNow(getApplication())
            // When a QR is due, a watermark token is fetched and the overlay is applied again so
            // it can use the new token.
            if (repository.shouldShowQr()) {
                repository.requestWatermarkToken()
                BlindSpotOverlayController.applyNow(getApplication())
            }
            // Example: the policy wants a watermark, the permission is missing and
            // promptOverlayIfNeeded is true, so the settings screen opens instead of a status
            // hint.
            val needOverlay = repository.shouldShowWatermark() &&
                !Settings.canDrawOverlays(getApplication())
            if (promptOverlayIfNeeded && needOverlay) {
                _message.value = UiMessage(
                    "السياسة تتطلب علامة مائية — امنح إذن «الظهور فوق التطبيقات»",
                    isError = false
                )
                openOverlaySettings()
            } else {
                // Checks run in order: overlay active, no watermark required, permission granted,
                // otherwise permission needed; the first and third give the same text.
                val overlayHint = when {
                    repository.snapshot.value.overlayActive -> "تم تحديث السياسة · العلامة المائية قيد التفعيل"
                    !repository.shouldShowWatermark() -> "تم تحديث السياسة"
                    Settings.canDrawOverlays(getApplication()) -> "تم تحديث السياسة · العلامة المائية قيد التفعيل"
                    else -> "تم تحديث السياسة · يلزم إذن الظهور فوق التطبيقات"
                }
                _message.value = UiMessage(overlayHint)
            }
            refresh()
            _busy.value = false
        }
    }

    /**
     * Stops the watchdog, heartbeat service and overlay but keeps the license.
     */
    fun stopAgent() {
        AgentWatchdog.cancel(getApplication())
        AgentHeartbeatService.stop(getApplication())
        BlindSpotOverlayController.stop(getApplication())
        _message.value = UiMessage("تم إيقاف حلقة الوكيل")
    }

    fun disconnect() {
        AgentWatchdog.cancel(getApplication())
        AgentHeartbeatService.stop(getApplication())
        BlindSpotOverlayController.stop(getApplication())
        // After the same teardown as stopAgent, the license is cleared on this device only, with
        // the given reason text.
        repository.clearLicenseLocal("تم قطع الربط محلياً")
        _message.value = UiMessage("تم مسح الرخصة من الجهاز")
    }

    fun hasSettingsPassword(): Boolean = repository.hasSettingsPassword()

    fun setSettingsPassword(plain: String): Boolean = repository.setSettingsPassword(plain)

    fun unlockSettings(plain: String): Boolean {
        // An unlock granted from the cloud skips the password check, so plain is ignored in that
        // case.
        if (repository.isSettingsUnlockedByCloud()) return true
        return repository.verifySettingsPassword(plain)
    }

    fun setPowerSaveMode(enabled: Boolean) {
        repository.setPowerSaveMode(enabled)
        // The watchdog is cancelled and scheduled again so its schedule is rebuilt after the mode
        // change, and the overlay is then reapplied.
        AgentWatchdog.cancel(getApplication())
        AgentWatchdog.schedule(getApplication())
        BlindSpotOverlayController.applyNow(getApplication())
        _message.value = UiMessage(
            if (enabled) {
                "وضع توفير الطاقة مفعّل — نبضات وتحديثات أقل"
            } else {
                "وضع الأداء — تحديثات أقرب لسياسة السحابة"
            }
        )
    }

    fun openOverlaySettings() {
        val ctx = getApplication<Application>()
        // The package URI opens this app's own permission page; NEW_TASK is needed because the
        // activity is started from the application context.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${ctx.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    /** يطلب استثناء توفير البطارية لضمان بقاء الوكيل خلفياً (Android) */
    fun openBatteryOptimizationSettings() {
        val ctx = getApplication<Application>()
        try {
            val pm = ctx.getSystemService(PowerManager::class.java)
            // The request appears only when the app is not yet exempt; a null PowerManager shows
            // nothing.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${ctx.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            }
        } catch (_: Exception) {
            // If the direct request throws, the general battery-optimization list opens instead; a
            // second failure is ignored.
            try {
                ctx.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
            }
        }
    }

    /** True on Android 13+, where POST_NOTIFICATIONS is a runtime permission. */
    fun requestPostNotificationsIfNeeded(): Boolean {
        // Returns only the version check; the caller must make the runtime request itself.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    fun clearMessage() { _message.value = null }
}
