/*
 * Stateless Jetpack Compose building blocks for the app's screens, plus plain functions that
 * format speed, data size and elapsed time as Ukrainian text. The drawn marks (cloud and flag)
 * paint on a Canvas sized by the caller, and the logo and server row reuse them. PowerButton holds
 * no on/off state of its own: the caller passes isOn and isBusy and reacts to onClick, and the
 * button derives its colour fades and ring animation from those flags. Card, ServerCard and
 * SettingRow make themselves clickable only when a callback is given. The formatters need no
 * composition and can be called anywhere.
 */
package ua.bridalin.vpn.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// --- Знак-хмарка: SVG-шлях у полі 32x32, масштабований до розміру ---
@Composable
fun CloudMark(size: Dp) {
    val path = PathParser().parsePathString("M9 22a6 6 0 0 1 .6-11.97A8 8 0 0 1 25 12.5 5.5 5.5 0 0 1 23.5 22H9Z").toPath()
    Canvas(Modifier.size(size)) {
        // One path unit becomes s pixels, so a 64 px canvas gives s = 2. Only the width is read,
        // which relies on Modifier.size making the canvas square.
        val s = this.size.width / 32f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // The gradient offsets are drawn inside the transform, so they are in the same 32-unit
            // space as the path and scale with it.
            drawPath(path = path, brush = Brush.linearGradient(listOf(Color(0xFF5B9DFF), Color(0xFF2563EB)), Offset(6f, 6f), Offset(26f, 24f)))
        }
    }
}

// --- BridaLin лого: хмарка + "Cloud" navy + "Axis" blue ---
@Composable
fun BridaLinLogo(size: Dp = 30.dp, brandSize: Int = 20, showSubtitle: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CloudMark(size)
        Spacer(Modifier.width(6.dp))
        Column {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = C.navy)) { append("Cloud") }
                    withStyle(SpanStyle(color = C.blue)) { append("Axis") }
                },
                fontSize = brandSize.sp, fontWeight = FontWeight.ExtraBold,
            )
            if (showSubtitle) Text("Хмарні рішення для вашого бізнесу", color = C.muted, fontSize = 10.sp)
        }
    }
}

// --- Заголовок "UKR VPN": navy + blue ---
@Composable
fun UkrVpnTitle(fontSize: Int = 38) {
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = C.navy)) { append("UKR ") }
            withStyle(SpanStyle(color = C.blue)) { append("VPN") }
        },
        fontSize = fontSize.sp, fontWeight = FontWeight.Black,
    )
}

// --- Прапор України (синій+жовтий) ---
@Composable
fun UaFlag(size: Dp) {
    // The circle clip trims the two full-width rectangles into a round flag: the top half is
    // filled with uaBlue and the bottom half with uaYellow.
    Canvas(Modifier.size(size).clip(CircleShape)) {
        drawRect(C.uaBlue, size = androidx.compose.ui.geometry.Size(this.size.width, this.size.height / 2))
        drawRect(C.uaYellow, topLeft = Offset(0f, this.size.height / 2), size = androidx.compose.ui.geometry.Size(this.size.width, this.size.height / 2))
    }
}

// --- Кнопка увімкнення: синя -> зелена (стан+мікроанімації) ---
@Composable
fun PowerButton(isOn: Boolean, isBusy: Boolean, onClick: () -> Unit) {
    // When isOn flips, both the main and the deep colour fade over 500 ms. The deep colour is used
    // as the bottom of the button's gradient.
    val color by animateColorAsState(if (isOn) C.green else C.blue, tween(500), label = "c")
    val deep by animateColorAsState(if (isOn) C.greenDeep else C.blueDeep, tween(500), label = "d")
    val anim = rememberInfiniteTransition(label = "p")
    // wave climbs from 0 to 1 and jumps back to 0. One cycle takes 900 ms while busy and 2400 ms
    // otherwise.
    val wave by anim.animateFloat(0f, 1f, infiniteRepeatable(tween(if (isBusy) 900 else 2400, easing = LinearEasing), RepeatMode.Restart), label = "w")
    Box(Modifier.size(250.dp), contentAlignment = Alignment.Center) {
        // хвилі (ripple) — завжди, швидший темп під час busy
        Canvas(Modifier.size(250.dp)) {
            val maxR = size.minDimension / 2
            // The two rings are half a cycle apart and each grows from 62% to 100% of maxR while
            // fading out. At wave = 0.7, ring 0 has t = 0.7, radius 0.886·maxR and alpha 0.066,
            // while ring 1 has t = 0.2, radius 0.696·maxR and alpha 0.176.
            repeat(2) { i ->
                val t = ((wave + i * 0.5f) % 1f)
                val r = maxR * (0.62f + t * 0.38f)
                drawCircle(color.copy(alpha = 0.22f * (1f - t)), radius = r, style = Stroke(width = 6f))
            }
            // The canvas is 250 dp, so maxR is 125 dp and this halo is 90 dp, 10 dp wider than the
            // 80 dp button radius. The rings start at 77.5 dp, just under the button's edge, and
            // the button is drawn after the canvas so it covers them.
            drawCircle(color.copy(alpha = 0.10f), radius = maxR * 0.72f)
        }
        // shadow comes before clip so the shadow is not cut off. clickable comes after clip so the
        // touch ripple stays round, and it is disabled while busy so taps are ignored then.
        Box(
            Modifier.size(160.dp)
                .shadow(18.dp, CircleShape, ambientColor = color, spotColor = color)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(color, deep)))
                .border(6.dp, Color.White.copy(alpha = 0.55f), CircleShape)
                .clickable(enabled = !isBusy) { onClick() },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.PowerSettingsNew, null, Modifier.size(72.dp), tint = Color.White) }
    }
}

