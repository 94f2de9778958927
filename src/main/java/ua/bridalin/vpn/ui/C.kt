/*
 * Holds the app's fixed Compose colors as values on a single shared object, which UI code reads by
 * name.
 */
package ua.bridalin.vpn.ui

import androidx.compose.ui.graphics.Color

object C {
    /**
     * Each literal is ARGB, and its leading FF makes the color fully opaque.
     */
    val navy = Color(0xFF0F1E3D)
    val blue = Color(0xFF1E7BF2)
    val blueDeep = Color(0xFF1252C9)
    val sky = Color(0xFF34B3FF)
    val green = Color(0xFF22C55E)
    val greenDeep = Color(0xFF16A34A)
    val muted = Color(0xFF6B7A99)
    val line = Color(0xFFE3EAF5)
    val bg = Color(0xFFF5F8FD)
    val card = Color.White
    val uaBlue = Color(0xFF0057B7)
    val uaYellow = Color(0xFFFFD700)
}
