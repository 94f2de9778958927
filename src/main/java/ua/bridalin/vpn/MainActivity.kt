/*
 * Hosts the app's single activity: it asks the system for VPN consent, opens outside links and the
 * system VPN settings, and draws the Compose screens that read and change the shared VpnController
 * and Updater state. onCreate initializes VpnController before handing the activity to AppContent.
 * The shell keeps the selected tab in local state and composes one of four screens. The home
 * screen's power button goes through connect(), which either launches the consent prompt
 * registered at construction or connects directly. File-level helpers format durations and byte
 * counts for the home timer and the journal.
 */
package ua.bridalin.vpn

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import ua.bridalin.vpn.ui.C
import ua.bridalin.vpn.ui.BridaLinLogo
import ua.bridalin.vpn.ui.CloudMark
import ua.bridalin.vpn.ui.Card
import ua.bridalin.vpn.ui.Feature
import ua.bridalin.vpn.ui.PowerButton
import ua.bridalin.vpn.ui.ServerCard
import ua.bridalin.vpn.ui.SettingRow
import ua.bridalin.vpn.ui.UaFlag
import ua.bridalin.vpn.ui.UkrVpnTitle

/**
 * Screen composables are members of the activity, so they call connect(), open() and
 * openVpnSettings() on it directly.
 */
class MainActivity : ComponentActivity() {

    /**
     * Registered as a property initializer, that is, during construction, which meets the rule
     * that result launchers be registered before the activity starts. RESULT_OK means the user
     * accepted the system VPN dialog, so the controller connects. A cancel or any other code
     * leaves the phase alone and only sets the controller's error text, which HomeScreen shows
     * under the status.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == RESULT_OK) VpnController.connect()   // permission granted
            else VpnController.error = "Потрібен дозвіл на VPN"
        }

    /**
     * Every connect request from the UI enters here. VpnService.prepare returns null when this app
     * already holds VPN consent, so the controller connects at once. Otherwise it returns the
     * system consent intent, and connecting waits for the vpnPermission callback.
     */
    fun connect() {
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermission.launch(intent) else VpnController.connect()
    }

