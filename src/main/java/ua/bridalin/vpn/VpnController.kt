/*
 * Keeps one WireGuard tunnel's connection state in Compose-observable fields and drives it through
 * GoBackend. Server calls and backend calls run on one background executor, and their results are
 * posted back to the main looper before the fields change. init must run first, because
 * preferences and the backend both need app. connect fetches a config, brings the tunnel up and
 * starts a stats poll that repeats every second. Disconnect, logout or an unexpected drop ends in
 * onDown, which adds a session to a JSON journal in preferences capped at 50 entries.
 */
package ua.bridalin.vpn

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Простий state-контролер — Compose читає стан як MutableState. */
object VpnController {

    private lateinit var app: Context

    fun init(ctx: Context) {
        // Later calls return at once, so the first context is kept and state is not reloaded.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        loggedIn = prefs().getString("token", null) != null
        email = prefs().getString("email", "") ?: ""
        try {
            // After a process restart the tunnel can still be up, so CONNECTED is restored with
            // the saved start time, or the current time if none was saved; a backend failure here
            // leaves the state DISCONNECTED.
            if (backend.getState(tunnel) == Tunnel.State.UP) {
                phase = Phase.CONNECTED
                connectedSince = prefs().getLong("since", System.currentTimeMillis())
                startStats()
            }
        } catch (_: Exception) {}
        refreshIp()
    }

    /**
     * Reading app before init throws, so every caller of prefs depends on init having run.
     */
    fun prefs(): SharedPreferences = app.getSharedPreferences("ukrvpn", Context.MODE_PRIVATE)

    /**
     * One thread runs all API and backend work in order, so a connect, a disconnect and a stats
     * read never overlap.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Lazy because app only exists after init.
     */
    private val backend: GoBackend by lazy { GoBackend(app) }
    private val tunnel = object : Tunnel {
        override fun getName() = "ukrvpn"
        // The backend may call this on its own thread; posting moves the phase check and onDown
        // onto the main thread.
        override fun onStateChange(newState: Tunnel.State) {
            main.post {
                if (newState == Tunnel.State.DOWN && phase == Phase.CONNECTED) onDown()
            }
        }
    }

    enum class Phase { DISCONNECTED, CONNECTING, CONNECTED }

    // ── state ───────────────────────────────────────────────────────────
    var phase by mutableStateOf(Phase.DISCONNECTED); private set
    var error by mutableStateOf<String?>(null)
    var publicIp by mutableStateOf("—")
    var connectedSince by mutableStateOf(0L); private set
    var downBps by mutableStateOf(0L); private set
    var upBps by mutableStateOf(0L); private set
    var totalRx by mutableStateOf(0L); private set
    var totalTx by mutableStateOf(0L); private set
    var loggedIn by mutableStateOf(false)
    var email by mutableStateOf("")

    /**
     * Read from and written to preferences on each access rather than held as Compose state.
     */
    var autoConnect: Boolean
        get() = prefs().getBoolean("auto", false)
        set(v) { prefs().edit().putBoolean("auto", v).apply() }

    /**
     * Previous cumulative byte counts; zero means no sample has been taken since startStats.
     */
    private var lastRx = 0L
    private var lastTx = 0L

    // ── auth ────────────────────────────────────────────────────────────
    private fun token(): String? = prefs().getString("token", null)

    /**
     * Created once and saved, so the server sees the same id on every connect from this install.
     */
    private fun deviceId(): String {
        var id = prefs().getString("device_id", null)
        if (id == null) {
            id = "and-" + UUID.randomUUID().toString()
            prefs().edit().putString("device_id", id).apply()
        }
        return id
    }

    /**
     * done runs on the main thread with null on success or an error message; a reply without a
     * token throws and goes down the error path.
     */
    fun login(e: String, p: String, done: (String?) -> Unit) {
        io.execute {
            try {
                val res = Api.call("POST", "/app-api/login",
                    JSONObject().put("email", e).put("password", p)
                        .put("device_name", android.os.Build.MODEL), null)
                prefs().edit().putString("token", res.getString("token")).putString("email", e).apply()
                main.post { email = e; loggedIn = true; done(null) }
            } catch (ex: Exception) {
                main.post { done(ex.message ?: "Помилка входу") }
            }
        }
    }

