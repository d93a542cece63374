/*
 * Runs MainActivity under Robolectric. It checks that saved settings appear in the spinners and
 * switches, that changes write exactly the expected keys to AppState.prefs, that the status
 * follows AppState while the screen is resumed, and that permissions and the accessibility
 * settings are asked for. Views are collected in view-tree order, so the destructuring below
 * depends on the order in which MainActivity adds them.
 */
package es.talveren

import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs get() = AppState.prefs(Host.app)
    private val screen = Robolectric.buildActivity(MainActivity::class.java)

    private inline fun <reified T : View> views() = Host.views(screen.get().window.decorView).filterIsInstance<T>()

    private fun shown() = views<TextView>().joinToString("\n") { it.text }

    @Test
    fun configuresEverySetting() {
        // 25 is KEYCODE_VOLUME_DOWN, so the button spinner must show Bajar volumen.
        prefs.edit().putInt("button", 25).putInt("presses", 3).putString("quality", "720p").putBoolean("audio", true).apply()
        screen.setup()
        val (button, presses, interval, quality) = views<Spinner>()
        assertEquals(listOf("Bajar volumen", "3", "400 ms", "720p"), listOf(button, presses, interval, quality).map { it.selectedItem })
        assertEquals(listOf(false, true, false, false), views<Switch>().map { it.isChecked })
        assertTrue(shown().contains("3 toque(s) · bajar volumen"))

        // Each click flips a switch, so the map below expects enabled, front and torch on and
        // audio off.
        views<Switch>().forEach { it.performClick() }
        button.setSelection(0)
        presses.setSelection(4)
        interval.setSelection(8)
        quality.setSelection(3)
        // Runs the main looper so the spinners deliver their new selections to the listeners
        // before prefs are read.
        ShadowLooper.idleMainLooper()
        assertEquals(mapOf("enabled" to true, "audio" to false, "front" to true, "torch" to true, "button" to 24,
            "presses" to 5, "interval" to 600, "quality" to "2160p"), prefs.all)
        assertTrue(shown().contains("5 toque(s) · subir volumen"))
    }

    @Test
    fun showsTheStatusWhileInFront() {
        screen.setup()
        assertSame(screen.get(), AppState.visible)
        AppState.busy = true
        AppState.accessibility = false
        AppState.log("Preparando cámara…")
        // Advances 500 ms so the ticker refreshes the texts with the new AppState values.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(shown().contains("Estado: preparando\nPreparando cámara…\nLinterna: apagada\nServicio de accesibilidad: desactivado"))
        // Connecting calls refresh on the visible screen directly, so no looper time is needed.
        Host.shortcut()
        assertTrue(shown().contains("Servicio de accesibilidad: activado"))
        screen.pause()
        assertNull(AppState.visible)
        AppState.busy = false
    }

    @Test
    fun asksForPermissionsAndLeadsToAccessibilitySettings() {
        screen.setup()
        // All three permissions are expected, so this holds only when the emulated SDK is Android
        // 13 or newer.
        assertEquals(Host.permissions.toList(), shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.toList())
        views<Button>().last().performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen.get()).nextStartedActivity.action)
    }
}
