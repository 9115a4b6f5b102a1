/*
 * Tests ControlPlaneClient's parsing and error rules against a JDK HttpServer bound to a loopback
 * port the system picks. The handler logs each request as "METHOD path" and answers from a map
 * keyed the same way, with 404 and an empty body for anything unset. So a test sets answers, calls
 * the client, then checks both the result and the exact requests made.
 */
package com.rennerel.zbevpn

import com.rennerel.zbevpn.network.ControlPlaneClient
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** ControlPlaneClient's rules, against a little server of the test's own that answers each path as told. */
class ControlPlaneClientTest {
    private val answers = HashMap<String, Pair<Int, String>>()
    private val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system pick a free port; the client below is built from the address actually
     * bound.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val call = "${exchange.requestMethod} ${exchange.requestURI.path}"
            requests += call
            val (code, body) = answers[call] ?: (404 to "")
            val bytes = body.toByteArray()
            // In HttpServer, -1 means no body, while 0 would mean a chunked response.
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val client = ControlPlaneClient("http://${server.address.address.hostAddress}:${server.address.port}/")

    @After
    fun stop() = server.stop(0)

    @Test
    fun locationIdsFallBackBetweenIdAndServerId() {
        answers["GET /v1/servers/locations"] = 200 to
            """{"servers":[{"id":"a"},{"server_id":"b"},{"id":"c","server_id":"d"}],"selected_server_id":"b"}"""
        val response = client.getServerLocations("token")
        // effectiveId prefers id over server_id, while serverId prefers server_id over id, so the
        // entry with both gives "c" and "d".
        assertEquals(listOf("a", "b", "c"), response.servers.map { it.effectiveId })
        assertEquals(listOf("a", "b", "d"), response.servers.map { it.serverId })
        assertEquals("b", response.selectedServerId)
    }

    @Test
    fun loginReadsTokenAndExpiryVariants() {
        answers["POST /v1/auth/login"] = 200 to """{"access_token":"t1","refresh_token":"r1","expires_at":1700000000}"""
        // The access token may sit at the top level in snake or camel case, or nested under
        // tokens. The refresh token is optional.
        assertEquals(listOf("t1", "r1", 1700000000L), client.login("a", "b").let { listOf(it.accessToken, it.refreshToken, it.expiresAtEpochSeconds) })

        answers["POST /v1/auth/login"] = 200 to """{"tokens":{"accessToken":"t2","expires_at":1800000000}}"""
        assertEquals(listOf("t2", null, 1800000000L), client.login("a", "b").let { listOf(it.accessToken, it.refreshToken, it.expiresAtEpochSeconds) })

        answers["POST /v1/auth/login"] = 200 to """{"accessToken":"t3","expires_at":0}"""
        // An expiry of 0 is read as no expiry at all.
        assertNull(client.login("a", "b").expiresAtEpochSeconds)

        answers["POST /v1/auth/login"] = 200 to """{"refresh_token":"r"}"""
        // A response with no access token is an error, not a session with an empty token.
        assertEquals("Login response missing access token", runCatching { client.login("a", "b") }.exceptionOrNull()?.message)
    }

    @Test
    fun failureMessagesCarryTheErrorBody() {
        fun failure(code: Int, body: String): String? {
            answers["POST /v1/auth/login"] = code to body
            return runCatching { client.login("a", "b") }.exceptionOrNull()?.message
        }
        // The error text is taken from the JSON error field, else the message field, else the raw
        // body, and is left off entirely when the body is empty.
        assertEquals("Login failed: HTTP 401 invalid_credentials", failure(401, """{"error":"invalid_credentials"}"""))
        assertEquals("Login failed: HTTP 403 blocked", failure(403, """{"message":"blocked"}"""))
        assertEquals("Login failed: HTTP 502 Bad Gateway", failure(502, "Bad Gateway"))
        assertEquals("Login failed: HTTP 500", failure(500, ""))
    }

    @Test
    fun persistSelectedServerTriesEachPathInOrder() {
        // Only the last path is answered, so both PUTs get 404 and the client falls through to the
        // POST.
        answers["POST /v1/servers/select"] = 200 to "{}"
        client.persistSelectedServer("token", "dev", "fra-1")
        assertEquals(listOf("PUT /v1/devices/dev/wg-server", "PUT /v1/devices/dev/server", "POST /v1/servers/select"), requests)

        answers.clear()
        requests.clear()
        answers["POST /v1/servers/select"] = 409 to """{"error":"unknown_server"}"""
        // When all three fail, the message reports the last path's failure and exactly three
        // requests have been made.
        val error = runCatching { client.persistSelectedServer("token", "dev", "x") }.exceptionOrNull()
        assertEquals("Persist selected server failed: HTTP 409 unknown_server", error?.message)
        assertEquals(3, requests.size)

        requests.clear()
        // Once the first path succeeds, no fallback is tried.
        answers["PUT /v1/devices/dev/wg-server"] = 200 to "{}"
        client.persistSelectedServer("token", "dev", "fra-1")
        assertEquals(listOf("PUT /v1/devices/dev/wg-server"), requests)
    }
}
