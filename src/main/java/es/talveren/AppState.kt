/*
 * Keeps process-wide status shared by the recording service and the screen: recording and busy
 * flags, the current message, torch text and a short in-memory log whose newest entry also becomes
 * the message.
 */
package es.talveren

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppState {
    /**
     * Backed by a weak reference, so a stored activity can still be collected, and the getter then
     * returns null.
     */
    var visible: MainActivity?
        get() = visibleReference.get()
        set(value) { visibleReference = WeakReference(value) }
    private var visibleReference = WeakReference<MainActivity?>(null)
    var recording = false
    var busy = false
    var message = "Sin grabación activa"
    var torchState = "apagada"
    var accessibility = false
    private val logs = ArrayDeque<String>()

    fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun log(s: String) {
        Log.i("TalveRen", s)
        message = s
        logs.addFirst("${SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date())} · $s")
        // Entries are kept newest first and capped at 80 lines.
        while (logs.size > 80) logs.removeLast()
    }

    fun diagnostic(): String = logs.joinToString("\n")
}
