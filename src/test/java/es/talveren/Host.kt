/*
 * Test helper: plays the host's part under Robolectric, as Android and the user would. It grants
 * the permissions, gives the phone a back camera with a flash (720p and 1080p profiles) and a front
 * camera without (480p), free storage, and switches the shortcut's accessibility service on.
 */
package es.talveren

import android.Manifest
import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.CamcorderProfile
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowStatFs

object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val cameras get() = shadowOf(app.getSystemService(CameraManager::class.java))
    val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    fun phone() {
        shadowOf(app).grantPermissions(*permissions)
        for ((id, facing, flash) in listOf(Triple("0", CameraCharacteristics.LENS_FACING_BACK, true),
                Triple("1", CameraCharacteristics.LENS_FACING_FRONT, false)))
            cameras.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
                shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            })
        for ((id, quality) in listOf(0 to CamcorderProfile.QUALITY_720P, 0 to CamcorderProfile.QUALITY_1080P, 1 to CamcorderProfile.QUALITY_480P))
            ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(0, quality, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0))
        storage(100_000)
    }

    fun storage(blocks: Int) = ShadowStatFs.registerStats(app.getExternalFilesDir(null)!!, blocks, blocks, blocks)

    /** The user switches the service on in the system's settings, and the system connects it. */
    fun shortcut(): ShortcutService {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "es.talveren/.ShortcutService")
        return Robolectric.setupService(ShortcutService::class.java).also { call(it, "onServiceConnected") }
    }

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Calls a protected method, as the system does. */
    fun call(target: Any, name: String, vararg args: Any): Any? =
        target.javaClass.getDeclaredMethod(name, *args.map { it.javaClass }.toTypedArray()).apply { isAccessible = true }.invoke(target, *args)
}
