package ua.bridalin.vpn.ui

import androidx.compose.ui.graphics.Color

object C {
    /**
     * Each value packs ARGB, so the leading 0xFF keeps every color fully opaque.
     */
    val Navy = Color(0xFF0F1E3D)
    val Blue = Color(0xFF1E7BF2)
    val BlueDeep = Color(0xFF1252C9)
    val Sky = Color(0xFF34B3FF)
    val Green = Color(0xFF22C55E)
    val GreenDeep = Color(0xFF16A34A)
    val Muted = Color(0xFF6B7A99)
    val Line = Color(0xFFE3EAF5)
    val Bg = Color(0xFFF5F8FD)
    val Card = Color.White
    val UaBlue = Color(0xFF0057B7)
    val UaYellow = Color(0xFFFFD700)
}
