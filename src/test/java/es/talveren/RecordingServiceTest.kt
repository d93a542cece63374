/*
 * Runs RecordingService against Host's simulated phone and the CameraX stubs. It covers a full
 * START and STOP, the checks that refuse a start, the camera and quality chosen from the settings,
 * the watchdog, early and repeated commands, and a recorder error. Before each test,
 * AppState.recording and busy are cleared and Host.phone sets up the cameras, profiles,
 * permissions and storage. Results are read from what the service leaves behind: AppState's
 * message and log, the content resolver's inserts, notification 10, the vibrator's last pattern
 * and the torch mode.
 */
package es.talveren

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val prefs get() = AppState.prefs(Host.app)
    private val inserts get() = shadowOf(Host.app.contentResolver).insertStatements
    private val notification get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).getNotification(10)
    private val vibration get() = shadowOf(Host.app.getSystemService(Vibrator::class.java)).pattern

    @Before
    fun phone() {
        AppState.recording = false
        AppState.busy = false
        Host.phone()
    }

    private fun service() = Robolectric.buildService(RecordingService::class.java).create()
    private fun ServiceController<RecordingService>.send(action: String) = withIntent(Intent(action)).startCommand(0, 0)
    private val ServiceController<RecordingService>.stopped get() = shadowOf(get()).isStoppedBySelf
    /** The newest log lines, without their times. */
    private fun logged(n: Int) = AppState.diagnostic().lines().take(n).map { it.substringAfter(" · ") }

    @Test
    fun recordsAVideoAndSavesItOnStop() {
        // 2160p is asked for, but camera 0 has only 720p and 1080p profiles, so the log shows FHD
        // chosen.
        prefs.edit().putString("quality", "2160p").putBoolean("torch", true).apply()
        val recording = service().send("START")
        // Newest first: the quality was logged first, then the torch, then the start of the
        // recording.
        assertEquals(listOf("Grabando · FHD · sin audio", "Linterna de grabación encendida", "Calidad elegida: FHD; audio=false"), logged(3))
        assertTrue(AppState.recording)
        assertFalse(recording.stopped)
        assertEquals("STOP", shadowOf(notification.actions[0].actionIntent).savedIntent.action)
        assertEquals("Detener", notification.actions[0].title)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val values = inserts.single().contentValues
        assertTrue(values.getAsString(MediaStore.Video.Media.DISPLAY_NAME).matches(Regex("BD_\\d{8}_\\d{6}_\\d{3}\\.mp4")))
        assertEquals("Movies/talveren", values.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE))
        assertTrue(Host.cameras.getTorchMode("0"))
        // One 60 ms pulse on start. After STOP, the last pattern is two pulses 100 ms apart.
        assertArrayEquals(longArrayOf(0, 60), vibration)

        recording.send("STOP")
        assertEquals("Guardando vídeo…", logged(2)[1])
        assertTrue(AppState.message.startsWith("Vídeo guardado en Movies/talveren · content://"))
        assertArrayEquals(longArrayOf(0, 60, 100, 60), vibration)
        assertNull(notification)
        assertFalse(Host.cameras.getTorchMode("0"))
        assertTrue(recording.stopped)
        assertFalse(AppState.recording || AppState.busy)
    }

    private fun refused(message: String) {
        // A refused start must not create a MediaStore entry, so the insert count is compared with
        // the count from before.
        val before = inserts.size
        val attempt = service().send("START")
        assertTrue(AppState.message, AppState.message.startsWith(message))
        assertTrue(attempt.stopped)
        assertFalse(AppState.recording || AppState.busy)
        assertEquals(before, inserts.size)
    }

    @Test
    fun permissionsAndSpaceAreCheckedFirst() {
        shadowOf(Host.app).denyPermissions(Host.permissions[0])
        refused("Inicio bloqueado: SecurityException")
        shadowOf(Host.app).grantPermissions(*Host.permissions)
        // Audio is switched on so that the next attempt needs RECORD_AUDIO, which is then denied.
        prefs.edit().putBoolean("audio", true).apply()
        shadowOf(Host.app).denyPermissions(Host.permissions[1])
        refused("Inicio bloqueado: SecurityException")
        shadowOf(Host.app).grantPermissions(*Host.permissions)
        // ShadowStatFs counts 4096-byte blocks, so 25_599 blocks is one block short of 100 MiB
        // (25_600 × 4096 = 104,857,600 bytes).
        Host.storage(25_599)
        refused("Espacio insuficiente: deja al menos 100 MB libres.")
    }

    @Test
    fun cameraAndQualityFollowTheSettings() {
        // Camera 1 is the front camera, with no flash and only a 480p profile, hence SD and the
        // torch warning.
        prefs.edit().putBoolean("front", true).putBoolean("torch", true).putString("quality", "480p").apply()
        service().send("START")
        assertEquals(listOf("Grabando · SD · sin audio", "La cámara elegida no tiene flash. Se grabará sin linterna."), logged(2))
        assertEquals("no disponible en esta cámara", AppState.torchState)

        // The first START left AppState.recording set; clearing it lets the next START begin as a
        // new attempt.
        AppState.recording = false
        Host.cameras.removeCamera("1")
        refused("La cámara seleccionada no está disponible. Cambia de cámara.")
        prefs.edit().putBoolean("front", false).apply()
        ShadowCamcorderProfile.reset()
        refused("Esta cámara no ofrece un perfil de vídeo compatible.")
    }

    @Test
    fun watchdogAndEarlyOrRepeatedCommandsEndCleanly() {
        val late = service().get()
        // Called on the service itself rather than through the controller, so nothing the start
        // posts runs until the looper is idled below.
        late.onStartCommand(Intent("START"), 0, 1)
        // 15 s pass before the camera answers.
        ReflectionHelpers.getField<Runnable>(late, "watchdog").run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("La cámara no respondió a tiempo. Puede estar ocupada.", AppState.message)

        val early = service().get()
        // STOP arrives before the main looper has run anything the START posted. The recording
        // never begins: there is no insert, and the service stops itself.
        early.onStartCommand(Intent("START"), 0, 1)
        early.onStartCommand(Intent("STOP"), 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(early).isStoppedBySelf)
        assertTrue(inserts.isEmpty())
        assertFalse(AppState.recording || AppState.busy)

        // A second START while recording creates no second entry and doesn't stop the service.
        val twice = service().send("START").send("START")
        assertEquals(1, inserts.size)
        assertFalse(twice.stopped)
        twice.send("STOP").send("STOP")
        // The second STOP must not save again, so Guardando vídeo… is logged once.
        assertEquals(1, AppState.diagnostic().lines().count { it.endsWith("Guardando vídeo…") })
    }

    /**
     * Returns null from insert, so the stub's PendingRecording.start finishes at once with
     * ERROR_RECORDER_ERROR.
     */
    class NoMedia : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun recorderErrorIsReported() {
        Robolectric.setupContentProvider(NoMedia::class.java, MediaStore.AUTHORITY)
        val attempt = service().send("START")
        assertEquals("Fallo del grabador. No hay vídeo confirmado.", AppState.message)
        assertTrue(attempt.stopped)
    }
}
