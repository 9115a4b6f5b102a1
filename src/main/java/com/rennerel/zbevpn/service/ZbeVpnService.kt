/*
 * Keeps the signed-in session and the WireGuard tunnel for the app, and publishes everything the
 * screens show as a single UiStatus flow. Each public method updates _uiStatus at once, then
 * launches its network or tunnel work in a Main-dispatched scope. That work hops to Dispatchers.IO
 * for the blocking call and comes back to Main to write the result. Signing in, either by
 * restoring a saved session in onCreate or through login or register, starts one refresh job that
 * keeps the locations and payment status current. Connecting takes two calls: connect only flags
 * that VPN consent is needed, and onVpnPermissionResult builds the tunnel and starts a
 * byte-counter poll that disconnect and logout cancel.
 */
package com.rennerel.zbevpn.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.rennerel.zbevpn.data.SessionStore
import com.rennerel.zbevpn.data.WireGuardKeyStore
import com.rennerel.zbevpn.model.AuthSession
import com.rennerel.zbevpn.model.AuthState
import com.rennerel.zbevpn.model.ServerLocation
import com.rennerel.zbevpn.model.TunnelState
import com.rennerel.zbevpn.model.UiStatus
import com.rennerel.zbevpn.model.WgProfileResponse
import com.rennerel.zbevpn.network.ControlPlaneClient
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the session and the tunnel, and runs every job against the control plane. Started and bound
 * by MainActivity; all state reaches the UI through [uiStatus].
 */
class ZbeVpnService : Service() {

    /**
     * Returned by onBind, so a client in the same process gets the service object itself and calls
     * its methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ZbeVpnService = this@ZbeVpnService
    }

    /**
     * What the connect step hands back: the profile the control plane issued, which fills the
     * tunnel details in the status, and the tunnel state, which must be UP for the connect to
     * count.
     */
    data class ConnectResult(
        val profile: WgProfileResponse,
        val state: Tunnel.State,
    )

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so a crashed job leaves the
     * refresh loop and later connects running. Main dispatch puts every status write and job-field
     * change on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * At most one refresh loop runs: signedIn checks this job before launching another, and logout
     * cancels it.
     */
    private var refreshJob: Job? = null
    /**
     * The byte-counter poll for the current tunnel. A successful connect replaces it, and
     * disconnect and logout cancel it.
     */
    private var statsJob: Job? = null

    /**
     * Internal rather than private, so other code in the module can update it. Every change goes
     * through update, or a whole new UiStatus on logout.
     */
    internal val _uiStatus = MutableStateFlow(UiStatus())
    val uiStatus: StateFlow<UiStatus> = _uiStatus.asStateFlow()

    /**
     * Null means signed out. Each call that needs a token reads it first and returns early or
     * reports an error without it.
     */
    internal var session: AuthSession? = null
    internal val controlPlaneClient = ControlPlaneClient()
    /**
     * This and the other lateinit fields are set in onCreate, so nothing may touch them before the
     * service is created.
     */
    internal lateinit var wireGuardKeyStore: WireGuardKeyStore
    internal lateinit var androidWireGuardTunnel: AndroidWireGuardTunnel
    private lateinit var sessionStore: SessionStore
    private lateinit var deviceId: String

