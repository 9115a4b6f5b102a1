package com.rennerel.zbevpn.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.rennerel.zbevpn.model.AuthState
import com.rennerel.zbevpn.service.ZbeVpnService
import com.rennerel.zbevpn.ui.theme.ZBEVPNAndroidTheme

/**
 * Hosts the Compose UI, binds to [ZbeVpnService], and handles the VPN consent dialog.
 *
 * The service is also started, so it keeps running after the Activity unbinds.
 */
class MainActivity : ComponentActivity() {

    // Compose state, so that a newly bound service triggers recomposition and
    // restarts the LaunchedEffect that hands it to the view model.
    private var boundService by mutableStateOf<ZbeVpnService?>(null)
    private var isBound = false

    // Registered at construction. Receives the result of the system VPN consent dialog.
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            boundService?.onVpnPermissionResult(result.resultCode == RESULT_OK)
        }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null or foreign binder is ignored, leaving boundService null so the view model is
            // never attached.
            val b = binder as? ZbeVpnService.LocalBinder ?: return
            boundService = b.getService()
        }

        // Called only when the service process dies, not after unbindService; clearing it stops
        // consent results reaching a dead instance.
        override fun onServiceDisconnected(name: ComponentName?) {
            boundService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Start the service so it outlives this Activity, then bind for API access.
        val intent = Intent(this, ZbeVpnService::class.java)
        startService(intent)
        // False means no binding was made; onDestroy then skips unbindService, which throws for a
        // connection never bound.
        isBound = bindService(intent, connection, Context.BIND_AUTO_CREATE)

        setContent {
            ZBEVPNAndroidTheme {
                val vm: MainViewModel = viewModel()

                // Hand the service to the VM once bound.
                LaunchedEffect(boundService) {
                    boundService?.let { vm.attachService(it) }
                }

                // VPN consent flow.
                val vpnReq = vm.uiStatus.vpnPermissionRequired
                LaunchedEffect(vpnReq) {
                    // Also runs once with false on first composition; a new consent request needs
                    // the flag to drop back to false first.
                    if (!vpnReq) return@LaunchedEffect
                    // Null when consent is already held; otherwise the Intent for the system
                    // consent dialog.
                    val consentIntent = VpnService.prepare(this@MainActivity)
                    if (consentIntent == null) {
                        // Already granted.
                        boundService?.onVpnPermissionResult(true)
                    } else {
                        vpnPermissionLauncher.launch(consentIntent)
                    }
                }

                // Any auth state other than AUTH_OK shows the login screen.
                if (vm.uiStatus.authState == AuthState.AUTH_OK) {
                    ServersScreen(vm)
                } else {
                    LoginScreen(vm)
                }
            }
        }
    }

    override fun onDestroy() {
        if (isBound) {
            unbindService(connection)
            isBound = false
        }
        super.onDestroy()
    }
}
