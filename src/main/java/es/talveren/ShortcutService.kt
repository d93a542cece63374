/*
 * The accessibility service that receives volume-key events once the user switches it on. Each
 * event goes to ShortcutInput; a completed shortcut is consumed and toggles the recording: START
 * when idle, STOP while recording or preparing.
 */
package es.talveren

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

class ShortcutService : AccessibilityService() {
    private val input = ShortcutInput()

    override fun onServiceConnected() = connected(true)

    override fun onUnbind(intent: Intent?): Boolean {
        connected(false)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        connected(false)
        super.onDestroy()
    }

    private fun connected(on: Boolean) {
        AppState.accessibility = on
        AppState.visible?.refresh()
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (!input.accept(event, AppState.prefs(this))) return false
        val action = if (AppState.recording || AppState.busy) "STOP" else "START"
        startService(Intent(this, RecordingService::class.java).setAction(action))
        return true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
