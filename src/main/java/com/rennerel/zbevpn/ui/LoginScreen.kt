/*
 * Renders the sign-in card and the password-reset dialog, with all values read from and written
 * back to a MainViewModel. Each text field writes its edits straight into a view-model property,
 * and each button passes a view-model method reference as its click handler. Enabled flags come
 * from areAuthButtonsEnabled on the main card and from resetBusy in the dialog, so input locks
 * while work runs. A status pill summarises the auth state, but any non-blank loginNotice
 * overrides it. The dialog's final button stays disabled until resetRequestId is non-blank, so
 * sending the code must come before confirming.
 */
package com.rennerel.zbevpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.rennerel.zbevpn.model.AuthState
import com.rennerel.zbevpn.ui.theme.zbeAccent
import com.rennerel.zbevpn.ui.theme.zbeError
import com.rennerel.zbevpn.ui.theme.zbeSuccess
import com.rennerel.zbevpn.ui.theme.zbeSurfaceElevated
import com.rennerel.zbevpn.ui.theme.zbeTextSecondary

/**
 * Lays out one centred card holding the brand header, the credentials, a status pill, an optional
 * error line and the action buttons, then adds the reset dialog on top when the view model asks
 * for it.
 */
@Composable
fun LoginScreen(
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = zbeSurfaceElevated),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    BrandHeader()

                    // The fields use the same enabled flag as the Login and Register buttons, so
                    // credentials cannot change while those buttons are disabled.
                    OutlinedTextField(
                        value = vm.email,
                        onValueChange = { vm.email = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = vm.areAuthButtonsEnabled,
                        label = { Text("Email / Username") },
                        singleLine = true,
                    )

                    OutlinedTextField(
                        value = vm.password,
                        onValueChange = { vm.password = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = vm.areAuthButtonsEnabled,
                        label = { Text("Password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )

                    // Any non-blank notice counts as a finished or pending reset. It replaces the
                    // status text, forces a neutral tone and hides lastError further down.
                    val passwordResetPending = vm.loginNotice.isNotBlank()

                    // The notice gets its own green pill, which sits above the general status
                    // pill.
                    if (vm.loginNotice.isNotBlank()) {
                        StatusPill(vm.loginNotice, tone = StatusTone.Success)
                    }

                    val status = vm.uiStatus
                    // Branches are checked in order and the first match wins. For example, a
                    // non-blank notice together with authState AUTH_FAILED gives "Ready to log in
                    // with the new password." and not the failure text.
                    val statusText = when {
                        passwordResetPending -> "Ready to log in with the new password."
                        status.authState == AuthState.AUTHENTICATING -> "Authenticating..."
                        // A blank statusLine falls back to the fixed failure message, so the pill
                        // never shows empty text in this state.
                        status.authState == AuthState.AUTH_FAILED -> status.statusLine.ifBlank { "Authentication failed" }
                        status.authState == AuthState.AUTH_OK -> "Session ready"
                        else -> status.statusLine.ifBlank { "Ready" }
                    }
                    // The tone follows the same order as the text, so a pending notice stays
                    // neutral even when authentication has succeeded or failed.
                    val statusTone = when {
                        passwordResetPending -> StatusTone.Neutral
                        status.authState == AuthState.AUTH_OK -> StatusTone.Success
                        status.authState == AuthState.AUTH_FAILED -> StatusTone.Error
                        else -> StatusTone.Neutral
                    }
                    StatusPill(statusText, tone = statusTone)

                    // The raw error shows only when no notice overrides the status. A blank
                    // lastError adds nothing to the column.
                    if (!passwordResetPending && status.lastError.isNotBlank()) {
                        Text(
                            text = status.lastError,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Both buttons use weight(1f), so each takes half the row width that remains
                    // after the 12dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Button(
                            onClick = vm::login,
                            enabled = vm.areAuthButtonsEnabled,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("Login")
                        }
                        OutlinedButton(
                            onClick = vm::register,
                            enabled = vm.areAuthButtonsEnabled,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("Register")
                        }
                    }

                    // This button checks resetBusy and not areAuthButtonsEnabled, so it can stay
                    // usable while the login buttons are disabled.
                    if (vm.showPasswordResetButton) {
                        OutlinedButton(
                            onClick = vm::openPasswordReset,
                            enabled = !vm.resetBusy,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Change Password")
                        }
                    }
                }
            }
        }

        // The dialog opens its own window, so placing it inside the Surface does not change the
        // card layout beneath it.
        if (vm.showPasswordResetDialog) {
            PasswordResetDialog(model = vm)
        }
    }
}

