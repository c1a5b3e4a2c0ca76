package ps.extreme.utils

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ps.extreme.utils.ui.navigation.ExtremeUtilsNav
import ps.extreme.utils.ui.theme.ExtremeUtilsTheme
import ps.extreme.utils.ui.viewmodel.AgentViewModel

class MainActivity : ComponentActivity() {
    private val vm: AgentViewModel by viewModels()

    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /** A scan-job id from ScanRequestLauncher's notification, handed on once Nav collects. */
    private var scanJobId by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanJobId = intent?.getStringExtra(EXTRA_SCAN_JOB_ID)
        if (vm.requestPostNotificationsIfNeeded() &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            ExtremeUtilsTheme { ExtremeUtilsNav() }
            LaunchedEffect(scanJobId) {
                scanJobId?.let {
                    ExtremeUtilsApp.instance.repository.requestOpenNetworkScanners(it)
                    scanJobId = null
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        scanJobId = intent.getStringExtra(EXTRA_SCAN_JOB_ID)
    }

    companion object {
        const val EXTRA_SCAN_JOB_ID = "scan_job_id"
    }
}