    fun open(url: String) {
        // Hands the URI to whatever app handles its scheme (web, mail or dialer). Any exception,
        // such as no matching app, is swallowed, so the tap just does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }

    /** Відкрити системні налаштування VPN — там kill-switch ("Block connections without VPN"). */
    fun openVpnSettings() {
        // Uses the same silent catch as open(): on a device without this settings screen the tap
        // has no effect.
        try { startActivity(Intent(android.provider.Settings.ACTION_VPN_SETTINGS)) } catch (_: Exception) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent, so the first composition already reads initialized VpnController
        // state such as loggedIn.
        VpnController.init(this)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = C.blue,
                    background = C.bg,
                    surface = Color.White
                )
            ) {
                Box(Modifier.fillMaxSize()) {
                    // The splash, then the login form or the shell, with the update dialog on top.
                    AppContent(this@MainActivity)()
                }
            }
        }
    }

    /** Модалка доступного оновлення. */
    @Composable
    fun UpdateDialog() {
        // Emits nothing when no update is pending, so the call after the splash is harmless on every
        // screen.
        val update = Updater.available ?: return
        // A negative Updater.progress is read as idle. Any value from zero up shows the bar and
        // locks the dialog's buttons and dismissal.
        val downloading = Updater.progress >= 0

        // Outside taps and back are ignored while downloading and for a mandatory update.
        AlertDialog(
            onDismissRequest = { if (!downloading && !update.mandatory) Updater.dismiss() },   // поки качаємо — не закрити
            title = { Text("Доступне оновлення", color = C.navy, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("Версія ${update.version}", color = C.muted, fontSize = 13.sp)
                    // Blank notes skip both the spacer and the text, so the version line stands
                    // alone.
                    if (update.notes.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(update.notes, color = C.navy, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                    if (downloading) {
                        Spacer(Modifier.height(14.dp))
                        // The progress value is a percentage, so 45 fills 0.45 of the bar's width.
                        LinearProgressIndicator(
                            progress = { Updater.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = C.blue
                        )
                        Text(
                            "Завантаження… ${Updater.progress}%",
                            color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { Updater.downloadAndInstall(this) },
                    enabled = !downloading,
                    colors = ButtonDefaults.buttonColors(containerColor = C.blue)
                ) { Text("Оновити") }
            },
            dismissButton = {
                if (!update.mandatory && !downloading) {
                    // Offered only for an optional update with no download running, which matches
                    // the guard in onDismissRequest.
                    TextButton(onClick = { Updater.dismiss() }) { Text("Пізніше", color = C.muted) }
                }
            }
        )
    }

    // ───────────────────────── SPLASH ─────────────────────────

    @Composable
    fun SplashScreen() {
        // The gradient runs top to bottom from white through pale blue to the brand blue, so the
        // white footer text sits on the blue end.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.White, Color(0xFFEAF3FF), C.blue))),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                BridaLinLogo(40.dp, brandSize = 28, showSubtitle = true)
                Spacer(Modifier.height(36.dp))
                UkrVpnTitle(46)
                Text(
                    "Вільний інтернет\nу будь-якій точці світу", color = C.navy,
                    fontSize = 17.sp, textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(36.dp))
                // Box stacks its children, so the white shield is drawn over the flag, with both
                // centered.
                Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                    UaFlag(110.dp)
                    Icon(Icons.Outlined.Shield, null, Modifier.size(64.dp), tint = Color.White)
                }
                Spacer(Modifier.height(48.dp))
                Text("Продукт холдингу Brightlane.example", color = Color.White, fontSize = 13.sp)
            }
        }
    }

    // ───────────────────────── LOGIN ─────────────────────────

    @Composable
    fun LoginScreen() {
        // Prefilled from the controller's stored email, while the password always starts empty.
        // Plain remember keeps these values only while the login screen stays composed.
        var email by remember { mutableStateOf(VpnController.email) }
        var password by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        // While a request is outstanding, this flag disables the button and swaps its label.
        var loading by remember { mutableStateOf(false) }

        Column(
            Modifier
                .fillMaxSize()
                .background(C.bg)
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BridaLinLogo(32.dp, brandSize = 22, showSubtitle = true)
            Spacer(Modifier.height(40.dp))
            UkrVpnTitle(40)
            Text(
                "Українська IP-адреса для банків, Дії та сервісів за кордоном. Увійдіть акаунтом Brightlane.",
                color = C.muted, fontSize = 15.sp
            )
            Spacer(Modifier.height(24.dp))

            OutlinedTextField(
                value = email, onValueChange = { email = it },
                label = { Text("Email") }, singleLine = true, shape = RoundedCornerShape(14.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                label = { Text("Пароль") }, singleLine = true, shape = RoundedCornerShape(14.dp),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            // error is a delegated var, so the null check gives no smart cast, and !! reads the
            // value again.
            if (error != null) Text(error!!, color = Color(0xFFD64545), modifier = Modifier.padding(top = 10.dp))
            Spacer(Modifier.height(20.dp))

            // A blank email or an empty password stops here with a message, and no request is
            // sent. The password is checked with isEmpty, so a password of spaces passes, and the
            // email is trimmed before sending. The callback resets loading and puts whatever it
            // receives into error, so a null clears the message.
            Button(
                onClick = {
                    if (email.isBlank() || password.isEmpty()) { error = "Введіть email і пароль"; return@Button }
                    loading = true; error = null
                    VpnController.login(email.trim(), password) { err -> loading = false; error = err }
                },
                enabled = !loading, shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = C.blue),
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) { Text(if (loading) "Вхід…" else "Увійти", fontSize = 16.sp) }

            Text("Немає акаунта?", color = C.muted, fontSize = 15.sp, modifier = Modifier.padding(top = 20.dp))
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { open("https://brightlane.example/register") },
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEAF2FE), contentColor = C.blue),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Зареєструватись в адмін панелі", fontSize = 15.sp) }
        }
    }

    // ───────────────────────── APP SHELL ─────────────────────────

    @Composable
    fun AppShell() {
        // Plain remember, not rememberSaveable: the tab resets to HOME when the activity is
        // recreated or the shell leaves composition.
        var tab by remember { mutableStateOf(Tab.HOME) }
        Scaffold(
            containerColor = C.bg,
            bottomBar = {
                NavigationBar(containerColor = Color.White) {
                    // Each item is selected by comparing it with tab and sets tab on tap. There is
                    // no back stack between tabs.
                    NavigationBarItem(selected = tab == Tab.HOME,
                        onClick = { tab = Tab.HOME },
                        icon = { Icon(Icons.Outlined.Shield, null) }, label = { Text("Головна") })
                    NavigationBarItem(selected = tab == Tab.SERVERS,
                        onClick = { tab = Tab.SERVERS },
                        icon = { Icon(Icons.Outlined.Dns, null) }, label = { Text("Сервери") })
                    NavigationBarItem(selected = tab == Tab.JOURNAL,
                        onClick = { tab = Tab.JOURNAL },
                        icon = { Icon(Icons.Outlined.Description, null) }, label = { Text("Журнал") })
                    NavigationBarItem(selected = tab == Tab.PROFILE,
                        onClick = { tab = Tab.PROFILE },
                        icon = { Icon(Icons.Outlined.Person, null) }, label = { Text("Профіль") })
                }
            }
        ) { pad ->
            Box(Modifier.padding(pad)) {
                // Only the chosen screen is composed. State remembered inside the others, such as
                // the journal list and the profile switch, is rebuilt from VpnController when
                // their tab opens again.
                when (tab) {
                    // The header's settings icon switches to the profile tab rather than opening a
                    // separate screen.
                    Tab.HOME -> HomeScreen(onSettings = { tab = Tab.PROFILE })
                    Tab.SERVERS -> ServersScreen()
                    Tab.JOURNAL -> JournalScreen()
                    Tab.PROFILE -> ProfileScreen()
                }
            }
        }
    }

    // ───────────────────────── HOME ─────────────────────────

    @Composable
    fun HomeScreen(onSettings: () -> Unit) {
        // Both flags come from the controller's phase. Any other phase leaves both false, and the
        // screen shows the disconnected layout.
        val connected = VpnController.phase == VpnController.Phase.CONNECTED
        val connecting = VpnController.phase == VpnController.Phase.CONNECTING

        // Ticks once a second while connected, so the time since the controller's connectedSince,
        // which outlives this tab, keeps running.
        val now by produceState(System.currentTimeMillis(), connected) {
            // The connected in the loop is the value captured at this composition. The loop stops
            // because produceState cancels and restarts its producer when the connected key
            // changes, not because the condition turns false. After a disconnect the restarted
            // producer skips the loop, and now keeps its last value.
            while (connected) { value = System.currentTimeMillis(); delay(1000) }
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Шапка
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                BridaLinLogo(28.dp, brandSize = 20)
                // The description reads as the profile because tapping the icon calls onSettings,
                // which switches tabs.
                IconButton(onClick = onSettings) {
                    Icon(Icons.Outlined.Settings, contentDescription = "Профіль", tint = C.muted)
                }
            }

            Spacer(Modifier.height(10.dp))
            UkrVpnTitle(34)
            Text(
                "Безпечний доступ до інтернету\nз будь-якої точки світу", color = C.muted,
                fontSize = 14.sp, textAlign = TextAlign.Center
            )

            // ВЕЛИКА кнопка увімкнення
            PowerButton(isOn = connected, isBusy = connecting, onClick = {
                if (connected) VpnController.disconnect() else connect()
            })

            // CONNECTING is checked first, so its label wins. Only CONNECTED uses the green color;
            // every other phase shows blue.
            Text(
                if (connecting) "Підключення…" else if (connected) "Підключено" else "Підключитися",
                fontSize = 24.sp, fontWeight = FontWeight.Bold,
                color = if (connected) C.greenDeep else C.blue
            )
            Text(
                if (connected) "Ваш інтернет під захистом UKR VPN"
                else "Натисніть, щоб отримати українську IP-адресу", color = C.muted,
                fontSize = 14.sp, textAlign = TextAlign.Center
            )
            // Any error left in the controller, for example after a refused VPN consent, stays
            // visible until the controller clears it.
            if (VpnController.error != null) {
                Text(VpnController.error!!, color = Color(0xFFD64545), fontSize = 14.sp,
                    modifier = Modifier.padding(top = 8.dp), textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(18.dp))

            // Only the subtitle depends on the connection; the card itself is the same in both
            // states.
            ServerCard(
                sub = if (connected) "Київський сервер" else "Найшвидший сервер"
            )

            Spacer(Modifier.height(12.dp))

            // Connected shows a live duration row; otherwise a fixed status card is shown with
            // four feature tiles below it.
            if (connected) {
                Card {
                    InfoRowUi("Статус", "Підключено", Color(0xFF1E9E63))
                    HorizontalDivider(color = C.line)
                    InfoRowUi("Протокол", "WireGuard", C.navy)
                    HorizontalDivider(color = C.line)
                    // Elapsed time comes from the ticker above. For example, now minus
                    // connectedSince of 3 725 000 ms renders 01:02:05.
                    InfoRowUi("Час підключення", fmt(now - VpnController.connectedSince), C.navy)
                }
            } else {
                Card {
                    InfoRowUi("Статус", "Відключено", C.muted)
                    HorizontalDivider(color = C.line)
                    InfoRowUi("Протокол", "WireGuard", C.navy)
                    HorizontalDivider(color = C.line)
                    InfoRowUi("Netflix", "Працює", Color(0xFF1E9E63))
                }
                Spacer(Modifier.height(16.dp))
                // Each tile has weight 1f, so the four share the row width equally.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Feature(Icons.Outlined.Shield, "Захист\nваших даних", Modifier.weight(1f))
                    Feature(Icons.Outlined.Language, "Українські\nсервіси", Modifier.weight(1f))
                    Feature(Icons.Outlined.Bolt, "Висока\nшвидкість", Modifier.weight(1f))
                    Feature(Icons.Outlined.AllInclusive, "Без лімітів\nтрафіку", Modifier.weight(1f))
                }
            }

            Spacer(Modifier.height(20.dp))
            Text("UKR VPN — продукт холдингу", color = C.muted, fontSize = 12.sp)
            BridaLinLogo(22.dp, brandSize = 16)
            Spacer(Modifier.height(16.dp))
        }
    }

    // ───────────────────────── СЕРВЕРИ ─────────────────────────

    @Composable
    fun ServersScreen() {
        // Static screen with one fixed server entry and no selection or state.
        Column(Modifier.fillMaxSize().padding(20.dp), horizontalAlignment = Alignment.Start) {
            Text("Сервери", color = C.navy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    UaFlag(28.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Україна", color = C.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text("Київ · WireGuard", color = C.muted, fontSize = 12.sp)
                    }
                    // The rounded clip comes before the background, so the pale fill takes the
                    // rounded shape.
                    Box(
                        Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFFEDFFF3))
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) { Text("в мережі", color = Color(0xFF1E9E63), fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(
                "Інші країни з’являться згодом. Зараз UKR VPN дає українську IP-адресу — для банків, Дії та українських сервісів, коли ви за кордоном.",
                color = C.muted, fontSize = 14.sp
            )
        }
    }

    // ───────────────────────── ЖУРНАЛ ─────────────────────────

    @Composable
    fun JournalScreen() {
        // Read once when the journal is first composed. Sessions recorded while this tab stays
        // open do not appear until the tab is opened again.
        var sessions by remember { mutableStateOf(VpnController.sessions()) }
        // Created once and kept across recompositions instead of being built on every pass. It
        // prints day.month and 24-hour time with the Ukrainian locale.
        val df = remember { SimpleDateFormat("dd.MM HH:mm", Locale("uk")) }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Журнал підключень", color = C.navy, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(12.dp))

            // With no sessions, only this line and the heading show, and the clear button is
            // hidden too.
            if (sessions.isEmpty()) {
                Text("Підключень ще не було.", color = C.muted)
            }
            for (s in sessions) {
                Card(Modifier.padding(bottom = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            if (s.ok) Icons.Outlined.CheckCircle else Icons.Outlined.Error,
                            null, tint = if (s.ok) Color(0xFF1E9E63) else Color(0xFFD64545)
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(df.format(Date(s.timestamp)), color = C.navy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            // A session with zero duration shows only its time. The byte count is
                            // added only when positive, so 3 725 000 ms and 1536 bytes give
                            // "01:02:05 · 1.5 KB" after the label.
                            if (s.durationMs > 0)
                                Text("Тривалість: ${fmt(s.durationMs)}${if (s.bytes > 0) " · ${humanBytes(s.bytes)}" else ""}",
                                    color = C.muted, fontSize = 12.sp)
                        }
                        Text(if (s.ok) "OK" else "Помилка", fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            color = if (s.ok) Color(0xFF1E9E63) else Color(0xFFD64545))
                    }
                }
            }
            // Clearing tells the controller and also empties the local list, because the list is
            // not read again after the first composition.
            if (sessions.isNotEmpty()) {
                Button(onClick = { VpnController.clearJournal(); sessions = emptyList() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEAF2FE), contentColor = C.blue),
                    modifier = Modifier.fillMaxWidth()) { Text("Очистити журнал") }
            }
        }
    }

    // ───────────────────────── ПРОФІЛЬ ─────────────────────────

    @Composable
    fun ProfileScreen() {
        // A local copy drives the switch. Each toggle updates it and persists through
        // VpnController.autoConnect, so the two stay in step.
        var auto by remember { mutableStateOf(VpnController.autoConnect) }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Профіль", color = C.navy, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // Shows whatever email the controller holds; this screen does not check whether it is
            // present.
            Text(VpnController.email, color = C.muted)

            Spacer(Modifier.height(18.dp))
            Text("VPN", color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Card {
                Column {
                    SettingRow("Автопідключення", "Підключатися при запуску додатку", trailing = {
                        Switch(checked = auto, onCheckedChange = { auto = it; VpnController.autoConnect = it })
                    })
                    HorizontalDivider(color = C.line)
                    SettingRow("Протокол", "WireGuard")
                    HorizontalDivider(color = C.line)
                    SettingRow("Сервер", "Україна · Київ")
                    HorizontalDivider(color = C.line)
                    // The kill switch is not toggled here. The row only opens the system VPN
                    // settings screen through openVpnSettings().
                    SettingRow("Kill Switch", "Блокувати інтернет без VPN — системні налаштування Android",
                        onClick = { openVpnSettings() })
                }
            }

            Spacer(Modifier.height(18.dp))
            Text("Про додаток", color = C.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Card {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CloudMark(34.dp)
                        Spacer(Modifier.width(10.dp))
                        Column {
                            UkrVpnTitle(20)
                            Text("Версія 1.1.1", color = C.muted, fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The site, mail and phone rows all go through open(), so a missing handler
                    // app makes the tap do nothing.
                    SettingRow("Сайт", "brightlane.example",
                        onClick = { open("https://brightlane.example") },
                        trailing = { Icon(Icons.Outlined.ChevronRight, null, tint = C.muted) })
                    SettingRow("Підтримка", "support@brightlane.example",
                        onClick = { open("mailto:support@brightlane.example") },
                        trailing = { Icon(Icons.Outlined.ChevronRight, null, tint = C.muted) })
                    SettingRow("Телефон", "0 800 000 000",
                        onClick = { open("tel:0800000000") },
                        trailing = { Icon(Icons.Outlined.ChevronRight, null, tint = C.muted) })
                }
            }

            Spacer(Modifier.height(20.dp))
            // Only calls the controller; the screen that follows is not chosen in this method.
            Button(onClick = { VpnController.logout() },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFDECEC), contentColor = Color(0xFFD64545)),
                shape = RoundedCornerShape(25.dp),
                modifier = Modifier.fillMaxWidth().height(50.dp)) { Text("Вийти") }
            Spacer(Modifier.height(16.dp))
        }
    }
}

