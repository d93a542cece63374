/*
 * Stand-in for CameraX's androidx.camera.lifecycle (no registry here serves CameraX): only the
 * members that RecordingService calls. It lists the host's CameraManager cameras.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.video.VideoCapture
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val manager: CameraManager) {
    private val bound = mutableListOf<Camera>()

    val availableCameraInfos: List<CameraInfo>
        get() = manager.cameraIdList.map {
            val c = manager.getCameraCharacteristics(it)
            CameraInfo(it, c.get(CameraCharacteristics.LENS_FACING) ?: -1,
                c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true)
        }

    fun hasCamera(selector: CameraSelector) = selector.filter(availableCameraInfos).isNotEmpty()

    /**
     * owner is ignored: unlike in CameraX, the camera doesn't open or close with the lifecycle and
     * stays bound until unbindAll.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, useCase: VideoCapture): Camera =
        Camera(manager, selector.filter(availableCameraInfos).firstOrNull()
            ?: throw IllegalArgumentException("No camera matches the selector")).also { bound += it }

    fun unbindAll() {
        bound.forEach { it.bound = false }
        bound.clear()
    }

    companion object {
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply {
                set(ProcessCameraProvider(context.getSystemService(CameraManager::class.java)))
            }
    }
}
