package ua.bridalin.vpn

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** HTTP client of the app's server: JSON in, JSON out. Called off the main thread. */
object Api {

    /** The server rejected the token that was sent. */
    class AuthException(message: String) : IOException(message)

    /** The server's base address; the system property ukrvpn.server points the app elsewhere. */
    val base: String get() = System.getProperty("ukrvpn.server") ?: "https://brightlane.example"

    fun call(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000; c.readTimeout = 15_000
            c.setRequestProperty("Accept", "application/json")
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: ""
            if (code < 400) return JSONObject(text.ifBlank { "{}" })
            // The server's own error text, where it gave one.
            val err = try { JSONObject(text).run { optString("message").ifEmpty { optString("error") } } } catch (_: Exception) { "" }
            val message = err.ifEmpty { "HTTP $code" }
            throw if (code == 401 && token != null) AuthException(message) else IOException(message)
        } finally {
            c.disconnect()
        }
    }
}
