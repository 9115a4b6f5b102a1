/*
 * Checks the rules the screens rely on: when a server counts as online, how its display name is
 * built, which server a WireGuard profile picks, and which password-reset fields are checked
 * before a request goes out. Timestamps are made relative to the current clock, so the freshness
 * cases hold whenever the test runs.
 */
package com.rennerel.zbevpn

import com.rennerel.zbevpn.model.ServerLocation
import com.rennerel.zbevpn.model.WgProfileResponse
import com.rennerel.zbevpn.model.WgProfileServer
import com.rennerel.zbevpn.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelRulesTest {
    /**
     * Formats now minus the given seconds in UTC with the given pattern; a negative count lands in
     * the future, so -60 is one minute ahead.
     */
    private fun secondsAgo(seconds: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() - seconds * 1000L))

    @Test
    fun onlineFollowsLastSeenAtThenTheFlags() {
        // The literal 123 after the milliseconds gives a six-digit fraction, which must still read
        // as a fresh time.
        assertEquals(true, ServerLocation(lastSeenAt = secondsAgo(5, "yyyy-MM-dd'T'HH:mm:ss.SSS'123Z'")).onlineEffective)
        assertEquals(true, ServerLocation(lastSeenAt = secondsAgo(5, "yyyy-MM-dd'T'HH:mm:ss'Z'")).onlineEffective)
        // A stamp one minute in the future still counts as online.
        assertEquals(true, ServerLocation(lastSeenAt = secondsAgo(-60, "yyyy-MM-dd'T'HH:mm:ss.S'Z'")).onlineEffective)
        // A readable stamp 30 seconds old wins over online = true.
        assertEquals(false, ServerLocation(lastSeenAt = secondsAgo(30, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"), online = true).onlineEffective)
        // A stamp that cannot be read falls back to the isOnline flag.
        assertEquals(true, ServerLocation(lastSeenAt = "yesterday", isOnline = true).onlineEffective)
        assertEquals("OFFLINE", ServerLocation().onlineText)
    }

    @Test
    fun displayNameUsesWhatIsThere() {
        assertEquals("Fra — Frankfurt, Germany", ServerLocation(name = "Fra", city = "Frankfurt", country = "Germany").displayName)
        // A blank city is dropped together with its comma.
        assertEquals("Fra — Germany", ServerLocation(name = "Fra", city = " ", country = "Germany").displayName)
        assertEquals("Frankfurt, Germany", ServerLocation(city = "Frankfurt", country = "Germany").displayName)
        // A blank id falls back to serverId, trimmed.
        assertEquals("fra-1", ServerLocation(id = " ", serverId = " fra-1 ").displayName)
        assertEquals("—", ServerLocation().displayName)
    }

    @Test
    fun profilePrefersTheAssignedIdThenTheAssignedServerThenTheFirst() {
        // Each fake server's endpoint and key carry its id, so the asserted strings show which
        // server was chosen.
        fun server(id: String) = WgProfileServer(id, null, null, null, "$id:51820", "key-$id", null, null, null)
        fun profile(assignedId: String?, assigned: WgProfileServer?, servers: List<WgProfileServer>) =
            WgProfileResponse("10.0.0.2/32", assignedId, emptyList(), emptyList(), null, assigned, servers)
        // The assigned id matches b after trimming and ignoring case, and beats the assigned
        // server a.
        assertEquals("key-b", profile(" B ", server("a"), listOf(server("a"), server("b"))).selectedServerPublicKey())
        // An id that matches nothing falls back to the assigned server, even when that server is
        // not in the list.
        assertEquals("a:51820", profile("zzz", server("a"), listOf(server("b"))).selectedEndpoint())
        assertEquals("key-c", profile(null, null, listOf(server("c"), server("d"))).selectedServerPublicKey())
        // A blank key gives null, not a blank string and not another server's key.
        assertEquals(null, profile(null, null, listOf(server("e").copy(serverPublicKey = " "))).selectedServerPublicKey())
    }

    @Test
    fun passwordResetChecksItsFieldsBeforeSending() {
        val vm = MainViewModel()
        vm.openPasswordReset()
        // The same view model serves every case, so each call overwrites all four fields and reads
        // back the error the check left.
        fun confirm(email: String, requestId: String, code: String, newPassword: String): String {
            vm.resetEmail = email
            vm.resetRequestId = requestId
            vm.resetCode = code
            vm.resetNewPassword = newPassword
            vm.confirmPasswordReset()
            return vm.resetError
        }
        // Each case breaks exactly one field, in check order: email, request id, code, then
        // length, where "short" has 5 characters, under 8.
        assertEquals("Email is required", confirm(" ", "r", "1", "long-enough"))
        assertEquals("Send the verification code first", confirm("a@b.c", "", "1", "long-enough"))
        assertEquals("Verification code is required", confirm("a@b.c", "r", " ", "long-enough"))
        assertEquals("New password must be at least 8 characters", confirm("a@b.c", "r", "1", "short"))
        // None of the rejected attempts left the model busy.
        assertEquals(false, vm.resetBusy)
    }
}
