/*
 * Top-level composable that chooses the splash, login or main shell screen from a local splash
 * flag and VpnController's login state, then adds the update dialog.
 */
package ua.bridalin.vpn

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

class AppContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        val splash = remember { mutableStateOf(true) }
        // Show the splash briefly, then check for updates and auto-connect if enabled.
        LaunchedEffect(Unit) { delay(1200); splash.value = false; Updater.check(); if (VpnController.loggedIn && VpnController.autoConnect) activity.connect() }
        if (splash.value) {
            activity.SplashScreen()
        } else if (!VpnController.loggedIn) {
            activity.LoginScreen()
        } else {
            activity.AppShell()
        }
        // This sits outside the if/else, so the update dialog can appear over either the login or
        // the shell screen.
        if (!splash.value) activity.UpdateDialog()
    }
}
