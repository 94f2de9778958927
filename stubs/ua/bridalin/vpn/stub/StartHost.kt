package ua.bridalin.vpn.stub

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ua.bridalin.vpn.MainActivity

/**
 * The start: Robolectric stands in for the Android device that hosts the app. This starts the
 * server stand-in with one account (-Daccount.email, -Daccount.password), points the app at it,
 * runs the real MainActivity, lets it run past the splash and saves a PNG of the screen to
 * target/screens/start.png. Run by the README's start command; `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartHost {
    @Test
    fun start() {
        val server = StubServer(System.getProperty("account.email", "demo@brightlane.example"),
            System.getProperty("account.password", "demo12345")).start()
        System.setProperty("ukrvpn.server", server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(30) { Thread.sleep(100); looper.idleFor(Duration.ofMillis(100)) }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        looper.idle()
        val file = File("target/screens/start.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
        server.stop()
    }
}