// Тривалість у вигляді ГГ:ХХ:СС.
private fun fmt(ms: Long): String {
    // Truncates to whole seconds, so 1999 ms counts as 1. Hours are not capped at 24, and more
    // than 99 hours prints more digits. For example, 3 725 000 ms gives 3725 s, which is 1 h with
    // 125 s left, then 2 min and 5 s, shown as 01:02:05.
    val s = (ms / 1000).toInt()
    return "%02d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
}

/**
 * Uses binary units in steps of 1024, checked smallest first, with one decimal up to MB and two
 * for GB. For example, 1536 gives 1.5 KB and 5 242 880 gives 5.0 MB. The GB bound is a Long
 * literal, while the smaller bounds fit in Int. format uses the default locale, so the decimal
 * mark can be a comma.
 */
private fun humanBytes(b: Long): String = when {
    b < 1024 -> "$b B"
    b < 1024 * 1024 -> "${"%.1f".format(b / 1024f)} KB"
    b < 1024L * 1024 * 1024 -> "${"%.1f".format(b / (1024f * 1024))} MB"
    else -> "${"%.2f".format(b / (1024f * 1024 * 1024))} GB"
}

/**
 * One value per bottom-bar item. AppShell's when has a branch for every value, so a new value
 * needs a new branch there as well as a NavigationBarItem.
 */
enum class Tab { HOME, SERVERS, JOURNAL, PROFILE }

// --- Рядок картки стану: підпис ліворуч, значення його кольором праворуч ---
@Composable
fun InfoRowUi(label: String, value: String, color: Color) {
    // SpaceBetween pins the label to the left edge and the value to the right, and only the value
    // takes the caller's color.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = C.muted, fontSize = 14.sp)
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
