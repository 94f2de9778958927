package ua.bridalin.vpn

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.bridalin.vpn.stub.StubServer

class ScreensTest : AppTest() {

    @Test fun serversTabShowsKyiv() {
        signedIn()
        launch()
        click("Сервери")
        shown("Україна")
        shown("Київ · WireGuard")
    }

    @Test fun bottomBarAndSettingsIconSwitchTabs() {
        signedIn()
        launch()
        click("Журнал")
        shown("Журнал підключень")
        click("Профіль")
        shown("Автопідключення")
        click("Головна")
        shown("Підключитися")
        rule.onNodeWithContentDescription("Профіль").performClick()
        shown("Автопідключення")
    }

    @Test fun profileRowsOpenTheirIntents() {
        signedIn()
        val scenario = launch()
        click("Профіль")
        for ((row, uri) in listOf("Сайт" to "https://brightlane.example", "Підтримка" to "mailto:support@brightlane.example",
                "Телефон" to "tel:0800000000")) {
            click(row)
            val intent = nextIntent(scenario)!!
            assertEquals(Intent.ACTION_VIEW to uri, intent.action to intent.dataString)
        }
        click("Kill Switch")
        assertEquals(Settings.ACTION_VPN_SETTINGS, nextIntent(scenario)!!.action)
    }

    @Test fun newerReleaseDownloadsAndOpensTheInstaller() {
        val apk = ByteArray(300_000) { it.toByte() }
        server.release = StubServer.Release(5, "1.2.0", "Швидше підключення", mandatory = true, apk = apk)
        val scenario = launch()
        shown("Доступне оновлення")
        shown("Версія 1.2.0")
        shown("Швидше підключення")
        rule.onNodeWithText("Пізніше").assertDoesNotExist() // mandatory
        Espresso.pressBackUnconditionally()
        rule.onNodeWithText("Доступне оновлення").assertExists()
        click("Оновити")
        var intent: Intent? = null
        until("installer") { intent = nextIntent(scenario); intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("content://ua.bridalin.vpn.fileprovider/updates/update.apk", intent!!.dataString)
        assertTrue(intent!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent!!.data!!)!!.readBytes())
    }

    @Test fun optionalReleaseCanBePutOff() {
        server.release = StubServer.Release(5, "1.2.0", "", mandatory = false, apk = ByteArray(1))
        launch()
        click("Пізніше")
        rule.onNodeWithText("Доступне оновлення").assertDoesNotExist()
    }
}
