/*
 * Feeds KeyEvents to ShortcutService.onKeyEvent through Host.call, with a clock in time that the
 * test moves by hand. It checks which taps complete the shortcut and which START or STOP intent
 * goes to RecordingService. Each test starts with the service connected, the shortcut enabled, and
 * recording and busy cleared. The other settings stay at their defaults until a test writes them.
 */
package es.talveren

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutServiceTest {
    private lateinit var service: ShortcutService
    /**
     * The down time and event time of every KeyEvent. Only tap and the tests advance it, so the
     * gaps between taps are exact.
     */
    private var time = 1000L
    private val prefs get() = AppState.prefs(Host.app)
    private val started get() = shadowOf(Host.app).nextStartedService

    @Before
    fun connect() {
        AppState.recording = false
        AppState.busy = false
        service = Host.shortcut()
        prefs.edit().putBoolean("enabled", true).apply()
    }

    private fun key(action: Int, code: Int, repeat: Int = 0, flags: Int = 0) =
        Host.call(service, "onKeyEvent", KeyEvent(time, time, action, code, repeat, 0, 0, 0, flags)) as Boolean

    /** A tap: down, up after [length] ms, and [pause] ms until the next. Returns whether the up was consumed. */
    private fun tap(code: Int = KeyEvent.KEYCODE_VOLUME_UP, length: Long = 50, pause: Long = 250): Boolean {
        // Every down here must pass through unconsumed; only the up that completes a run is
        // consumed.
        assertFalse(key(KeyEvent.ACTION_DOWN, code))
        time += length
        return key(KeyEvent.ACTION_UP, code).also { time += pause }
    }

    @Test
    fun twoTapsToggleRecording() {
        assertTrue(AppState.accessibility)
        assertFalse(tap())
        // The second tap completes the run at the default count and sends START, since nothing is
        // recording.
        assertTrue(tap())
        val start = started
        assertEquals("START", start.action)
        assertEquals(RecordingService::class.java.name, start.component!!.className)
        // With recording set, the next completed run sends STOP instead.
        AppState.recording = true
        assertFalse(tap())
        assertTrue(tap())
        assertEquals("STOP", started.action)
        service.onUnbind(null)
        assertFalse(AppState.accessibility)
    }

    @Test
    fun brokenRunsStartOver() {
        // Each entry breaks the sequence: a held key repeating, a canceled up, a 300 ms press, a
        // gap of 400 + 100 ms, and a switch to the other volume key.
        val broken = listOf<() -> Unit>(
            { key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP); key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1); key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP) },
            { key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP); key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, flags = KeyEvent.FLAG_CANCELED) },
            { tap(length = 300, pause = 0) },
            { tap(pause = 400) },
            { tap(pause = 0); tap(KeyEvent.KEYCODE_VOLUME_DOWN, pause = 0) },
        )
        for (run in broken) {
            // Runs are a second apart, so none carries over into the next.
            time += 1000
            run()
            time += 100
            assertFalse(tap())
        }
        assertNull(started)
    }

    @Test
    fun settingsDecideWhatCompletesTheShortcut() {
        assertFalse(tap())
        // Unrelated keys pass through and leave the run intact.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        assertTrue(tap())
        prefs.edit().putInt("button", KeyEvent.KEYCODE_VOLUME_DOWN).putInt("presses", 3).putInt("interval", 600).apply()
        // 500 ms pauses stay under the new 600 ms interval.
        assertFalse(tap(KeyEvent.KEYCODE_VOLUME_DOWN, pause = 500))
        assertFalse(tap(KeyEvent.KEYCODE_VOLUME_DOWN, pause = 500))
        assertTrue(tap(KeyEvent.KEYCODE_VOLUME_DOWN))
        // A change between taps restarts the count.
        assertFalse(tap(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(tap(KeyEvent.KEYCODE_VOLUME_DOWN))
        prefs.edit().putInt("presses", 2).apply()
        assertFalse(tap(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertTrue(tap(KeyEvent.KEYCODE_VOLUME_DOWN))
        prefs.edit().putBoolean("enabled", false).apply()
        assertFalse(tap(KeyEvent.KEYCODE_VOLUME_DOWN))
        assertFalse(tap(KeyEvent.KEYCODE_VOLUME_DOWN))
    }
}