    /**
     * The tunnel shutdown and the server logout are each best-effort; the local token is removed
     * even if both fail, while the email is kept.
     */
    fun logout() {
        io.execute {
            try { backend.setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
            try { token()?.let { Api.call("POST", "/app-api/logout", JSONObject(), it) } } catch (_: Exception) {}
            main.post {
                prefs().edit().remove("token").apply()
                if (phase == Phase.CONNECTED) onDown()
                phase = Phase.DISCONNECTED; loggedIn = false
            }
        }
    }

    // ── connect / disconnect ────────────────────────────────────────────
    fun connect() {
        if (phase != Phase.DISCONNECTED) return
        phase = Phase.CONNECTING; error = null
        io.execute {
            try {
                // The reply must hold a vpn object whose config string is a WireGuard config text
                // that Config.parse can read.
                val conf = Api.call("POST", "/app-api/vpn/connect",
                    JSONObject().put("device_id", deviceId()).put("device_name", android.os.Build.MODEL),
                    token()).getJSONObject("vpn").getString("config")
                val config = Config.parse(ByteArrayInputStream(conf.toByteArray()))
                backend.setState(tunnel, Tunnel.State.UP, config)
                val now = System.currentTimeMillis()
                // Saved so init can restore connectedSince after a restart.
                prefs().edit().putLong("since", now).apply()
                main.post {
                    phase = Phase.CONNECTED; connectedSince = now
                    // The previous connection's totals were already written to the journal by
                    // onDown.
                    totalRx = 0; totalTx = 0
                    startStats()
                    // The delay gives traffic time to use the tunnel before the public IP is asked
                    // for.
                    main.postDelayed({ refreshIp() }, 1500)
                }
            } catch (e: Api.AuthException) {
                // A rejected token is dropped and the UI falls back to the logged-out state.
                main.post { phase = Phase.DISCONNECTED; prefs().edit().remove("token").apply(); loggedIn = false }
            } catch (e: Exception) {
                main.post { phase = Phase.DISCONNECTED; error = e.message ?: "Не вдалося підключитися" }
            }
        }
    }

    fun disconnect() {
        // Calls during CONNECTING are ignored.
        if (phase != Phase.CONNECTED) return
        io.execute {
            try { backend.setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
            main.post { onDown(); main.postDelayed({ refreshIp() }, 1000) }
        }
    }

    private fun onDown() {
        // onDown can run twice for one drop, from the state callback and from disconnect or
        // logout; connectedSince is zero on the second run, so no duplicate session is saved.
        if (connectedSince > 0) addSession(Session(connectedSince, System.currentTimeMillis(), totalRx, totalTx))
        phase = Phase.DISCONNECTED; connectedSince = 0; downBps = 0; upBps = 0
    }

    fun refreshIp() {
        io.execute {
            try {
                // Sent without a token; on failure the last known IP stays shown.
                val ip = Api.call("GET", "/app-api/ip", null, null).optString("ip", "—")
                main.post { publicIp = ip }
            } catch (_: Exception) {}
        }
    }

    // ── live stats (GoBackend statistics) ──────────────────────────────
    private fun startStats() {
        // With both baselines at zero, the first tick only seeds them, and rates appear from the
        // second tick.
        lastRx = 0; lastTx = 0
        main.post(object : Runnable {
            override fun run() {
                // The loop ends itself once phase leaves CONNECTED.
                if (phase != Phase.CONNECTED) return
                io.execute {
                    try {
                        val stats = backend.getStatistics(tunnel)
                        val rx = stats.totalRx(); val tx = stats.totalTx()
                        main.post {
                            if (lastRx > 0 || lastTx > 0) {
                                // Counters of 10,000 and then 12,500 bytes one tick apart give
                                // 2,500 × 8 = 20,000 bits per second; maxOf keeps a counter reset
                                // from producing a negative rate.
                                downBps = maxOf(0, rx - lastRx) * 8
                                upBps = maxOf(0, tx - lastTx) * 8
                            }
                            lastRx = rx; lastTx = tx
                            totalRx = rx; totalTx = tx
                        }
                    } catch (_: Exception) {}
                }
                // Rescheduled whether or not the read succeeds.
                main.postDelayed(this, 1000)
            }
        })
    }

    // ── journal ─────────────────────────────────────────────────────────
    fun sessions(): List<Session> {
        // A journal that is not valid JSON is treated as empty.
        val arr = try { JSONArray(prefs().getString("journal", "[]")) } catch (_: Exception) { JSONArray() }
        val out = mutableListOf<Session>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(Session(o.getLong("s"), o.getLong("e"), o.getLong("rx"), o.getLong("tx")))
        }
        // Stored oldest first, so this returns the newest first.
        return out.reversed()
    }

    private fun addSession(s: Session) {
        val arr = try { JSONArray(prefs().getString("journal", "[]")) } catch (_: Exception) { JSONArray() }
        arr.put(JSONObject().put("s", s.start).put("e", s.end).put("rx", s.rx).put("tx", s.tx))
        // Removes the oldest entries until 50 remain.
        while (arr.length() > 50) arr.remove(0)
        prefs().edit().putString("journal", arr.toString()).apply()
    }

    fun clearJournal() { prefs().edit().putString("journal", "[]").apply() }
}

/** One journal entry: a connection from start to end (epoch ms) with the bytes it moved. */
data class Session(val start: Long, val end: Long, val rx: Long, val tx: Long) {
    val timestamp get() = start
    /**
     * For start 1,000 and end 61,000 this gives 60,000 ms.
     */
    val durationMs get() = end - start
    val bytes get() = rx + tx
    // A WireGuard tunnel that received nothing never completed a handshake.
    val ok get() = rx > 0
}
