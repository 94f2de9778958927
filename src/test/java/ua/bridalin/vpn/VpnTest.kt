package ua.bridalin.vpn

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.ShadowGoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ua.bridalin.vpn.VpnController.Phase

class VpnTest : AppTest() {
    private val tunnel = "ukrvpn"

    private fun connected() {
        signedIn()
        launch()
        power()
        shown("Ваш інтернет під захистом UKR VPN")
    }

    private fun token() = prefs.getString("token", null)

    @Test fun connectBringsUpTheServersConfig() {
        connected()
        shown("Час підключення")
        val config = ShadowGoBackend.config(tunnel)!!
        assertEquals("10.66.0.2/32", config.`interface`.addresses.single().toString())
        assertEquals("127.0.0.1:51820", config.peers.single().endpoint.get().toString())
        until("IP refreshed after connecting") { server.log.count { it == "GET /app-api/ip" } == 2 }
        assertEquals("127.0.0.1", VpnController.publicIp)
    }

    @Test fun refusedConsentShowsErrorAndStaysDown() {
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        signedIn()
        val scenario = launch()
        power()
        scenario.onActivity {
            val activity = shadowOf(it)
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        }
        shown("Потрібен дозвіл на VPN")
        assertNull(ShadowGoBackend.config(tunnel))
    }

    @Test fun serverErrorShowsItsMessage() {
        signedIn()
        // Another device takes the account's only device slot.
        Api.call("POST", "/app-api/vpn/connect", JSONObject().put("device_id", "other"), token())
        launch()
        power()
        shown("Досягнуто ліміту пристроїв (1)")
        assertEquals(Phase.DISCONNECTED, VpnController.phase)
    }

    @Test fun liveTrafficGivesTotalsAndRates() {
        connected()
        ShadowGoBackend.addTraffic(tunnel, 5000, 1000)
        until("first sample") { VpnController.totalRx == 5000L }
        assertEquals(0L, VpnController.downBps)
        ShadowGoBackend.addTraffic(tunnel, 1250, 250)
        until("second sample") { VpnController.totalRx == 6250L }
        assertEquals(1250L * 8, VpnController.downBps)
        assertEquals(250L * 8, VpnController.upBps)
        assertEquals(1250L, VpnController.totalTx)
    }

    @Test fun disconnectRecordsOneSessionWithItsTraffic() {
        connected()
        ShadowGoBackend.addTraffic(tunnel, 3000, 700)
        until("traffic") { VpnController.totalRx == 3000L }
        power()
        shown("Підключитися")
        assertNull(ShadowGoBackend.config(tunnel))
        val session = VpnController.sessions().single()
        assertEquals(3000L to 700L, session.rx to session.tx)
        assertTrue(session.end >= session.start && session.start > 0)
        until("IP refreshed after disconnecting") { server.log.count { it == "GET /app-api/ip" } == 3 }
    }

    @Test fun tunnelDroppedFromOutsideIsShownAndLoggedOnce() {
        connected()
        ShadowGoBackend.drop(tunnel)
        shown("Підключитися")
        assertEquals(1, VpnController.sessions().size)
    }

    @Test fun tunnelStillUpAtStartIsShownConnectedSinceStoredTime() {
        signedIn()
        val since = System.currentTimeMillis() - 3_600_000
        prefs.edit().putLong("since", since).commit()
        // An earlier run of the app left its tunnel up.
        val conf = Api.call("POST", "/app-api/vpn/connect", JSONObject().put("device_id", "d"), token())
            .getJSONObject("vpn").getString("config")
        val earlier = object : Tunnel { override fun getName() = tunnel; override fun onStateChange(newState: Tunnel.State) {} }
        GoBackend(app).setState(earlier, Tunnel.State.UP, Config.parse(conf.byteInputStream()))
        launch()
        shown("Ваш інтернет під захистом UKR VPN")
        assertEquals(since, VpnController.connectedSince)
        val elapsed = hasText("01:00:", substring = true)
        until("elapsed time") { rule.onAllNodes(elapsed).fetchSemanticsNodes().isNotEmpty() }
        val first = rule.onNode(elapsed).fetchSemanticsNode().config[SemanticsProperties.Text]
        until("clock ticks") { rule.onNode(elapsed).fetchSemanticsNode().config[SemanticsProperties.Text] != first }
        click("Профіль")
        click("Головна")
        until("elapsed time after a tab switch") { rule.onAllNodes(elapsed).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun journalKeepsNewestFiftyNewestFirstAndClears() {
        val old = JSONArray()
        for (i in 0 until 50) old.put(JSONObject().put("s", 1000L * i).put("e", 1000L * i + 3_661_000).put("rx", 1024).put("tx", 512))
        prefs.edit().putString("journal", old.toString()).commit()
        connected()
        power()
        shown("Підключитися")
        val sessions = VpnController.sessions()
        assertEquals(50, sessions.size)
        assertEquals(0L, sessions.first().rx) // the new one, with no traffic
        assertEquals(1000L, sessions.last().start) // the oldest stored one is gone

        click("Журнал")
        shown("Тривалість: 01:01:01 · 1.5 KB")
        shown("OK")
        shown("Помилка")
        click("Очистити журнал")
        shown("Підключень ще не було.")
        assertTrue(VpnController.sessions().isEmpty())
    }

    @Test fun autoConnectPersistsAndConnectsOnNextStart() {
        signedIn()
        val scenario = launch()
        click("Профіль")
        shown("Автопідключення")
        rule.onNode(isToggleable()).performClick()
        assertTrue(prefs.getBoolean("auto", false))
        scenario.close()

        newProcess()
        launch()
        shown("Ваш інтернет під захистом UKR VPN")
        assertTrue(ShadowGoBackend.config(tunnel) != null)
    }
}
