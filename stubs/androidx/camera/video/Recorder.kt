/*
 * Stand-in for CameraX's androidx.camera.video (no registry here serves CameraX): only the members
 * that RecordingService calls. Qualities come from the host's camcorder profiles; a recording is
 * its MediaStore entry, and its events reach the listener through the given executor. No frames
 * are captured: there is no camera device here.
 */
package androidx.camera.video

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.CamcorderProfile
import android.net.Uri
import androidx.camera.core.CameraInfo
import androidx.camera.core.DynamicRange
import androidx.core.util.Consumer
import java.util.concurrent.Executor

class Quality private constructor(private val name: String, val profile: Int) {
    override fun toString() = name

    companion object {
        val SD = Quality("SD", CamcorderProfile.QUALITY_480P)
        val HD = Quality("HD", CamcorderProfile.QUALITY_720P)
        val FHD = Quality("FHD", CamcorderProfile.QUALITY_1080P)
        val UHD = Quality("UHD", CamcorderProfile.QUALITY_2160P)
    }
}

class QualitySelector private constructor(val quality: Quality) {
    companion object {
        fun from(quality: Quality) = QualitySelector(quality)
    }
}

class VideoCapabilities(private val camera: CameraInfo) {
    /**
     * range is ignored; qualities depend only on the CamcorderProfile entries for the camera id.
     */
    fun getSupportedQualities(range: DynamicRange) = listOf(Quality.SD, Quality.HD, Quality.FHD, Quality.UHD)
        .filter { CamcorderProfile.hasProfile(camera.id.toInt(), it.profile) }
}

class Recorder private constructor(val qualitySelector: QualitySelector?) {
    fun prepareRecording(context: Context, output: MediaStoreOutputOptions) = PendingRecording(output, false)

    class Builder {
        private var selector: QualitySelector? = null
        fun setQualitySelector(selector: QualitySelector) = apply { this.selector = selector }
        fun build() = Recorder(selector)
    }

    companion object {
        fun getVideoCapabilities(camera: CameraInfo) = VideoCapabilities(camera)
    }
}

class VideoCapture private constructor(val output: Recorder) {
    companion object {
        fun withOutput(recorder: Recorder) = VideoCapture(recorder)
    }
}

class MediaStoreOutputOptions private constructor(val resolver: ContentResolver, val collection: Uri, val values: ContentValues) {
    class Builder(private val resolver: ContentResolver, private val collection: Uri) {
        private var values = ContentValues()
        fun setContentValues(values: ContentValues) = apply { this.values = values }
        fun build() = MediaStoreOutputOptions(resolver, collection, values)
    }
}

class PendingRecording(private val output: MediaStoreOutputOptions, val audio: Boolean) {
    fun withAudioEnabled() = PendingRecording(output, true)

    /** Inserts the MediaStore entry; Start follows, or a Finalize error where it can't be made. */
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val uri = try {
            output.resolver.insert(output.collection, output.values)
        } catch (_: Exception) {
            null
        }
        val recording = Recording(executor, listener, uri ?: Uri.EMPTY)
        if (uri == null) recording.finish(VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR)
        else executor.execute { listener.accept(VideoRecordEvent.Start()) }
        return recording
    }
}

class Recording(private val executor: Executor, private val listener: Consumer<VideoRecordEvent>, private val uri: Uri) {
    private var finished = false

    internal fun finish(error: Int) {
        if (finished) return
        finished = true
        executor.execute { listener.accept(VideoRecordEvent.Finalize(OutputResults(uri), error)) }
    }

    fun stop() = finish(VideoRecordEvent.Finalize.ERROR_NONE)

    fun close() = stop()
}

class OutputResults(val outputUri: Uri)

sealed class VideoRecordEvent {
    class Start : VideoRecordEvent()

    class Finalize(val outputResults: OutputResults, val error: Int) : VideoRecordEvent() {
        fun hasError() = error != ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
            /**
             * These numbers differ from CameraX's, where 1 is ERROR_UNKNOWN; only the names match.
             */
            const val ERROR_INSUFFICIENT_STORAGE = 1
            const val ERROR_SOURCE_INACTIVE = 2
            const val ERROR_ENCODING_FAILED = 3
            const val ERROR_RECORDER_ERROR = 4
            const val ERROR_NO_VALID_DATA = 5
        }
    }
}