/**
 * Builds the reset flow in three steps: enter an email, request a code, then submit the code
 * together with a new password. Every field and button is disabled while resetBusy is true.
 * Dismissing the dialog by back press or an outside tap calls the same closePasswordReset as the
 * Cancel button. Turning off the platform default width lets the card span the full window, less
 * the 20dp padding.
 */
@Composable
private fun PasswordResetDialog(model: MainViewModel) {
    Dialog(
        onDismissRequest = model::closePasswordReset,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = zbeSurfaceElevated),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("Reset password", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        text = "Enter your email, send the verification code, then enter the code and your new password.",
                        color = zbeTextSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    // The email here is kept in its own property, separate from the login email,
                    // so editing it leaves the sign-in field untouched.
                    OutlinedTextField(
                        value = model.resetEmail,
                        onValueChange = { model.resetEmail = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.resetBusy,
                        label = { Text("Email") },
                        singleLine = true,
                    )

                    // The button stays clickable after a code has been sent, which lets the user
                    // request another code. Its label depends only on whether resetRequestId is
                    // blank.
                    Button(
                        onClick = model::sendPasswordResetCode,
                        enabled = !model.resetBusy,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            if (model.resetRequestId.isBlank()) {
                                "Send verification code"
                            } else {
                                "Resend verification code"
                            },
                        )
                    }

                    // The code and new-password fields are editable before any code is sent, but
                    // the update button below still requires a request id.
                    OutlinedTextField(
                        value = model.resetCode,
                        onValueChange = { model.resetCode = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.resetBusy,
                        label = { Text("Verification code") },
                        singleLine = true,
                    )

                    OutlinedTextField(
                        value = model.resetNewPassword,
                        onValueChange = { model.resetNewPassword = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !model.resetBusy,
                        label = { Text("New password") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )

                    // The pill turns green only when a request id exists and resetError is blank.
                    // Otherwise the same status text shows in neutral colours.
                    if (model.resetStatus.isNotBlank()) {
                        StatusPill(
                            model.resetStatus,
                            tone = if (model.resetRequestId.isNotBlank() && model.resetError.isBlank()) {
                                StatusTone.Success
                            } else {
                                StatusTone.Neutral
                            },
                        )
                    }

                    // The error line is independent of the status pill, so both can show at once.
                    if (model.resetError.isNotBlank()) {
                        Text(
                            text = model.resetError,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Cancel and Update share the row width equally through weight(1f).
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        OutlinedButton(
                            onClick = model::closePasswordReset,
                            enabled = !model.resetBusy,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("Cancel")
                        }
                        // All four conditions must hold. For example, with a request id and a code
                        // but a blank new password, the button stays disabled, and it also stays
                        // disabled while any request is in flight.
                        Button(
                            onClick = model::confirmPasswordReset,
                            enabled = !model.resetBusy &&
                                model.resetRequestId.isNotBlank() &&
                                model.resetCode.isNotBlank() &&
                                model.resetNewPassword.isNotBlank(),
                            modifier = Modifier.weight(1f),
                        ) {
                            Text("Update password")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws an 18dp rounded square in the accent colour beside the app name and tagline, with a 10dp
 * gap between them.
 */
@Composable
private fun BrandHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(MaterialTheme.shapes.small)
                .background(zbeAccent),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("ZBEVPN", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Fast, simple, branded secure connectivity.",
                color = zbeTextSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Draws a rounded surface whose colours come from the tone. The success and error tones use their
 * colour at 18% alpha for the background and at full strength for the text. The neutral tone uses
 * the theme's surfaceVariant and onSurfaceVariant pair. Both when expressions have no else branch,
 * so adding a tone means adding a branch to each one.
 */
@Composable
internal fun StatusPill(
    text: String,
    tone: StatusTone,
) {
    val container = when (tone) {
        StatusTone.Neutral -> MaterialTheme.colorScheme.surfaceVariant
        StatusTone.Success -> zbeSuccess.copy(alpha = 0.18f)
        StatusTone.Error -> zbeError.copy(alpha = 0.18f)
    }
    val content = when (tone) {
        StatusTone.Neutral -> MaterialTheme.colorScheme.onSurfaceVariant
        StatusTone.Success -> zbeSuccess
        StatusTone.Error -> zbeError
    }
    Surface(
        shape = MaterialTheme.shapes.large,
        color = container,
    ) {
        // The padding sits on the text inside the surface, so the coloured area grows by 14dp on
        // each side and 10dp above and below.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = content,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
