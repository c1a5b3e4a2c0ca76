/*
 * Routes the app between activation, home dashboard, policy details, network scanners and
 * settings, all fed from one AgentViewModel whose flows are collected as Compose state. A settings
 * lock is derived from the activation state, cloud unlock flags and a per-session unlock flag that
 * the home and settings callbacks set and clear. Two effects can push the network scanners screen:
 * one on requests from the repository, and one when a pending scan job appears. Splash is the
 * start destination, and it is removed from the stack once the user moves on.
 */
package ps.extreme.utils.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import ps.extreme.utils.ExtremeUtilsApp
import ps.extreme.utils.ui.screens.HomeDashboardScreen
import ps.extreme.utils.ui.screens.NetworkScannersScreen
import ps.extreme.utils.ui.screens.PolicyDetailScreen
import ps.extreme.utils.ui.screens.SettingsScreen
import ps.extreme.utils.ui.screens.SplashActivationScreen
import ps.extreme.utils.ui.viewmodel.AgentViewModel

@Composable
fun ExtremeUtilsNav(vm: AgentViewModel = viewModel()) {
    val nav = rememberNavController()
    val snapshot by vm.snapshot.collectAsState()
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    val mode by vm.activationMode.collectAsState()
    // Held with remember rather than rememberSaveable, so it resets when the activity is
    // recreated. It is set only after a successful unlock or password setup, and cleared on
    // continue, disconnect and back from settings.
    var sessionSettingsUnlock by remember { mutableStateOf(false) }
    // Either the snapshot flag or the policy flag is enough to unlock; a null policy or
    // agentMobile counts as not unlocked.
    val cloudUnlocked = snapshot.settingsCloudUnlocked || snapshot.policy?.agentMobile?.settingsUnlocked == true
    // Before activation settings are never locked. Once activated with no cloud unlock and no
    // session unlock, they are locked.
    val settingsLocked = snapshot.activated && !cloudUnlocked && !sessionSettingsUnlock
    // Password setup is asked for only on an activated agent with no stored password and no cloud
    // unlock.
    val needsPasswordSetup = snapshot.activated && !vm.hasSettingsPassword() && !cloudUnlocked
    // Remembered so the collector below always uses the repository captured on the first
    // composition.
    val repository = remember { ExtremeUtilsApp.instance.repository }
    // Requests to open the network scanners screen, honoured only once activated.
    LaunchedEffect(Unit) {
        repository.openNetworkScanners.collect {
            // Reads the repository's current snapshot at emission time, not the composed snapshot,
            // so a request arriving just after activation is still honoured.
            if (repository.snapshot.value.activated) {
                // Replacing splash with home first means Back from the scanners screen lands on
                // home rather than on activation. A home already on the stack is not pushed again.
                if (runCatching { nav.getBackStackEntry(Routes.HOME) }.isFailure) nav.navigate(Routes.HOME) {
                    popUpTo(Routes.SPLASH) { inclusive = true }
                    launchSingleTop = true
                }
                nav.navigate(Routes.NETWORK_SCANNERS) { launchSingleTop = true }
            }
        }
    }

    // Keyed on the job id, so a new pending job navigates again while the same job does not. For
    // example, a change from job 4 to job 5 reruns the effect, but recomposing with job 5 does
    // not.
    LaunchedEffect(snapshot.activated, snapshot.pendingScanJob?.id) {
        if (snapshot.activated && snapshot.pendingScanJob != null) {
            // Same home-then-scanners sequence as the request collector above.
            if (runCatching { nav.getBackStackEntry(Routes.HOME) }.isFailure) nav.navigate(Routes.HOME) {
                popUpTo(Routes.SPLASH) { inclusive = true }
                launchSingleTop = true
            }
            nav.navigate(Routes.NETWORK_SCANNERS) { launchSingleTop = true }
        }
    }

    NavHost(navController = nav, startDestination = Routes.SPLASH) {
        composable(Routes.SPLASH) {
            // On continue, any session unlock is cleared, splash is replaced by home so Back
            // cannot return to it, and a forced sync starts.
            SplashActivationScreen(
                snapshot = snapshot,
                busy = busy,
                activationMode = mode,
                message = message?.text,
                messageIsError = message?.isError == true,
                onModeChange = vm::setActivationMode,
                onServerUrl = vm::setServerUrl,
                onActivate = { cred, displayId -> vm.activate(cred, displayId) },
                onContinue = {
                    sessionSettingsUnlock = false
                    nav.navigate(Routes.HOME) { popUpTo(Routes.SPLASH) { inclusive = true } }
                    vm.syncNow(true)
                },
            )
        }

        composable(Routes.HOME) {
            // The unlock and password callbacks return the view model's result to the screen and
            // mark the session unlocked only when it is true.
            HomeDashboardScreen(
                snapshot = snapshot,
                busy = busy,
                onRefresh = { vm.syncNow(true) },
                onOpenPolicy = { nav.navigate(Routes.POLICY) },
                onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                onOpenNetworkScanners = { nav.navigate(Routes.NETWORK_SCANNERS) },
                onOpenOverlay = vm::openOverlaySettings,
                onSetPowerSave = vm::setPowerSaveMode,
                settingsLocked = settingsLocked,
                onUnlockSettings = { pw ->
                    val ok = vm.unlockSettings(pw)
                    if (ok) sessionSettingsUnlock = true
                    ok
                },
                onSetPasswordAndOpenSettings = { pw ->
                    val ok = vm.setSettingsPassword(pw)
                    if (ok) sessionSettingsUnlock = true
                    ok
                },
                needsPasswordSetup = needsPasswordSetup,
            )
        }

        composable(Routes.POLICY) {
            PolicyDetailScreen(
                snapshot = snapshot,
                onBack = { nav.popBackStack() },
            )
        }

        composable(Routes.NETWORK_SCANNERS) {
            NetworkScannersScreen(onBack = { nav.popBackStack() })
        }

        composable(Routes.SETTINGS) {
            // Leaves settings whenever it becomes locked while shown, such as after the session
            // unlock is cleared.
            LaunchedEffect(settingsLocked, sessionSettingsUnlock) {
                if (settingsLocked && !sessionSettingsUnlock) {
                    nav.popBackStack()
                }
            }
            // Disconnect clears the session unlock and returns to splash, popping home and
            // everything above it. Back also clears the unlock, so the next visit asks for the
            // password again.
            SettingsScreen(
                snapshot = snapshot,
                busy = busy,
                onServerUrl = vm::setServerUrl,
                onSyncNow = { vm.syncNow(true) },
                onStop = vm::stopAgent,
                onDisconnect = {
                    vm.disconnect()
                    sessionSettingsUnlock = false
                    nav.navigate(Routes.SPLASH) { popUpTo(Routes.HOME) { inclusive = true } }
                },
                onOpenOverlay = vm::openOverlaySettings,
                onOpenBattery = vm::openBatteryOptimizationSettings,
                onSetPowerSave = vm::setPowerSaveMode,
                onBack = {
                    sessionSettingsUnlock = false
                    nav.popBackStack()
                },
            )
        }
    }
}
