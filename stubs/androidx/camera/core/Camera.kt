/*
 * Stand-in for CameraX's androidx.camera.core (no registry here serves CameraX): only the members
 * that RecordingService calls. Cameras are the host's CameraManager cameras; the torch is its
 * torch mode.
 */
package androidx.camera.core

import android.hardware.camera2.CameraManager
import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture

class CameraInfo(val id: String, val lensFacing: Int, private val flash: Boolean) {
    fun hasFlashUnit() = flash
}

class CameraControl(private val manager: CameraManager, private val camera: Camera) {
    /**
     * The torch is set at once through CameraManager, and the future is already complete when
     * returned; CameraX completes it later, once the camera applies the change.
     */
    fun enableTorch(on: Boolean): ListenableFuture<Void?> {
        val result = ResolvableFuture.create<Void?>()
        try {
            check(camera.bound) { "Camera is not bound" }
            check(camera.cameraInfo.hasFlashUnit()) { "No flash unit" }
            manager.setTorchMode(camera.cameraInfo.id, on)
            result.set(null)
        } catch (e: Exception) {
            result.setException(e)
        }
        return result
    }
}

class Camera(manager: CameraManager, val cameraInfo: CameraInfo) {
    var bound = true
    val cameraControl = CameraControl(manager, this)
}

class CameraSelector private constructor(private val lensFacing: Int) {
    fun filter(cameraInfos: List<CameraInfo>) = cameraInfos.filter { it.lensFacing == lensFacing }

    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector(android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK)
        val DEFAULT_FRONT_CAMERA = CameraSelector(android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT)
    }
}

class DynamicRange private constructor() {
    companion object {
        val SDR = DynamicRange()
    }
}
