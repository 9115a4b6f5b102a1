/*
 * Drives the whole app through its Compose screens under Robolectric, with one user job per test.
 * Helpers build state in layers. signedUp registers and waits until both the list and the payment
 * warning are on screen, and can mark the account paid and refresh. connected then selects,
 * connects and approves consent. Each test gets a fresh AppHost, so each has its own
 * ControlPlaneStub on its own port. stop() closes the activity, the service and the stub in that
 * order.
 */
package com.rennerel.zbevpn

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennerel.zbevpn.data.SessionStore
import com.rennerel.zbevpn.model.WgProfileResponse
import com.rennerel.zbevpn.network.ControlPlaneClient
import com.rennerel.zbevpn.ui.MainActivity
import com.wireguard.android.backend.GoBackend
import com.wireguard.crypto.KeyPair
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each of the app's jobs through MainActivity's screens, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * An empty rule, because AppHost launches the activity; the rule only finds nodes and waits on
     * them.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for each test, so each test gets a new host and no stub is
     * shared.
     */
    private val host = AppHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val email = "ann@example.com"
    private val password = "secret-pass"
    /**
     * Must match the text drawn for the stub's Frankfurt location; tests find and click the row by
     * it.
     */
    private val frankfurt = "Frankfurt 1 — Frankfurt, Germany"
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun stop() {
        // Only tests that launched have a scenario. Calling onDestroy by hand cancels the
        // service's jobs before the next test.
        if (::scenario.isInitialized) {
            scenario.close()
            host.service.onDestroy()
        }
        host.controlPlane.stop()
    }

    private fun launch() {
        scenario = host.launch()
    }

    /**
     * Waits up to 10 seconds for any node containing the text. Substring matching lets callers
     * pass part of a longer line, such as the status pill's label.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * performTextInput appends to existing text, so both fields must be empty or cleared before
     * this is called.
     */
    private fun submit(button: String, email: String, password: String) {
        compose.onNodeWithText("Email / Username").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText(button).performClick()
    }

    private fun signedUp(paid: Boolean = false) {
        launch()
        submit("Register", email, password)
        waitForText(frankfurt)
        // Waiting for both means the list load and the entitlement load have finished. A new
        // account starts out unpaid.
        waitForText("Open account page")
        if (paid) {
            // Marking the account paid changes nothing on screen until a reload, hence Refresh and
            // the wait for the account button to disappear.
            host.controlPlane.markPaid(email)
            compose.onNodeWithText("Refresh").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Open account page").fetchSemanticsNodes().isEmpty() }
        }
    }

    /** Answers the system's VPN consent dialog, which MainActivity opened. */
    private fun answerConsent(resultCode: Int) {
        // Lets the Connect click's status change reach the activity, so the consent intent has
        // been started before it is looked up.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // The result goes back through the activity, the same way a real consent answer
            // arrives.
            shadowOf(activity).receiveResult(request.intent, resultCode, null)
        }
    }

    private fun connected() {
        signedUp(paid = true)
        compose.onNodeWithText(frankfurt).performClick()
        compose.onNodeWithText("Connect").performClick()
        answerConsent(Activity.RESULT_OK)
        waitForText("Connected to $frankfurt")
    }

    private fun advance(seconds: Long) {
        // Robolectric's main looper is paused, so delays on Dispatchers.Main only run when its
        // clock moves. This moves the clock, then lets Compose settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        compose.waitForIdle()
    }

    @Test
    fun startShowsLoginScreen() {
        launch()
        compose.onNodeWithText("Login").assertIsEnabled()
        compose.onNodeWithText("Register").assertIsEnabled()
    }

    @Test
    fun savedSessionOpensServersScreen() {
        // Built before launch, yet it still reaches the stub, because AppHost set the base-URL
        // property at construction. Saving the session makes onCreate restore it.
        val client = ControlPlaneClient()
        client.register(email, password, "device-1")
        SessionStore(app).save(client.login(email, password), email)
        launch()
        waitForText(frankfurt)
        compose.onNodeWithText(email).assertExists()
    }

    @Test
    fun loginRejectsBlankFieldsAndWrongPasswordThenSignsIn() {
        ControlPlaneClient().register(email, password, "device-1")
        launch()
        compose.onNodeWithText("Login").performClick()
        // The blank check happens in the service, with no request. The test also expects Change
        // Password to be offered after this failure.
        waitForText("Email and password are required")
        compose.onNodeWithText("Change Password").assertExists()

        // The service normalizes case and spaces, so only the wrong password causes the 401.
        submit("Login", " Ann@Example.COM ", "wrong-pass")
        waitForText("Login failed: HTTP 401 invalid_credentials")
        compose.onNodeWithText("Change Password").assertExists()

        // Only the password is cleared. The email field keeps the padded text, which the service
        // normalizes again.
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Login").performClick()
        waitForText(frankfurt)
        compose.onNodeWithText(email).assertExists()
    }

    @Test
    fun registerSignsIn() {
        signedUp()
        compose.onNodeWithText(email).assertExists()
        // The store keeps the normalized email as the second part of the saved pair.
        assertEquals(email, SessionStore(app).load()?.second)
    }

    @Test
    fun passwordResetSetsTheNewPassword() {
        ControlPlaneClient().register(email, password, "device-1")
        launch()
        submit("Login", email, "forgotten")
        waitForText("Change Password")
        compose.onNodeWithText("Change Password").performClick()
        compose.onNodeWithText("Send verification code").performClick()
        waitForText("Verification code sent to a***@example.com")

        compose.onNodeWithText("Verification code").performTextInput("wrong")
        compose.onNodeWithText("New password").performTextInput("new-secret")
        compose.onNodeWithText("Update password").performClick()
        waitForText("Verification code is invalid or expired")

        compose.onNodeWithText("Verification code").performTextClearance()
        // resetCode returns the code the stub issued for this account, which exists once the code
        // has been sent.
        compose.onNodeWithText("Verification code").performTextInput(host.controlPlane.resetCode(email)!!)
        compose.onNodeWithText("Update password").performClick()
        waitForText("Password reset complete. Please log in with the new password.")

        compose.onNodeWithText("Password").performTextInput("new-secret")
        compose.onNodeWithText("Login").performClick()
        waitForText(frankfurt)
    }

    @Test
    fun locationsShowOnlineStateAndRefresh() {
        // The payment status loads with the list, so a paid account shows up only through Refresh.
        signedUp(paid = true)
        // These counts depend on the stub's list of three locations.
        assertEquals(2, compose.onAllNodesWithText("ONLINE").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithText("OFFLINE").fetchSemanticsNodes().size)
        compose.onNodeWithText("New York 1 — New York, United States").assertExists()
    }

    @Test
    fun selectingAServerMarksIt() {
        signedUp()
        val amsterdam = "Amsterdam 1 — Amsterdam, Netherlands"
        compose.onNodeWithText(frankfurt).performClick()
        compose.onNodeWithText(amsterdam).performClick()
        compose.onNodeWithText(amsterdam).assertIsSelected()
        compose.onNodeWithText(frankfurt).assertIsNotSelected()
    }

    @Test
    fun unpaidAccountCannotConnectUntilPaymentIsCurrent() {
        signedUp()
        compose.onNodeWithText(frankfurt).performClick()
        // Substring match, because the full message goes on after the status; "(unpaid)" is the
        // fallback for a blank status.
        compose.onNodeWithText("Payment is not current (unpaid)", substring = true).assertExists()
        compose.onNodeWithText("Connect").assertIsNotEnabled()
        compose.onNodeWithText("Open account page").performClick()
        // The account button leaves the app through an ACTION_VIEW intent, which Robolectric
        // records instead of opening.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The URL starts with the stub's base address, so the base-URL setting reaches the account
        // link as well.
        assertTrue(opened.dataString!!.startsWith(host.controlPlane.baseUrl + "/account/mobile?access_token="))

        host.controlPlane.markPaid(email)
        // No Refresh here: the change has to arrive through the service's own reload once five
        // seconds of looper time have passed.
        advance(5)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Open account page").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Connect").assertIsEnabled()
    }

    @Test
    fun connectBringsTheTunnelUp() {
        connected()
        compose.onNodeWithText("Client address: 10.66.0.2/32").assertExists()
        compose.onNodeWithText("Endpoint: 127.0.0.1:51820").assertExists()
        compose.onNodeWithText("Egress IP: 203.0.113.10").assertExists()
        val key = host.service.uiStatus.value.wgServerPublicKey
        // 44 characters is the length of a base64-encoded 32-byte WireGuard key.
        assertEquals(44, key.length)
        compose.onNodeWithText("Server key: $key").assertExists()
    }

    @Test
    fun trafficCountersFollowTheTunnel() {
        connected()
        // With counts fed in, two seconds of looper time lets the stats loop's delay run out, so
        // its next poll picks up the numbers.
        GoBackend.feed(received = 4096, sent = 1024)
        advance(2)
        waitForText("Sent: 1024 B · Received: 4096 B")
    }

    @Test
    fun disconnectTakesTheTunnelDown() {
        connected()
        compose.onNodeWithText("Disconnect").performClick()
        // The pill shows the enum name, so DISCONNECTED appears once disconnect has run.
        waitForText("DISCONNECTED")
        compose.onNodeWithText("Client address", substring = true).assertDoesNotExist()
    }

    @Test
    fun signOutClearsTheSavedSession() {
        signedUp()
        compose.onNodeWithText("Log out").performClick()
        waitForText("Login")
        assertNull(SessionStore(app).load())
    }

    @Test
    fun refusedConsentLeavesTheTunnelDown() {
        signedUp(paid = true)
        compose.onNodeWithText(frankfurt).performClick()
        compose.onNodeWithText("Connect").performClick()
        answerConsent(Activity.RESULT_CANCELED)
        waitForText("VPN permission was not granted")
        compose.onNodeWithText("DISCONNECTED", substring = true).assertExists()
    }

    @Test
    fun failedConnectEndsInError() {
        signedUp(paid = true)
        compose.onNodeWithText(frankfurt).performClick()
        // Stopping the stub before Connect makes the post-consent connect fail, and that must end
        // in ERROR, not DISCONNECTED.
        host.controlPlane.stop()
        compose.onNodeWithText("Connect").performClick()
        answerConsent(Activity.RESULT_OK)
        waitForText("ERROR · Connection failed")
    }

    @Test
    fun wireGuardConfigNeedsTheServerKey() {
        launch()
        // A profile of nulls and empty lists, for which selectedServerPublicKey yields null. The
        // key pair only supplies a valid private key, so the key check is reached.
        val profile = WgProfileResponse("10.66.0.2/32", null, emptyList(), listOf("0.0.0.0/0"), null, null, emptyList())
        val error = runCatching { host.service.buildWireGuardConfig(profile, KeyPair().privateKey.toBase64()) }.exceptionOrNull()
        assertEquals("WireGuard profile has no server public key", error?.message)
    }
}
