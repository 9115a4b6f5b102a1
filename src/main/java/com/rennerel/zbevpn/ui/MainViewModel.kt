/*
 * Holds the Compose state for the login and password-reset screens. It forwards account and tunnel
 * commands to a bound ZbeVpnService and copies that service's status flow into uiStatus, from
 * which the derived properties enable or disable controls. Password reset runs in two steps
 * through its own ControlPlaneClient on the IO dispatcher: sendPasswordResetCode must succeed and
 * set resetRequestId before confirmPasswordReset passes validation. Until attachService is called,
 * boundService is null and the command methods do nothing.
 */
package com.rennerel.zbevpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rennerel.zbevpn.model.AuthState
import com.rennerel.zbevpn.model.ServerLocation
import com.rennerel.zbevpn.model.TunnelState
import com.rennerel.zbevpn.model.UiStatus
import com.rennerel.zbevpn.network.ControlPlaneClient
import com.rennerel.zbevpn.service.ZbeVpnService
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class MainViewModel : ViewModel() {
  private var boundService: ZbeVpnService? = null
  private var statusJob: Job? = null
  /**
   * Reset calls go through this client rather than the service, so they do not depend on
   * boundService.
   */
  private val passwordResetClient = ControlPlaneClient()

  var email by mutableStateOf("")
  var password by mutableStateOf("")
  /**
   * Shown only until the collector started in attachService delivers the service's first status.
   */
  var uiStatus by mutableStateOf(UiStatus(statusLine = "Binding service..."))
    private set
  var loginNotice by mutableStateOf("")
    private set
  var showPasswordResetDialog by mutableStateOf(false)
    private set
  var resetEmail by mutableStateOf("")
  var resetCode by mutableStateOf("")
  var resetNewPassword by mutableStateOf("")
  var resetBusy by mutableStateOf(false)
    private set
  var resetStatus by mutableStateOf("")
    private set
  var resetError by mutableStateOf("")
    private set
  var resetRequestId by mutableStateOf("")

  // Mirrors the bound service's status into this view model; rebinding cancels the previous collector.
  fun attachService(service: ZbeVpnService) {
    // Identity check: attaching the same instance again keeps the running collector instead of
    // restarting it.
    if (boundService === service) {
      return
    }
    boundService = service
    // Cancelling first stops a previously bound service's flow from overwriting uiStatus after the
    // switch.
    statusJob?.cancel()
    statusJob = viewModelScope.launch {
      service.uiStatus.collectLatest { status ->
        uiStatus = status
      }
    }
  }

  fun login() {
    // Clears any earlier notice, such as the reset-complete message, before a new attempt.
    loginNotice = ""
    boundService?.login(email, password)
  }

  fun register() {
    loginNotice = ""
    boundService?.register(email, password)
  }

  fun logout() {
    boundService?.logout()
  }

  fun connect() {
    boundService?.connect()
  }

  fun disconnect() {
    boundService?.disconnect()
  }

  fun refreshLocations() {
    boundService?.refreshLocations()
  }

  fun selectServer(serverId: String) {
    boundService?.selectServer(serverId)
  }

  val isAuthOk: Boolean
    get() = uiStatus.authState == AuthState.AUTH_OK

  val areAuthButtonsEnabled: Boolean
    get() = uiStatus.authState != AuthState.AUTH_OK && uiStatus.authState != AuthState.AUTHENTICATING

  val selectedLocation: ServerLocation?
    get() = uiStatus.locations.firstOrNull { it.effectiveId.equals(uiStatus.selectedServerId, ignoreCase = true) }

  val canConnectSelectedServer: Boolean
    get() = isAuthOk &&
      uiStatus.paymentCurrent &&
      selectedLocation?.onlineEffective == true &&
      uiStatus.tunnelState != TunnelState.CONNECTING

  val mobileAccountPageUrl: String?
    get() = boundService?.buildMobileAccountPageUrl()

  val showPasswordResetButton: Boolean
    get() = uiStatus.authState == AuthState.AUTH_FAILED

  fun openPasswordReset() {
    // Prefills the login email and resets every other reset field, so each opening starts a fresh
    // flow.
    resetEmail = email.trim()
    resetCode = ""
    resetNewPassword = ""
    resetRequestId = ""
    resetBusy = false
    resetStatus = ""
    resetError = ""
    showPasswordResetDialog = true
  }

  fun closePasswordReset() {
    // While a request is running the dialog cannot be closed; resetEmail is left as is, because
    // openPasswordReset overwrites it.
    if (resetBusy) {
      return
    }
    showPasswordResetDialog = false
    resetCode = ""
    resetNewPassword = ""
    resetRequestId = ""
    resetStatus = ""
    resetError = ""
  }

  fun sendPasswordResetCode() {
    val normalizedEmail = resetEmail.trim().lowercase(Locale.ROOT)
    if (normalizedEmail.isBlank()) {
      resetError = "Email is required"
      return
    }
    resetBusy = true
    resetError = ""
    resetStatus = "Sending verification code..."
    viewModelScope.launch {
      runCatching {
        withContext(Dispatchers.IO) {
          passwordResetClient.startPasswordReset(normalizedEmail)
        }
      }.onSuccess { start ->
        resetEmail = normalizedEmail
        // confirmPasswordReset rejects the form until this id is set.
        resetRequestId = start.requestId
        resetStatus = if (start.maskedEmail.isNotBlank()) {
          "Verification code sent to ${start.maskedEmail}"
        } else {
          "Verification code sent"
        }
        resetError = ""
      }.onFailure { error ->
        resetStatus = ""
        resetError = friendlyPasswordResetError(error.message)
      }
      // Runs after either branch because runCatching captures the failure, so the busy flag is
      // cleared whether the request succeeds or fails.
      resetBusy = false
    }
  }

  fun confirmPasswordReset() {
    val normalizedEmail = resetEmail.trim().lowercase(Locale.ROOT)
    val requestId = resetRequestId.trim()
    val code = resetCode.trim()
    // Not trimmed, so spaces count toward the length check below.
    val newPassword = resetNewPassword
    if (normalizedEmail.isBlank()) {
      resetError = "Email is required"
      return
    }
    if (requestId.isBlank()) {
      resetError = "Send the verification code first"
      return
    }
    if (code.isBlank()) {
      resetError = "Verification code is required"
      return
    }
    if (newPassword.isBlank()) {
      resetError = "New password is required"
      return
    }
    // "abcd1234" (8 characters) passes; "abcd123" (7 characters) is rejected locally before any
    // request is made.
    if (newPassword.length < 8) {
      resetError = "New password must be at least 8 characters"
      return
    }
    resetBusy = true
    resetError = ""
    resetStatus = "Resetting password..."
    viewModelScope.launch {
      runCatching {
        withContext(Dispatchers.IO) {
          passwordResetClient.confirmPasswordReset(
            email = normalizedEmail,
            requestId = requestId,
            code = code,
            newPassword = newPassword
          )
        }
      }.onSuccess {
        // Puts the normalized email into the login form and clears the old password, ready for a
        // login with the new one.
        email = normalizedEmail
        password = ""
        loginNotice = "Password reset complete. Please log in with the new password."
        showPasswordResetDialog = false
        resetEmail = ""
        resetCode = ""
        resetNewPassword = ""
        resetRequestId = ""
        resetStatus = ""
        resetError = ""
      }.onFailure { error ->
        resetStatus = ""
        resetError = friendlyPasswordResetError(error.message)
      }
      resetBusy = false
    }
  }

  // Maps server error codes to user-facing messages.
  private fun friendlyPasswordResetError(message: String?): String {
    val raw = message.orEmpty()
    return when {
      // Must come before the "missing_email" check, because this code contains that text and would
      // otherwise map to "Email is required".
      raw.contains("missing_email_request_id_code_or_password", ignoreCase = true) -> "Email, verification code, and new password are required"
      raw.contains("missing_email", ignoreCase = true) -> "Email is required"
      raw.contains("email_not_found", ignoreCase = true) -> "Email not found"
      raw.contains("email_send_failed", ignoreCase = true) -> "Unable to send the verification code right now"
      raw.contains("invalid_or_expired_code", ignoreCase = true) -> "Verification code is invalid or expired"
      raw.contains("password_too_short", ignoreCase = true) -> "New password must be at least 8 characters"
      // Unrecognized non-blank messages are shown unchanged; a null or blank message falls back to
      // the generic text.
      raw.isNotBlank() -> raw
      else -> "Password reset failed"
    }
  }
}
