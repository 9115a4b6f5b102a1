// Stand-in for the ZBEVPN control plane (stubs/): the real server can't be had here. An HTTP server
// on loopback that answers the requests ControlPlaneClient sends, from state it keeps in memory:
// accounts, bearer tokens, devices with their WireGuard keys and servers, and password resets. The
// server list comes from servers.csv beside this file; each server gets a fresh WireGuard key pair.
// Billing is not rebuilt: every account is unpaid unless a test's own in-process call marks it paid.
package controlplane

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ControlPlaneStub(port: Int = 0, serversFile: File = File("stubs/controlplane/servers.csv")) {
    private class Account(var password: String, var paid: Boolean = false, var selectedServerId: String? = null)
    private class Device(val owner: String, val clientAddress: String, var publicKey: String? = null, var serverId: String? = null)
    private class Reset(val email: String, val code: String, val expiresAtMillis: Long)
    private class Server(val fields: List<String>) {
        val id = fields[0]
        val keyPair = KeyPair()
        val secondsAgo = fields[8].toLong()
    }
    private class Refused(val status: Int, code: String) : Exception(code)

    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val devices = HashMap<String, Device>()
    private val resets = HashMap<String, Reset>()
    private val random = SecureRandom()
    private val servers = serversFile.readLines().drop(1).filter { it.isNotBlank() }.map { Server(it.split(',')) }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://${http.address.address.hostAddress}:${http.address.port}"

    fun start(): ControlPlaneStub = apply {
        http.createContext("/") { exchange -> answer(exchange) }
        http.start()
    }

    fun stop() = http.stop(0)

    /** Billing's part, for a test's own call only: nothing over HTTP reaches it. */
    @Synchronized
    fun markPaid(email: String) {
        accounts.getValue(email).paid = true
    }

    /** The code that a password reset "sent" to this email. */
    @Synchronized
    fun resetCode(email: String): String? = resets.values.lastOrNull { it.email == email }?.code

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val request = if (text.isBlank()) JSONObject() else JSONObject(text)
            synchronized(this) {
                200 to route(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), request)
            }
        } catch (refused: Refused) {
            refused.status to JSONObject().put("error", refused.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, authorization: String?, request: JSONObject): JSONObject {
        val parts = path.removePrefix("/v1/").split('/')
        val deviceCall = parts.size == 3 && parts[0] == "devices"
        return when {
            method == "POST" && path == "/v1/auth/register" -> register(request)
            method == "POST" && path == "/v1/auth/login" -> login(request)
            method == "POST" && path == "/v1/auth/password/reset/start" -> startReset(request)
            method == "POST" && path == "/v1/auth/password/reset/confirm" -> confirmReset(request)
            method == "GET" && path == "/v1/servers/locations" -> locations(account(authorization))
            method == "GET" && path == "/v1/me/entitlement" -> entitlement(account(authorization))
            method == "POST" && path == "/v1/devices" -> registerDevice(authorization, request)
            method == "PUT" && deviceCall && parts[2] == "wg-key" -> setKey(device(authorization, parts[1]), request)
            method == "PUT" && deviceCall && (parts[2] == "wg-server" || parts[2] == "server") ->
                selectServer(authorization, device(authorization, parts[1]), request.optString("wg_server_id").ifBlank { request.optString("server_id") })
            method == "POST" && path == "/v1/servers/select" ->
                selectServer(authorization, device(authorization, request.optString("device_id")), request.optString("server_id"))
            method == "GET" && deviceCall && parts[2] == "wg-profile" -> profile(device(authorization, parts[1]))
            else -> throw Refused(404, "not_found")
        }
    }

    private fun register(request: JSONObject): JSONObject {
        val email = request.optString("email").trim().lowercase(Locale.ROOT)
        val password = request.optString("password")
        if (email.isEmpty() || password.isEmpty()) throw Refused(400, "missing_email_or_password")
        if (email in accounts) throw Refused(409, "email_taken")
        accounts[email] = Account(password)
        return JSONObject().put("ok", true)
    }

    private fun login(request: JSONObject): JSONObject {
        val email = request.optString("email").trim().lowercase(Locale.ROOT)
        if (accounts[email]?.password != request.optString("password")) throw Refused(401, "invalid_credentials")
        val token = UUID.randomUUID().toString()
        tokens[token] = email
        return JSONObject()
            .put("access_token", token)
            .put("refresh_token", UUID.randomUUID().toString())
            .put("expires_at", System.currentTimeMillis() / 1000L + 3600L)
    }

    private fun account(authorization: String?): String =
        tokens[authorization?.removePrefix("Bearer ")] ?: throw Refused(401, "invalid_token")

    private fun locations(email: String): JSONObject {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val list = JSONArray()
        for (server in servers) {
            val (_, name, city, country, lat) = server.fields
            list.put(
                JSONObject().put("server_id", server.id).put("name", name).put("city", city).put("country", country)
                    .put("lat", lat.toDouble()).put("lon", server.fields[5].toDouble())
                    .put("last_seen_at", iso.format(Date(System.currentTimeMillis() - server.secondsAgo * 1000L)))
            )
        }
        return JSONObject().put("servers", list).put("selected_server_id", accounts.getValue(email).selectedServerId ?: JSONObject.NULL)
    }

    private fun entitlement(email: String): JSONObject {
        val paid = accounts.getValue(email).paid
        return JSONObject().put("payment_current", paid).put("status", if (paid) "active" else "unpaid").put("period_end", JSONObject.NULL)
    }

    private fun registerDevice(authorization: String?, request: JSONObject): JSONObject {
        val email = account(authorization)
        val deviceId = request.optString("device_id").trim()
        if (deviceId.isEmpty()) throw Refused(400, "missing_device_id")
        val existing = devices[deviceId]
        if (existing != null && existing.owner != email) throw Refused(403, "device_of_another_account")
        if (existing == null) devices[deviceId] = Device(email, "10.66.0.${devices.size + 2}/32")
        return JSONObject().put("device_id", deviceId)
    }

    private fun device(authorization: String?, deviceId: String): Device {
        val email = account(authorization)
        return devices[deviceId]?.takeIf { it.owner == email } ?: throw Refused(404, "unknown_device")
    }

    private fun setKey(device: Device, request: JSONObject): JSONObject {
        val key = request.optString("wg_public_key").trim()
        runCatching { Key.fromBase64(key) }.onFailure { throw Refused(400, "invalid_wg_public_key") }
        device.publicKey = key
        return JSONObject().put("ok", true)
    }

    private fun selectServer(authorization: String?, device: Device, serverId: String): JSONObject {
        if (servers.none { it.id == serverId }) throw Refused(404, "unknown_server")
        device.serverId = serverId
        accounts.getValue(account(authorization)).selectedServerId = serverId
        return JSONObject().put("ok", true)
    }

    private fun profile(device: Device): JSONObject {
        if (device.publicKey == null) throw Refused(409, "missing_wg_public_key")
        val assigned = servers.firstOrNull { it.id == device.serverId } ?: throw Refused(409, "no_server_selected")
        val list = JSONArray()
        servers.forEach { list.put(serverJson(it)) }
        return JSONObject()
            .put("client_address", device.clientAddress)
            .put("dns", JSONArray().put("10.66.0.1"))
            .put("allowed_ips", JSONArray().put("0.0.0.0/0").put("::/0"))
            .put("persistent_keepalive", 25)
            .put("assigned_server_id", assigned.id)
            .put("assigned_server", serverJson(assigned))
            .put("servers", list)
    }

    private fun serverJson(server: Server): JSONObject {
        val (id, name, city, country, lat) = server.fields
        return JSONObject().put("server_id", id).put("name", name).put("city", city).put("country", country)
            .put("latitude", lat.toDouble()).put("longitude", server.fields[5].toDouble())
            .put("endpoint", server.fields[6]).put("public_egress_ip", server.fields[7])
            .put("server_public_key", server.keyPair.publicKey.toBase64())
    }

    private fun startReset(request: JSONObject): JSONObject {
        val email = request.optString("email").trim().lowercase(Locale.ROOT)
        if (email.isEmpty()) throw Refused(400, "missing_email")
        if (email !in accounts) throw Refused(404, "email_not_found")
        val requestId = UUID.randomUUID().toString()
        val code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        resets[requestId] = Reset(email, code, System.currentTimeMillis() + 600_000L)
        println("[control-plane stand-in] password reset code for $email: $code")
        return JSONObject()
            .put("request_id", requestId)
            .put("masked_email", email.first() + "***" + email.substring(email.indexOf('@').coerceAtLeast(1)))
            .put("expires_in_seconds", 600)
    }

    private fun confirmReset(request: JSONObject): JSONObject {
        val email = request.optString("email").trim().lowercase(Locale.ROOT)
        val newPassword = request.optString("new_password")
        val fields = listOf(email, request.optString("request_id"), request.optString("code"), newPassword)
        if (fields.any { it.isBlank() }) throw Refused(400, "missing_email_request_id_code_or_password")
        if (newPassword.length < 8) throw Refused(400, "password_too_short")
        val reset = resets[fields[1]]
        if (reset == null || reset.email != email || reset.code != fields[2] || reset.expiresAtMillis < System.currentTimeMillis()) {
            throw Refused(400, "invalid_or_expired_code")
        }
        resets.remove(fields[1])
        accounts.getValue(email).password = newPassword
        return JSONObject().put("ok", true)
    }
}

/** Runs the stand-in on its own: the port is the first argument (default 8080). */
fun main(args: Array<String>) {
    val stub = ControlPlaneStub(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Control-plane stand-in at ${stub.baseUrl}")
}
