package ua.bridalin.vpn

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.wireguard.android.backend.ShadowGoBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {

    @Test fun startShowsSplashThenLoginWithoutToken() {
        rule.mainClock.autoAdvance = false
        launch()
        rule.onNodeWithText("Вільний інтернет\nу будь-якій точці світу").assertExists()
        rule.mainClock.autoAdvance = true
        shown("Увійти")
        until("update check") { server.log.contains("GET /app-api/update") }
        rule.onNodeWithText("Доступне оновлення").assertDoesNotExist() // the server offers nothing newer
    }

    @Test fun startWithStoredTokenOpensShell() {
        signedIn()
        launch()
        shown("Головна")
        shown("Підключитися")
    }

    @Test fun signInStoresTokenAndOpensHome() {
        launch()
        shown("Увійти")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Пароль").performTextInput(password)
        click("Увійти")
        shown("Підключитися")
        assertEquals(email, prefs.getString("email", null))
        assertTrue(prefs.getString("token", null) != null)
    }

    @Test fun signInErrorsShowUnderTheFields() {
        launch()
        click("Увійти")
        shown("Введіть email і пароль")
        assertTrue(server.log.none { it.endsWith("/login") })

        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Пароль").performTextInput("wrong")
        click("Увійти")
        shown("Невірний email або пароль")
        assertNull(prefs.getString("token", null))
    }

    @Test fun registerOpensTheRegisterPage() {
        val scenario = launch()
        click("Зареєструватись в адмін панелі")
        val intent = nextIntent(scenario)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://brightlane.example/register", intent.dataString)
    }

    @Test fun logOutTakesTunnelDownRevokesTokenAndPrefillsEmail() {
        signedIn()
        val token = prefs.getString("token", null)!!
        launch()
        power()
        shown("Ваш інтернет під захистом UKR VPN")
        click("Профіль")
        click("Вийти")
        shown("Увійти")
        shown(email)
        assertNull(prefs.getString("token", null))
        assertNull(ShadowGoBackend.config("ukrvpn"))
        assertThrows(Api.AuthException::class.java) { Api.call("POST", "/app-api/vpn/connect", JSONObject().put("device_id", "x"), token) }
    }

    @Test fun rejectedTokenOnConnectReturnsToLogin() {
        prefs.edit().putString("token", "not-issued").commit()
        launch()
        power()
        shown("Увійти")
        assertNull(prefs.getString("token", null))
    }
}
