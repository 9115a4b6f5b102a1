/*
 * Wraps the control-plane HTTP JSON API for login, registration, device setup, server selection,
 * WireGuard profiles, entitlement checks and password reset. Every public call that talks to the
 * server builds an optional JSON body and sends it through requestJson, which adds the bearer
 * token and throws IllegalStateException on any non-2xx status. The response text is then parsed
 * with org.json into model objects. Tolerant helpers accept both snake_case and camelCase keys and
 * turn blank strings into null. The only shared state is baseUrl, so calls may be made in any
 * order once an access token is held where one is needed.
 */
package com.rennerel.zbevpn.network

import com.rennerel.zbevpn.model.AuthSession
import com.rennerel.zbevpn.model.LocationsResponse
import com.rennerel.zbevpn.model.ServerLocation
import com.rennerel.zbevpn.model.WgProfileResponse
import com.rennerel.zbevpn.model.WgProfileServer
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

class ControlPlaneClient(
    // The zbevpn.controlPlaneUrl system property points the client at another server.
    private val baseUrl: String = System.getProperty("zbevpn.controlPlaneUrl") ?: "https://control-plane.example"
) {
    /**
     * The password goes in the JSON body as given, without trimming. The token is read by
     * parseAuthSession, so a 2xx reply without any access token still fails.
     */
    fun login(email: String, password: String): AuthSession {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
        return parseAuthSession(
            requestJson("POST", "/v1/auth/login", body.toString(), null, "Login failed")
        )
    }

    /**
     * No access token is sent. The response body is read but discarded, so success means only a
     * 2xx status.
     */
    fun register(email: String, password: String, deviceId: String) {
        val body = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("device_id", deviceId)
        requestJson("POST", "/v1/auth/register", body.toString(), null, "Register failed")
    }

    /**
     * Server entries that are not JSON objects are skipped. serverId and id fall back to each
     * other, so a server sending only "id" fills both fields with the same value. Coordinates
     * prefer lat/lon over latitude/longitude. A reply without a "servers" array yields an empty
     * list rather than an error.
     */
    fun getServerLocations(accessToken: String): LocationsResponse {
        val response = requestJson(
            "GET",
            "/v1/servers/locations",
            null,
            accessToken,
            "Load servers failed"
        )
        val json = JSONObject(response)
        val serversArray = json.optJSONArray("servers")
        val servers = mutableListOf<ServerLocation>()
        if (serversArray != null) {
            for (i in 0 until serversArray.length()) {
                val entry = serversArray.optJSONObject(i) ?: continue
                servers += ServerLocation(
                    serverId = firstNonBlank(entry.optString("server_id"), entry.optString("id")),
                    id = firstNonBlank(entry.optString("id"), entry.optString("server_id")),
                    name = entry.optStringOrNull("name"),
                    city = entry.optStringOrNull("city"),
                    country = entry.optStringOrNull("country"),
                    lat = entry.optDoubleOrNull("lat") ?: entry.optDoubleOrNull("latitude"),
                    lon = entry.optDoubleOrNull("lon") ?: entry.optDoubleOrNull("longitude"),
                    online = entry.optBooleanOrNull("online"),
                    isOnline = entry.optBooleanOrNull("is_online"),
                    lastSeenAt = entry.optStringOrNull("last_seen_at")
                )
            }
        }
        return LocationsResponse(
            authState = json.optStringOrNull("auth_state"),
            lastError = json.optStringOrNull("last_error"),
            servers = servers,
            selectedServerId = json.optStringOrNull("selected_server_id")
        )
    }

    /**
     * The device id is sent as both device_id and name, with the platform fixed to android.
     */
    fun ensureDeviceRegistered(accessToken: String, deviceId: String) {
        val body = JSONObject()
            .put("device_id", deviceId)
            .put("name", deviceId)
            .put("platform", "android")
        requestJson(
            "POST",
            "/v1/devices",
            body.toString(),
            accessToken,
            "Ensure device failed"
        )
    }

    /**
     * The device id is placed in the path without URL encoding, so it must already be path-safe.
     */
    fun uploadWireGuardPublicKey(accessToken: String, deviceId: String, publicKeyBase64: String) {
        val body = JSONObject()
            .put("wg_public_key", publicKeyBase64)
        requestJson(
            "PUT",
            "/v1/devices/$deviceId/wg-key",
            body.toString(),
            accessToken,
            "WireGuard key upload failed"
        )
    }

    // Tries each endpoint in turn; a failure of the last one propagates unchanged.
    fun persistSelectedServer(accessToken: String, deviceId: String, serverId: String) {
        // The exceptions from the first two attempts are dropped. Only the third endpoint's
        // message can reach the caller, even if an earlier endpoint gave a more telling error.
        val primary = runCatching {
            requestJson(
                "PUT",
                "/v1/devices/$deviceId/wg-server",
                JSONObject().put("wg_server_id", serverId).toString(),
                accessToken,
                "Persist selected server failed"
            )
        }
        if (primary.isSuccess) return
        val fallback = runCatching {
            requestJson(
                "PUT",
                "/v1/devices/$deviceId/server",
                JSONObject().put("server_id", serverId).toString(),
                accessToken,
                "Persist selected server failed"
            )
        }
        if (fallback.isSuccess) return
        requestJson(
            "POST",
            "/v1/servers/select",
            JSONObject().put("device_id", deviceId).put("server_id", serverId).toString(),
            accessToken,
            "Persist selected server failed"
        )
    }

    fun getWgProfile(accessToken: String, deviceId: String): WgProfileResponse {
        val response = requestJson(
            "GET",
            "/v1/devices/$deviceId/wg-profile",
            null,
            accessToken,
            "WireGuard profile fetch failed"
        )
        val json = JSONObject(response)
        val dns = mutableListOf<String>()
        json.optJSONArray("dns")?.let { arr ->
            for (i in 0 until arr.length()) {
                val value = arr.optString(i).trim()
                if (value.isNotEmpty()) dns += value
            }
        }
        val allowedIps = mutableListOf<String>()
        json.optJSONArray("allowed_ips")?.let { arr ->
            for (i in 0 until arr.length()) {
                val value = arr.optString(i).trim()
                if (value.isNotEmpty()) allowedIps += value
            }
        }
        val clientAddress = json.optString("client_address").trim()
        if (clientAddress.isEmpty()) throw IllegalStateException("WireGuard profile fetch failed: missing client_address")
        // A missing or unusable assigned_server gives null here, not an exception.
        val assignedServer = parseWgProfileServer(json.optJSONObject("assigned_server"))
        val servers = mutableListOf<WgProfileServer>()
        json.optJSONArray("servers")?.let { arr ->
            for (i in 0 until arr.length()) {
                val parsed = parseWgProfileServer(arr.optJSONObject(i))
                if (parsed != null) servers += parsed
            }
        }
        return WgProfileResponse(
            clientAddress = clientAddress,
            assignedServerId = json.optStringOrNull("assigned_server_id"),
            dns = dns,
            allowedIps = allowedIps,
            persistentKeepalive = if (json.has("persistent_keepalive")) json.optInt("persistent_keepalive") else null,
            assignedServer = assignedServer,
            servers = servers
        )
    }

    /**
     * Returns null for a missing object or a blank server_id, which lets getWgProfile drop such
     * entries silently. Unlike getServerLocations, latitude/longitude take priority over lat/lon
     * here.
     */
    private fun parseWgProfileServer(json: JSONObject?): WgProfileServer? {
        if (json == null) return null
        val serverId = json.optString("server_id").trim()
        if (serverId.isEmpty()) return null
        return WgProfileServer(
            serverId = serverId,
            name = json.optStringOrNull("name"),
            country = json.optStringOrNull("country"),
            city = json.optStringOrNull("city"),
            endpoint = json.optStringOrNull("endpoint"),
            serverPublicKey = json.optStringOrNull("server_public_key"),
            publicEgressIp = json.optStringOrNull("public_egress_ip"),
            latitude = json.optDoubleOrNull("latitude") ?: json.optDoubleOrNull("lat"),
            longitude = json.optDoubleOrNull("longitude") ?: json.optDoubleOrNull("lon")
        )
    }

    fun buildMobileAccountPageUrl(accessToken: String): String {
        val base = baseUrl.trimEnd('/')
        val encodedToken = URLEncoder.encode(accessToken, StandardCharsets.UTF_8.toString())
        return "$base/account/mobile?access_token=$encodedToken"
    }

    /**
     * A missing payment_current counts as paid (true). A missing status becomes an empty string.
     * An explicit JSON null for period_end is checked first so it maps to null, the same as an
     * absent or blank value.
     */
    fun getEntitlement(accessToken: String): EntitlementStatus {
        val response = requestJson(
            "GET",
            "/v1/me/entitlement",
            null,
            accessToken,
            "Entitlement check failed"
        )
        val json = JSONObject(response)
        return EntitlementStatus(
            paymentCurrent = json.optBoolean("payment_current", true),
            status = json.optString("status").trim(),
            periodEnd = if (json.isNull("period_end")) null else json.optStringOrNull("period_end")
        )
    }

    data class EntitlementStatus(
        val paymentCurrent: Boolean,
        val status: String,
        val periodEnd: String?
    )

    data class PasswordResetStartResult(
        val requestId: String,
        val maskedEmail: String,
        val expiresInSeconds: Int
    )

    /**
     * The email is trimmed and lowercased with Locale.ROOT, so the result does not depend on the
     * device language. A missing request_id throws; a missing expires_in_seconds becomes 0 and a
     * missing masked_email becomes "".
     */
    fun startPasswordReset(email: String): PasswordResetStartResult {
        val body = JSONObject().put("email", email.trim().lowercase(Locale.ROOT))
        val response = requestJson(
            "POST",
            "/v1/auth/password/reset/start",
            body.toString(),
            null,
            "Password reset start failed"
        )
        val json = JSONObject(response)
        val requestId = json.optString("request_id").trim()
        if (requestId.isEmpty()) throw IllegalStateException("Password reset start failed: missing request_id")
        return PasswordResetStartResult(
            requestId = requestId,
            maskedEmail = json.optString("masked_email").trim(),
            expiresInSeconds = json.optInt("expires_in_seconds")
        )
    }

    /**
     * The email, request id and code are normalized the same way as in startPasswordReset, but
     * newPassword is sent untrimmed. A 2xx reply still fails unless it carries "ok": true; an
     * absent ok counts as failure.
     */
    fun confirmPasswordReset(email: String, requestId: String, code: String, newPassword: String) {
        val body = JSONObject()
            .put("email", email.trim().lowercase(Locale.ROOT))
            .put("request_id", requestId.trim())
            .put("code", code.trim())
            .put("new_password", newPassword)
        val response = requestJson(
            "POST",
            "/v1/auth/password/reset/confirm",
            body.toString(),
            null,
            "Password reset confirm failed"
        )
        val json = JSONObject(response)
        if (!json.optBoolean("ok", false)) throw IllegalStateException("Password reset confirm failed")
    }

    private fun requestJson(
        method: String,
        path: String,
        requestBody: String?,
        accessToken: String?,
        failurePrefix: String
    ): String {
        // The path is appended after stripping trailing slashes from baseUrl, so every path here
        // starts with "/" and no double slash appears.
        val url = URL(baseUrl.trimEnd('/') + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Each limit is 15 seconds, one for connecting and one for each read.
            connectTimeout = 15_000
            readTimeout = 15_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            // The Authorization header is left out when the token is null or blank, which is how
            // the unauthenticated calls pass null.
            if (!accessToken.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            if (requestBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // Headers and doOutput must be set before the output stream is opened, because
                // opening it starts the request; writing the body inside apply keeps that order.
                outputStream.use { stream ->
                    stream.write(requestBody.toByteArray(StandardCharsets.UTF_8))
                }
            }
        }

        val code = connection.responseCode
        if (code !in 200..299) {
            // A missing error stream yields an empty string, so buildFailureMessage then falls
            // back to a message with only the status code.
            val error = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            throw IllegalStateException(buildFailureMessage(failurePrefix, code, error))
        }
        return connection.inputStream.use {
            it.bufferedReader().readText()
        }.also { connection.disconnect() }
    }

    private fun parseAuthSession(responseText: String): AuthSession {
        val json = JSONObject(responseText)
        // Looks in four places in order: snake_case at the top level, then camelCase, then the
        // same two inside a nested "tokens" object. The first non-blank value wins.
        val accessToken = firstNonBlank(
            json.optString("access_token"),
            json.optString("accessToken"),
            json.optJSONObject("tokens")?.optString("access_token"),
            json.optJSONObject("tokens")?.optString("accessToken")
        ) ?: throw IllegalStateException("Login response missing access token")

        val refreshToken = firstNonBlank(
            json.optString("refresh_token"),
            json.optString("refreshToken"),
            json.optJSONObject("tokens")?.optString("refresh_token"),
            json.optJSONObject("tokens")?.optString("refreshToken")
        )

        // The nested tokens object is checked only for expires_at, not expiresAt. Zero or negative
        // values, including the 0 that optLong gives for a non-numeric value, become null. For
        // example, "expires_at": 0 yields no expiry.
        val expiresAtEpochSeconds = when {
            json.has("expires_at") -> json.optLong("expires_at")
            json.has("expiresAt") -> json.optLong("expiresAt")
            json.optJSONObject("tokens")?.has("expires_at") == true ->
                json.optJSONObject("tokens")?.optLong("expires_at")
            else -> null
        }?.takeIf { it > 0L }

        return AuthSession(accessToken = accessToken, refreshToken = refreshToken, expiresAtEpochSeconds = expiresAtEpochSeconds)
    }

    private fun buildFailureMessage(failurePrefix: String, code: Int, error: String): String {
        // A body that is not JSON makes the JSONObject constructor throw. runCatching turns that
        // into null, and the raw trimmed body is used instead.
        val detail = runCatching {
            val json = JSONObject(error)
            firstNonBlank(
                json.optString("error"),
                json.optString("message"),
                json.optString("last_error")
            )
        }.getOrNull()
        // Example: with the prefix "Login failed", status 401 and the body {"error":"bad
        // credentials"}, the message is "Login failed: HTTP 401 bad credentials". An empty body
        // gives "Login failed: HTTP 401".
        val safeDetail = firstNonBlank(detail, error.trim())
        return if (safeDetail.isNullOrBlank()) {
            "$failurePrefix: HTTP $code"
        } else {
            "$failurePrefix: HTTP $code $safeDetail"
        }
    }

    /**
     * Returns null when every argument is null or blank, including when called with no arguments.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstOrNull { !it.isNullOrBlank() }
    }

    /**
     * Both a missing key and a whitespace-only value map to null.
     */
    private fun JSONObject.optStringOrNull(name: String): String? {
        val value = optString(name)
        return value.ifBlank { null }
    }

    /**
     * Requires the key to be present and not JSON null, so callers can chain alternatives with ?:
     * without an absent key being read as a number.
     */
    private fun JSONObject.optDoubleOrNull(name: String): Double? {
        return if (has(name) && !isNull(name)) optDouble(name) else null
    }

    /**
     * Uses the same presence check as optDoubleOrNull. This keeps "online" and "is_online"
     * distinct from false when the server leaves them out.
     */
    private fun JSONObject.optBooleanOrNull(name: String): Boolean? {
        return if (has(name) && !isNull(name)) optBoolean(name) else null
    }
}