// --- Карта-плитка ---
@Composable
fun Card(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // The click handler is added before padding, so the whole card, padding included, responds to
    // taps while the content stays inset by 16 dp.
    Column(
        modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .background(C.card)
            .border(1.dp, C.line, RoundedCornerShape(18.dp))
            .let { if (onClick != null) it.clickable(onClick = onClick) else it }
            .padding(16.dp)
    ) { content() }
}

// --- Рядок сервера: прапор + назва + підпис ---
@Composable
fun ServerCard(sub: String, onClick: (() -> Unit)? = null) {
    Card(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UaFlag(44.dp)
            Spacer(Modifier.width(14.dp))
            // The weighted column takes the free width, which pushes the arrow to the right edge.
            Column(Modifier.weight(1f)) {
                Text("Україна", color = C.navy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(sub, color = C.muted, fontSize = 13.sp)
            }
            if (onClick != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = C.muted)
        }
    }
}

// --- Фіча (акцентна іконка+текст) ---
@Composable
fun Feature(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(52.dp).clip(CircleShape).background(Color(0xFFEAF2FE)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(26.dp), tint = C.blue)
        }
        // A Spacer with 3 dp padding on every side measures 6 dp, which leaves a 6 dp gap between
        // the icon and the label.
        Spacer(Modifier.padding(3.dp))
        Text(label, color = C.navy, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 15.sp)
    }
}

// --- Стат-клітинка (іконка + підпис + значення) ---
@Composable
fun StatCell(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, value: String, modifier: Modifier = Modifier) {
    Row(modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = C.muted)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(label, color = C.muted, fontSize = 11.sp)
            Text(value, color = C.navy, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// --- Рядок меню: заголовок, підпис і хвостовий елемент ---
@Composable
fun SettingRow(title: String, subtitle: String? = null, onClick: (() -> Unit)? = null, trailing: @Composable (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight keeps a long title from squeezing out the trailing element.
        Column(Modifier.weight(1f)) {
            Text(title, color = C.navy, fontSize = 16.sp)
            if (subtitle != null) Text(subtitle, color = C.muted, fontSize = 12.sp)
        }
        // A given trailing element always replaces the arrow. The arrow appears only on a
        // clickable row that has no trailing element.
        if (trailing != null) trailing()
        else if (onClick != null) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = C.muted)
    }
}

/**
 * Thresholds are decimal: 1_500_000 gives "1.5 Мбіт/с" and 12_345 gives "12 Кбіт/с". String.format
 * uses the default locale, so the decimal separator may be a comma.
 */
fun fmtBps(bps: Long): String = when {
    bps >= 1_000_000 -> "%.1f Мбіт/с".format(bps / 1_000_000.0)
    bps >= 1_000 -> "%.0f Кбіт/с".format(bps / 1_000.0)
    else -> "$bps біт/с"
}
/**
 * Thresholds are binary (1 KB = 1024 bytes): 1_572_864 gives "1.5 МБ". Zero and negative values
 * fall through to the plain byte branch.
 */
fun fmtBytes(b: Long): String = when {
    b >= 1_073_741_824 -> "%.2f ГБ".format(b / 1_073_741_824.0)
    b >= 1_048_576 -> "%.1f МБ".format(b / 1_048_576.0)
    b >= 1_024 -> "%.0f КБ".format(b / 1_024.0)
    else -> "$b Б"
}
/**
 * Milliseconds are truncated to whole seconds and the hours never wrap at 24. For example,
 * 3_725_000 gives "01:02:05" and 90_000_000 gives "25:00:00".
 */
fun fmtDur(ms: Long): String = "%02d:%02d:%02d".format(ms / 1000 / 3600, ms / 1000 / 60 % 60, ms / 1000 % 60)
