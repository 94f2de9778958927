package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the VPN device: a Robolectric shadow of wireguard-go's GoBackend, whose native
 * library can't load on the JVM. It keeps each tunnel's state and parsed config, reports every
 * change through Tunnel.onStateChange as the backend does, and gives real Statistics of traffic
 * counters that start at zero when a tunnel comes up. Registered in robolectric.properties.
 */
@Implements(GoBackend::class)
class ShadowGoBackend {

    private class Up(val tunnel: Tunnel, val config: Config) {
        @Volatile var rx = 0L
        @Volatile var tx = 0L
    }

    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State =
        if (up.containsKey(tunnel.name)) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val now = getState(tunnel)
        val target = if (state == Tunnel.State.TOGGLE) {
            if (now == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (target == now) return now
        if (target == Tunnel.State.UP) {
            up[tunnel.name] = Up(tunnel, config ?: throw IllegalArgumentException("no config to bring up ${tunnel.name}"))
        } else {
            up.remove(tunnel.name)
        }
        tunnel.onStateChange(target)
        return target
    }

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics {
        val stats = Statistics()
        val t = up[tunnel.name] ?: return stats
        t.config.peers.firstOrNull()?.let { stats.add(it.publicKey, t.rx, t.tx, System.currentTimeMillis()) }
        return stats
    }

    companion object {
        private val up = ConcurrentHashMap<String, Up>()

        /** The config of a tunnel that is up, as the backend was handed it. */
        @JvmStatic fun config(name: String): Config? = up[name]?.config

        /** Traffic through a tunnel that is up. */
        @JvmStatic fun addTraffic(name: String, rx: Long, tx: Long) {
            up[name]?.let { it.rx += rx; it.tx += tx }
        }

        /** The tunnel is taken down from outside, as when the system revokes the VPN. */
        @JvmStatic fun drop(name: String) {
            up.remove(name)?.tunnel?.onStateChange(Tunnel.State.DOWN)
        }

        @JvmStatic fun reset() { up.clear() }
    }
}
