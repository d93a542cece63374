/*
 * The README's start, not part of the test run: under Robolectric, the host's part (Host), then
 * the app opened from its launcher icon. It writes target/screen.png and prints the screen's texts.
 */
package es.talveren

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Host.phone()
        Host.shortcut()
        val launch = Host.app.packageManager.getLaunchIntentForPackage(Host.app.packageName)
        val screen = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(Host.views(screen).filterIsInstance<TextView>().joinToString("\n") { it.text })
    }
}
