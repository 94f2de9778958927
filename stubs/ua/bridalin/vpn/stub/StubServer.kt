package ua.bridalin.vpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the app's server (the /app-api/ sign-in and VPN-provisioning service, which can't
 * be had here): the JDK's HttpServer on 127.0.0.1 with one account. It issues and revokes
 * tokens, provisions each device a WireGuard config of its own (at most [maxDevices] devices),
 * answers the caller's address, and serves the release feed and APK of [release], if any.
 */
class StubServer(
    private val email: String,
    private val password: String,
    private val maxDevices: Int = 3,
    var release: Release? = null,
) {
    class Release(val code: Int, val name: String, val notes: String, val mandatory: Boolean, val apk: ByteArray)

    private class Device(val keys: KeyPair, val address: Int)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val serverKeys = KeyPair()

    /** Every request as "METHOD path", oldest first. */
    val log = CopyOnWriteArrayList<String>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StubServer {
        server.createContext("/") { ex ->
            log.add("${ex.requestMethod} ${ex.requestURI.path}")
            try { route(ex) } catch (e: Exception) { reply(ex, 400, JSONObject().put("message", "Bad request: ${e.message}")) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val body = if (ex.requestMethod == "POST") JSONObject(String(ex.requestBody.readBytes()).ifBlank { "{}" }) else JSONObject()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /app-api/login" ->
                if (body.optString("email") == email && body.optString("password") == password) {
                    val t = UUID.randomUUID().toString().also { tokens.add(it) }
                    reply(ex, 200, JSONObject().put("token", t))
                } else reply(ex, 422, JSONObject().put("message", "Невірний email або пароль"))
            "POST /app-api/logout" ->
                if (token != null && tokens.remove(token)) reply(ex, 200, JSONObject().put("ok", true))
                else unauthorized(ex)
            "POST /app-api/vpn/connect" -> when {
                token == null || token !in tokens -> unauthorized(ex)
                body.optString("device_id").isEmpty() -> reply(ex, 422, JSONObject().put("message", "Не вказано пристрій"))
                else -> connect(ex, body.getString("device_id"))
            }
            "GET /app-api/ip" -> reply(ex, 200, JSONObject().put("ip", ex.remoteAddress.address.hostAddress))
            "GET /app-api/update" -> reply(ex, 200, release?.let {
                JSONObject().put("version_code", it.code).put("version_name", it.name).put("notes", it.notes)
                    .put("mandatory", it.mandatory).put("url", "$url/app-api/update/apk")
            } ?: JSONObject())
            "GET /app-api/update/apk" -> {
                val apk = release?.apk ?: return reply(ex, 404, JSONObject().put("message", "Немає оновлення"))
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, apk.size.toLong())
                ex.responseBody.use { it.write(apk) }
            }
            else -> reply(ex, 404, JSONObject().put("message", "Not found"))
        }
    }

    private fun connect(ex: HttpExchange, id: String) {
        val device = synchronized(devices) {
            devices[id] ?: if (devices.size >= maxDevices) null
            else Device(KeyPair(), devices.size + 2).also { devices[id] = it }
        } ?: return reply(ex, 403, JSONObject().put("message", "Досягнуто ліміту пристроїв ($maxDevices)"))
        val config = """
            [Interface]
            PrivateKey = ${device.keys.privateKey.toBase64()}
            Address = 10.66.0.${device.address}/32

            [Peer]
            PublicKey = ${serverKeys.publicKey.toBase64()}
            AllowedIPs = 0.0.0.0/0
            Endpoint = 127.0.0.1:51820
        """.trimIndent()
        reply(ex, 200, JSONObject().put("vpn", JSONObject().put("config", config)))
    }

    private fun unauthorized(ex: HttpExchange) = reply(ex, 401, JSONObject().put("message", "Unauthenticated."))

    private fun reply(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
