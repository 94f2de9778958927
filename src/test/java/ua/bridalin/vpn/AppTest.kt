package ua.bridalin.vpn

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.wireguard.android.backend.ShadowGoBackend
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.Config
import ua.bridalin.vpn.stub.StubServer

/** Each test starts the server stand-in with one account and a VpnController as at a new start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    val email = "olena@example.com"
    val password = "pass-1234"
    val server = StubServer(email, password, maxDevices = 1)
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("ukrvpn", 0)

    @Before fun startServer() {
        server.start()
        System.setProperty("ukrvpn.server", server.url)
        newProcess()
        Updater.dismiss()
        ShadowVpnService.setPrepareResult(null) // VPN consent already given
        ShadowGoBackend.reset()
    }

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun stop() {
        launched.forEach { it.close() }
        server.stop()
    }

    /** VpnController as a new process finds it: not yet initialized, disconnected. */
    fun newProcess() {
        val c = VpnController::class.java
        c.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        mapOf("phase" to VpnController.Phase.DISCONNECTED, "error" to null, "connectedSince" to 0L,
            "downBps" to 0L, "upBps" to 0L, "totalRx" to 0L, "totalTx" to 0L).forEach { (name, value) ->
            @Suppress("UNCHECKED_CAST")
            (c.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null) as MutableState<Any?>).value = value
        }
    }

    /** A token the server issued, stored as after a sign-in. */
    fun signedIn() {
        val token = Api.call("POST", "/app-api/login", JSONObject().put("email", email).put("password", password), null)
        prefs.edit().putString("token", token.getString("token")).putString("email", email).commit()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /** Lets the app's threads, looper and clock run until [cond] holds. */
    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests: ${server.log}, phase: ${VpnController.phase}" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rule.mainClock.advanceTimeBy(50)
        }
    }

    fun shown(text: String) = until(text) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        shown(text)
        val node = rule.onNodeWithText(text)
        try { node.performScrollTo() } catch (_: AssertionError) {} // not in a scrolling column
        node.performClick()
    }

    /** The power button: the one clickable node with neither text nor description. */
    fun power() {
        shown("Головна")
        rule.onAllNodes(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true))[0].performClick()
    }

    fun nextIntent(scenario: ActivityScenario<MainActivity>): Intent? {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }
}
