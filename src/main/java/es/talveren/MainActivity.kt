/*
 * The app's screen, built in code: the settings that the services read from AppState.prefs, the
 * status that AppState holds (reread twice a second while in front, since the services change it
 * without notice), the permissions that recording needs and the way to the accessibility settings.
 */
package es.talveren

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

class MainActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself 500 ms after each refresh. onResume calls it once directly, so the first
     * refresh is immediate, and onPause removes the pending post, which ends the chain.
     */
    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 500)
        }
    }
    /**
     * Set in onCreate before any listener or the ticker can call refresh, which reads all three.
     */
    private lateinit var status: TextView
    private lateinit var summary: TextView
    private lateinit var log: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = AppState.prefs(this)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        // Each helper appends to column in call order, so the order of the calls below is the
        // on-screen order, which the tests rely on.
        fun text(s: String = "") = TextView(this).apply { text = s }.also { column.addView(it) }
        fun toggle(label: String, key: String) = column.addView(Switch(this).apply {
            text = label
            isChecked = prefs.getBoolean(key, false)
            // Attached after isChecked is set, so loading the stored value writes nothing back.
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(key, on).apply(); refresh() }
        })
        // values and names are parallel lists: the spinner shows names, and the selected position
        // picks the value that put stores.
        fun <T> choice(label: String, values: List<T>, names: List<String>, current: T, put: SharedPreferences.Editor.(T) -> Unit) {
            text(label)
            column.addView(Spinner(this).apply {
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, names)
                // A stored value that is not in values gives index -1, so the spinner falls back
                // to the first entry; a stored presses of 7 shows 1.
                setSelection(values.indexOf(current).coerceAtLeast(0))
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // apply() updates the in-memory preferences at once, so the refresh right
                        // after already sees the new value.
                        prefs.edit().apply { put(values[position]) }.apply()
                        refresh()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            })
        }

        status = text()
        summary = text()
        toggle("Atajo activado", "enabled")
        // The key codes are stored as ints: KEYCODE_VOLUME_UP is 24 and KEYCODE_VOLUME_DOWN is 25.
        choice("Tecla", listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN), listOf("Subir volumen", "Bajar volumen"),
            prefs.getInt("button", KeyEvent.KEYCODE_VOLUME_UP)) { putInt("button", it) }
        val presses = (1..5).toList()
        choice("Toques", presses, presses.map { "$it" }, prefs.getInt("presses", 2)) { putInt("presses", it) }
        // Thirteen steps from 200 to 800. Position 8 is 200 + 8 × 50 = 600 ms, and the default of
        // 400 ms is position 4.
        val intervals = (200..800 step 50).toList()
        choice("Intervalo máximo entre toques", intervals, intervals.map { "$it ms" }, prefs.getInt("interval", 400)) { putInt("interval", it) }
        val qualities = listOf("480p", "720p", "1080p", "2160p")
        choice("Calidad de vídeo", qualities, qualities, prefs.getString("quality", "1080p")) { putString("quality", it) }
        toggle("Grabar audio", "audio")
        toggle("Cámara frontal", "front")
        toggle("Linterna", "torch")
        column.addView(Button(this).apply {
            text = "Abrir ajustes de accesibilidad"
            setOnClickListener { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
        })
        log = text()
        setContentView(ScrollView(this).apply { addView(column) })

        // listOfNotNull drops the notification permission below Android 13 (TIRAMISU). Only the
        // permissions not yet granted are requested.
        val missing = listOfNotNull(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        // Lets the services refresh this screen directly, as ShortcutService does when it connects
        // or disconnects.
        AppState.visible = this
        ticker.run()
    }

    override fun onPause() {
        // Cleared first, so no service refreshes a screen that is leaving the front.
        AppState.visible = null
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    fun refresh() {
        // recording takes precedence over busy: with both set, the status reads grabando.
        status.text = "Estado: ${if (AppState.recording) "grabando" else if (AppState.busy) "preparando" else "inactivo"}\n" +
            "${AppState.message}\nLinterna: ${AppState.torchState}\n" +
            "Servicio de accesibilidad: ${if (AppState.accessibility) "activado" else "desactivado"}"
        summary.text = "Atajo: ${ShortcutInput.summary(AppState.prefs(this))}"
        log.text = AppState.diagnostic()
    }
}