    override fun onCreate() {
        super.onCreate()
        sessionStore = SessionStore(this)
        wireGuardKeyStore = WireGuardKeyStore(this)
        androidWireGuardTunnel = AndroidWireGuardTunnel(this)
        // Made once and kept, so the control plane sees the same device for the whole install.
        val devicePrefs = getSharedPreferences("zbevpn_device", MODE_PRIVATE)
        // The elvis branch runs only on the first start. A fresh id is made, written with apply
        // (an asynchronous write) and used at once.
        deviceId = devicePrefs.getString("device_id", null)
            ?: "android-${UUID.randomUUID()}".also { devicePrefs.edit().putString("device_id", it).apply() }
        // A session saved by an earlier sign-in goes straight into the signed-in state, which also
        // starts the refresh loop. The saved token is not checked against the control plane first.
        sessionStore.load()?.let { (saved, email) -> signedIn(saved, email) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Cancelling the scope stops the refresh loop, the stats poll and any in-flight auth or
        // connect job. The tunnel itself is not taken down here.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * login and register differ only in the block that reaches the control plane; register also
     * sends the device id.
     */
    fun login(email: String, password: String) =
        authenticate(email, password) { normalizedEmail -> loginBlock(normalizedEmail, password) }

    fun register(email: String, password: String) =
        authenticate(email, password) { normalizedEmail -> registerBlock(normalizedEmail, password, deviceId) }

    private fun authenticate(email: String, password: String, block: suspend (String) -> AuthSession) {
        val normalizedEmail = email.trim().lowercase(Locale.ROOT)
        // The email is tested after trimming, so a whitespace-only email counts as blank. The
        // password is only tested for blank and is passed on untrimmed.
        if (normalizedEmail.isBlank() || password.isBlank()) {
            authFailed("Email and password are required")
            return
        }
        // Clearing lastError here removes any earlier failure message while the new request runs.
        _uiStatus.update { it.copy(authState = AuthState.AUTHENTICATING, statusLine = "Authenticating...", lastError = "") }
        scope.launch {
            // withContext returns to Main before onSuccess or onFailure run, so the store and the
            // status are written from the scope's dispatcher.
            runCatching { withContext(Dispatchers.IO) { block(normalizedEmail) } }
                .onSuccess { newSession ->
                    sessionStore.save(newSession, normalizedEmail)
                    signedIn(newSession, normalizedEmail)
                }
                .onFailure { error -> authFailed(error.message ?: "Authentication failed") }
        }
    }

    /**
     * Used both for the local blank check and for any exception from block. The shown message is
     * the thrown one when it has a message.
     */
    private fun authFailed(message: String) {
        _uiStatus.update {
            it.copy(authState = AuthState.AUTH_FAILED, statusLine = "Authentication failed", lastError = message)
        }
    }

    /**
     * Reached both from onCreate's restore and from a fresh sign-in. It sets the session that
     * every other call reads, then makes sure a refresh loop is running.
     */
    private fun signedIn(newSession: AuthSession, email: String) {
        session = newSession
        _uiStatus.update {
            it.copy(authState = AuthState.AUTH_OK, accountEmail = email, statusLine = "Signed in", lastError = "")
        }
        // The loop's first load also fetches the entitlement.
        if (refreshJob?.isActive != true) {
            // `!= true` covers both a null job and a finished or cancelled one. A sign-in after
            // logout therefore starts a fresh loop, while a repeated sign-in never starts a second
            // one.
            refreshJob = scope.launch { locationsRefreshLoop(initialDelayMs = 0L) }
        }
    }

    /**
     * Resets the status to a fresh UiStatus, which the UI shows as signed out.
     */
    fun logout() {
        // The tunnel is taken down only when the status isn't DISCONNECTED. down() runs in its own
        // IO job, any error it throws is dropped, and the reset below doesn't wait for it.
        if (_uiStatus.value.tunnelState != TunnelState.DISCONNECTED) {
            scope.launch(Dispatchers.IO) { runCatching { androidWireGuardTunnel.down() } }
        }
        // Both jobs are cancelled so that neither keeps polling once the session is gone.
        refreshJob?.cancel()
        statsJob?.cancel()
        // Clearing the store keeps onCreate from restoring this session on the next start.
        sessionStore.clear()
        session = null
        _uiStatus.value = UiStatus()
    }

    /**
     * Passes showLoading = true, so the "Loading..." label shows while the list request runs.
     */
    fun refreshLocations() {
        scope.launch { loadLocations(showLoading = true) }
    }

    /**
     * Stores the id exactly as given. selectedLocation and loadLocations match it
     * case-insensitively, so a difference in case from the control plane doesn't lose the
     * selection.
     */
    fun selectServer(serverId: String) {
        _uiStatus.update { it.copy(selectedServerId = serverId) }
    }

    /**
     * Loads the locations, then the payment status, so a payment made on the account page shows up
     * with the next refresh.
     */
    internal suspend fun loadLocations(showLoading: Boolean) {
        // Without a session there is no token, so the call returns before touching the status.
        val token = session?.accessToken ?: return
        if (showLoading) _uiStatus.update { it.copy(locationsLoading = true) }
        runCatching { withContext(Dispatchers.IO) { controlPlaneClient.getServerLocations(token) } }
            .onSuccess { response ->
                _uiStatus.update { status ->
                    // The user's choice stays while it is still listed.
                    val stillListed = response.servers.any { it.effectiveId.equals(status.selectedServerId, ignoreCase = true) }
                    // When the user's choice is no longer listed, the server's selected id is
                    // taken, or "" if it sends none, which leaves nothing selected. Example:
                    // choice "nyc-1" with list ids fra-1 and ams-1 and selected_server_id "ams-1"
                    // becomes "ams-1". A lastError in the response replaces the shown message;
                    // without one the old message stays.
                    status.copy(
                        locations = response.servers,
                        selectedServerId = if (stillListed) status.selectedServerId else response.selectedServerId.orEmpty(),
                        serviceOnline = true,
                        lastError = response.lastError ?: status.lastError,
                    )
                }
            }
            .onFailure { error -> _uiStatus.update { it.copy(serviceOnline = false, lastError = error.message.orEmpty()) } }
        // Cleared after the list request whether it succeeded or failed, and before the payment
        // request, so the label covers only the list load.
        if (showLoading) _uiStatus.update { it.copy(locationsLoading = false) }

        // A payment status that can't be read counts as not current.
        runCatching { withContext(Dispatchers.IO) { controlPlaneClient.getEntitlement(token) } }
            .onSuccess { entitlement ->
                _uiStatus.update {
                    // Example: paymentCurrent false with status "" shows "Payment is not current
                    // (unpaid). …"; with a non-blank status the text carries that status instead.
                    // When payment is current the message is emptied.
                    it.copy(
                        paymentCurrent = entitlement.paymentCurrent,
                        paymentStatus = entitlement.status,
                        paymentStatusMessage = if (entitlement.paymentCurrent) "" else
                            "Payment is not current (${entitlement.status.ifBlank { "unpaid" }}). Pay on the account page to connect.",
                    )
                }
            }
            .onFailure { error ->
                _uiStatus.update {
                    // paymentStatus is emptied too, so nothing from an earlier successful read is
                    // shown next to the failure.
                    it.copy(paymentCurrent = false, paymentStatus = "", paymentStatusMessage = "Payment status unavailable: ${error.message}")
                }
            }
    }

    /**
     * Null when signed out. The resulting URL carries the access token in its query, as the
     * account-button test checks.
     */
    fun buildMobileAccountPageUrl(): String? =
        session?.let { controlPlaneClient.buildMobileAccountPageUrl(it.accessToken) }

    /**
     * Looks up the selected id in the current list, ignoring case. Returns null when nothing is
     * selected or the selected server has dropped out of the list.
     */
    private fun selectedLocation(): ServerLocation? {
        val status = _uiStatus.value
        return status.locations.firstOrNull { it.effectiveId.equals(status.selectedServerId, ignoreCase = true) }
    }

    /** Asks MainActivity for VPN consent; [onVpnPermissionResult] goes on from there. */
    fun connect() {
        // onVpnPermissionResult repeats both checks, because the session or the list can change
        // while the consent dialog is open.
        if (session == null || selectedLocation() == null) {
            _uiStatus.update { it.copy(lastError = "Select a server first") }
            return
        }
        // Nothing is started here. vpnPermissionRequired is how the request reaches the activity,
        // and CONNECTING already brings up the Disconnect button.
        _uiStatus.update {
            it.copy(
                tunnelState = TunnelState.CONNECTING,
                vpnPermissionRequired = true,
                statusLine = "Waiting for VPN permission...",
                lastError = "",
            )
        }
    }

    fun onVpnPermissionResult(granted: Boolean) {
        // The flag is cleared first on every path, granted or not.
        _uiStatus.update { it.copy(vpnPermissionRequired = false) }
        // Session and location are read once and captured, so the launched job uses these values
        // even if the user changes the selection meanwhile.
        val activeSession = session
        val location = selectedLocation()
        if (!granted || activeSession == null || location == null) {
            _uiStatus.update {
                it.copy(
                    tunnelState = TunnelState.DISCONNECTED,
                    statusLine = "Not connected",
                    lastError = if (granted) "Select a server first" else "VPN permission was not granted",
                )
            }
            return
        }
        _uiStatus.update { it.copy(statusLine = "Connecting to ${location.displayName}...") }
        scope.launch {
            // check turns a tunnel that didn't reach UP into an exception. It then lands in
            // onFailure as the ERROR state, with the tunnel state in the message, the same way a
            // network or config failure does.
            runCatching {
                withContext(Dispatchers.IO) { continueConnectAfterPermissionBlock(activeSession, deviceId, location) }
                    .also { check(it.state == Tunnel.State.UP) { "Tunnel did not come up: ${it.state}" } }
            }.onSuccess { result ->
                _uiStatus.update {
                    it.copy(
                        tunnelState = TunnelState.CONNECTED,
                        statusLine = "Connected to ${location.displayName}",
                        wgClientAddress = result.profile.clientAddress,
                        wgServerEndpoint = result.profile.selectedEndpoint().orEmpty(),
                        wgServerPublicKey = result.profile.selectedServerPublicKey().orEmpty(),
                        wgServerEgressIp = result.profile.selectedServer()?.publicEgressIp.orEmpty(),
                    )
                }
                // Any poll left over from an earlier connect is cancelled before the new one
                // starts, so only one loop writes the counters.
                statsJob?.cancel()
                statsJob = scope.launch {
                    // The first reading is taken right away, then one every two seconds until the
                    // job is cancelled.
                    while (true) {
                        val stats = withContext(Dispatchers.IO) { transferStatsBlock() }
                        _uiStatus.update { it.copy(wgTxBytes = stats.txBytes, wgRxBytes = stats.rxBytes) }
                        delay(2_000L)
                    }
                }
            }.onFailure { error ->
                _uiStatus.update {
                    it.copy(tunnelState = TunnelState.ERROR, statusLine = "Connection failed", lastError = error.message ?: "Connection failed")
                }
            }
        }
    }

    fun disconnect() {
        // The counters stop updating at once, before the tunnel is actually down.
        statsJob?.cancel()
        scope.launch {
            // A failure to bring the tunnel down shows as lastError. The status still goes to
            // DISCONNECTED, with every tunnel detail and counter cleared.
            val error = runCatching { withContext(Dispatchers.IO) { androidWireGuardTunnel.down() } }.exceptionOrNull()
            _uiStatus.update {
                it.copy(
                    tunnelState = TunnelState.DISCONNECTED,
                    statusLine = "Disconnected",
                    lastError = error?.message.orEmpty(),
                    wgClientAddress = "",
                    wgServerEndpoint = "",
                    wgServerPublicKey = "",
                    wgServerEgressIp = "",
                    wgTxBytes = 0,
                    wgRxBytes = 0,
                )
            }
        }
    }

    internal fun buildWireGuardConfig(profile: WgProfileResponse, privateKeyBase64: String): Config {
        val serverPublicKey = profile.selectedServerPublicKey()
            ?: throw IllegalStateException("WireGuard profile has no server public key")
        val endpoint = profile.selectedEndpoint()
            ?: throw IllegalStateException("WireGuard profile has no server endpoint")
        val wgInterface = Interface.Builder()
            .parsePrivateKey(privateKeyBase64)
            .parseAddresses(profile.clientAddress)
            .parseDnsServers(profile.dns.joinToString(","))
            .build()
        val peer = Peer.Builder()
            .parsePublicKey(serverPublicKey)
            .parseEndpoint(endpoint)
            .parseAllowedIPs(profile.allowedIps.joinToString(","))
            .apply { profile.persistentKeepalive?.let { setPersistentKeepalive(it) } }
            .build()
        return Config.Builder().setInterface(wgInterface).addPeer(peer).build()
    }
}
