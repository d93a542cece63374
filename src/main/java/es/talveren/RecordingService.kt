/*
 * Records one video per service run with CameraX into MediaStore, driven by the START and STOP
 * intent actions. begin() checks permissions and free space, goes foreground with a Stop action
 * and arms a 15-second watchdog. It then binds the camera asynchronously and starts the recording.
 * The recorder's Start event clears the watchdog, and its Finalize event logs the outcome and
 * tears everything down. Every ending path runs through fail() or cleanup(), which set closing,
 * release the camera and stop the service, and progress is reported through AppState.
 */
package es.talveren

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.DynamicRange
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.MediaStoreOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RecordingService : LifecycleService() {
    private var camera: Camera? = null
    private var provider: ProcessCameraProvider? = null
    private var recording: Recording? = null
    /**
     * Set when teardown begins and never cleared, so late camera and torch callbacks return early
     * and START is refused for the rest of this instance.
     */
    private var closing = false
    /**
     * True from begin() until the Start event or teardown; the watchdog fails the attempt only
     * while this is still set.
     */
    private var starting = false
    /**
     * Set by the first STOP. If that STOP arrives before the Start event, the Start handler stops
     * the recording as soon as it begins.
     */
    private var ending = false
    private val handler = Handler(Looper.getMainLooper())
    private val watchdog = Runnable {
        if (starting) fail("La cámara no respondió a tiempo. Puede estar ocupada.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START is ignored while preparing, recording or closing. STOP returns directly, so
        // stopRecording() alone decides when the service ends.
        when (intent?.action) {
            "START" -> if (!starting && recording == null && !closing) begin()
            "STOP" -> { stopRecording(); return START_NOT_STICKY }
        }
        if (recording == null && !starting) stopSelf()
        return START_NOT_STICKY
    }

    private fun begin() {
        // Raised first, so any START that arrives before the camera is ready is refused, and the
        // screen shows the service as busy.
        starting = true
        AppState.busy = true
        val audio = AppState.prefs(this).getBoolean("audio", false)
        try {
            // Permission problems throw, so the outer catch reports them through fail().
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                throw SecurityException("Cámara sin permiso")
            if (audio && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                throw SecurityException("Micrófono sin permiso")
            // Free space is read from the app's external files directory, or from internal storage
            // if that is unavailable. It must reach 100 × 1024 × 1024 = 104,857,600 bytes.
            val free = StatFs(getExternalFilesDir(null)?.absolutePath ?: filesDir.absolutePath).availableBytes
            if (free < 100L * 1024 * 1024) return fail("Espacio insuficiente: deja al menos 100 MB libres.")

            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel("recording", "Grabación de vídeo", NotificationManager.IMPORTANCE_LOW))
            // The Stop action sends STOP back to this service through onStartCommand.
            val stop = PendingIntent.getService(this, 1, Intent(this, RecordingService::class.java).setAction("STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val open = PendingIntent.getActivity(this, 2, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(this, "recording")
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle("Botón Directo · cámara activa")
                .setContentText("Preparando o grabando vídeo. Pulsa Detener para guardar.")
                .setContentIntent(open).setOngoing(true).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_pause, "Detener", stop).build()
            // From API 30 the foreground type declares camera, plus microphone when audio is on;
            // older versions pass 0.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or (if (audio) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
            else 0
            ServiceCompat.startForeground(this, 10, n, type)

            AppState.log("Preparando cámara…")
            // If no Start event arrives within 15 seconds, the watchdog ends the attempt through
            // fail().
            handler.postDelayed(watchdog, 15_000)
            val future = ProcessCameraProvider.getInstance(this)
            // Runs on the main thread once the camera provider is ready. By then a STOP or a
            // failure may already have closed the service.
            future.addListener({
                if (closing) return@addListener
                try {
                    provider = future.get()
                    val prefs = AppState.prefs(this)
                    val selector = if (prefs.getBoolean("front", false))
                        CameraSelector.DEFAULT_FRONT_CAMERA
                    else
                        CameraSelector.DEFAULT_BACK_CAMERA
                    // This check also guarantees that the filter below finds a camera, so first()
                    // has an element to return.
                    if (!provider!!.hasCamera(selector)) {
                        fail("La cámara seleccionada no está disponible. Cambia de cámara.")
                        return@addListener
                    }
                    // Stored labels map to CameraX qualities; a missing or unknown value means
                    // FHD.
                    val requested = when (prefs.getString("quality", "1080p")) {
                        "480p" -> Quality.SD
                        "720p" -> Quality.HD
                        "2160p" -> Quality.UHD
                        else -> Quality.FHD
                    }
                    val selected = selector.filter(provider!!.availableCameraInfos).first()
                    val caps = Recorder.getVideoCapabilities(selected)
                    val supported = caps.getSupportedQualities(DynamicRange.SDR)
                    // Unsupported requests fall back in the order FHD, HD, SD, UHD. For example,
                    // asking for UHD when only HD and SD are supported gives HD.
                    val quality = if (requested in supported) requested else listOf(Quality.FHD, Quality.HD, Quality.SD, Quality.UHD).firstOrNull { it in supported }
                    if (quality == null) {
                        fail("Esta cámara no ofrece un perfil de vídeo compatible.")
                        return@addListener
                    }
                    AppState.log("Calidad elegida: $quality; audio=$audio")
                    val recorder = Recorder.Builder().setQualitySelector(QualitySelector.from(quality)).build()
                    val capture = VideoCapture.withOutput(recorder)
                    // Binding to the service's own lifecycle ties camera use to this service, in
                    // addition to unbindAll() in releaseCamera().
                    camera = provider!!.bindToLifecycle(this, selector, capture)
                    configureTorch(prefs.getBoolean("torch", false))
                    val values = ContentValues().apply {
                        // A millisecond timestamp keeps names distinct between recordings started
                        // within the same second.
                        put(MediaStore.Video.Media.DISPLAY_NAME, "BD_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(Date())}.mp4")
                        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                        put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/talveren")
                    }
                    val output = MediaStoreOutputOptions.Builder(contentResolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                        .setContentValues(values).build()
                    var pending = recorder.prepareRecording(this, output)
                    if (audio) pending = pending.withAudioEnabled()
                    recording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
                        when (event) {
                            is VideoRecordEvent.Start -> {
                                handler.removeCallbacks(watchdog)
                                starting = false
                                AppState.recording = true
                                AppState.log("Grabando · $quality · ${if (audio) "con audio" else "sin audio"}")
                                vibrate(false)
                                // Handles a STOP that came while the camera was still preparing.
                                if (ending) recording?.stop()
                            }
                            is VideoRecordEvent.Finalize -> {
                                val uri = event.outputResults.outputUri
                                if (event.hasError()) {
                                    val reason = when (event.error) {
                                        VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE -> "Espacio agotado"
                                        VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE -> "Cámara interrumpida o permiso revocado"
                                        VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED -> "Error al codificar vídeo"
                                        VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR -> "Fallo del grabador"
                                        VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA -> "No se obtuvo vídeo válido"
                                        else -> "Grabación interrumpida (código ${event.error})"
                                    }
                                    // A non-empty URI after an error means the recorder may have
                                    // written part of a file.
                                    val partial = if (uri != Uri.EMPTY) "Puede haber un archivo parcial: $uri; compruébalo en Galería." else "No hay vídeo confirmado."
                                    AppState.log("$reason. $partial")
                                } else {
                                    AppState.log("Vídeo guardado en Movies/talveren · $uri")
                                    vibrate(true)
                                }
                                // Every Finalize, successful or not, ends this service.
                                recording = null
                                cleanup()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Errors while binding or starting land here, after the foreground
                    // notification is already shown, and are torn down the same way.
                    fail("No se pudo usar la cámara: ${e.javaClass.simpleName}. Comprueba permisos, privacidad y si otra app usa la cámara.")
                }
            }, ContextCompat.getMainExecutor(this))
        } catch (e: Exception) {
            // Catches failures before the provider callback, including the permission
            // SecurityExceptions above.
            fail("Inicio bloqueado: ${e.javaClass.simpleName}. Abre la aplicación, concede permisos y comprueba cámara/micrófono en Privacidad.")
        }
    }

    private fun stopRecording() {
        // Repeated STOPs are ignored after the first.
        if (ending) return
        ending = true
        // With an active recording, stop() leads to the Finalize event, which does the teardown.
        // Otherwise the service is torn down at once, and closing makes a still-pending provider
        // callback return without starting anything.
        if (recording != null) {
            AppState.log("Guardando vídeo…")
            recording?.stop()
        } else {
            cleanup()
        }
    }

    /**
     * Sets torchState for the screen. It is off when not requested or when there is no camera, and
     * unavailable without a flash unit. Otherwise it reads as turning on until the asynchronous
     * result reports on or failed. No torch failure stops the recording.
     */
    private fun configureTorch(requested: Boolean) {
        AppState.torchState = "apagada"
        if (!requested) return
        val control = camera ?: return
        if (!control.cameraInfo.hasFlashUnit()) {
            AppState.torchState = "no disponible en esta cámara"
            AppState.log("La cámara elegida no tiene flash. Se grabará sin linterna.")
            return
        }
        AppState.torchState = "encendiendo…"
        try {
            val result = control.cameraControl.enableTorch(true)
            result.addListener({
                if (closing) return@addListener
                try {
                    result.get()
                    AppState.torchState = "encendida"
                    AppState.log("Linterna de grabación encendida")
                } catch (_: Exception) {
                    AppState.torchState = "no disponible"
                    AppState.log("No se pudo encender la linterna. La grabación continúa sin luz.")
                }
            }, ContextCompat.getMainExecutor(this))
        } catch (_: Exception) {
            AppState.torchState = "no disponible"
            AppState.log("No se pudo activar la linterna; se grabará sin luz.")
        }
    }

    /**
     * The torch is switched off while the camera is still bound, then all use cases are unbound.
     * With nothing bound, the null-safe calls do nothing.
     */
    private fun releaseCamera() {
        camera?.cameraControl?.enableTorch(false)
        provider?.unbindAll()
        camera = null
        AppState.torchState = "apagada"
    }

    /**
     * One 60 ms pulse signals the start, and two 60 ms pulses 100 ms apart signal a saved video.
     * The -1 means the waveform plays once.
     */
    private fun vibrate(two: Boolean) {
        val vibrator = getSystemService(Vibrator::class.java)
        val pattern = if (two) longArrayOf(0, 60, 100, 60) else longArrayOf(0, 60)
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }

    /**
     * Logs the reason, which also becomes AppState.message, and ends the attempt through
     * cleanup().
     */
    private fun fail(message: String) {
        AppState.log(message)
        recording?.stop()
        recording = null
        cleanup()
    }

    /**
     * Single teardown path: resets every flag the screen reads, cancels the watchdog, releases the
     * camera, removes the notification and stops the service. Setting closing first keeps pending
     * callbacks from acting on the released camera.
     */
    private fun cleanup() {
        closing = true
        handler.removeCallbacks(watchdog)
        starting = false
        AppState.recording = false
        AppState.busy = false
        releaseCamera()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Also covers destruction without cleanup(). All pending handler posts are dropped, and
     * close() ends any recording still open.
     */
    override fun onDestroy() {
        closing = true
        handler.removeCallbacksAndMessages(null)
        recording?.close()
        recording = null
        releaseCamera()
        AppState.recording = false
        AppState.busy = false
        super.onDestroy()
    }
}
