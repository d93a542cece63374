/*
 * Decides whether a key event finishes the configured shortcut. It rereads the key, tap count,
 * interval and on/off switch from preferences on each call, passes matching volume-key events to a
 * DoublePressDetector, and returns true only for an event it consumes.
 */
package es.talveren

import android.content.SharedPreferences
import android.view.KeyEvent

class ShortcutInput {
    private val detector = DoublePressDetector()
    private var configuration = ""

    fun accept(event: KeyEvent, prefs: SharedPreferences): Boolean {
        val keyCode = prefs.getInt("button", KeyEvent.KEYCODE_VOLUME_UP)
        // Stored values are clamped to 1–5 taps and a 200–800 ms gap; for example, a stored 1000
        // becomes 800.
        val required = prefs.getInt("presses", 2).coerceIn(1, 5)
        val interval = prefs.getInt("interval", 400).coerceIn(200, 800)
        val current = "$keyCode/$required/$interval/${prefs.getBoolean("enabled", false)}"
        // Any settings change discards taps counted under the old settings.
        if (configuration != current) {
            detector.reset()
            configuration = current
        }

        // When the shortcut is switched off, no key is consumed.
        if (!prefs.getBoolean("enabled", false)) {
            detector.reset()
            return false
        }
        if (keyCode !in listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) return false
        if (event.keyCode != keyCode) {
            // Pressing the other volume key breaks a run in progress; unrelated keys leave it
            // intact.
            if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) detector.reset()
            return false
        }
        if (event.action == KeyEvent.ACTION_DOWN) detector.down(event.eventTime, event.repeatCount)
        // Only the key-up that completes the configured tap sequence is consumed.
        return event.action == KeyEvent.ACTION_UP &&
            detector.up(event.eventTime, interval.toLong(), event.isCanceled, required)
    }

    /**
     * Clearing configuration makes the next accept() treat the settings as new.
     */
    fun reset() {
        detector.reset()
        configuration = ""
    }

    companion object {
        /**
         * Uses the same preference keys, defaults and clamping as accept() to describe the
         * shortcut.
         */
        fun summary(prefs: SharedPreferences): String =
            "${prefs.getInt("presses", 2).coerceIn(1, 5)} toque(s) · " +
                if (prefs.getInt("button", KeyEvent.KEYCODE_VOLUME_UP) == KeyEvent.KEYCODE_VOLUME_DOWN) "bajar volumen" else "subir volumen"
    }
}
