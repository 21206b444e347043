/*
 * Stand-ins for the TV's video hardware, used by the start command (README): its H.264 decoder,
 * the display that composes a TextureView, and its media reader. Robolectric has none of them.
 */
package com.lormerix.tv

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import java.io.File
import java.io.RandomAccessFile
import java.lang.ref.WeakReference
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The TV's H.264 decoder: it hands each sample on as its frame. */
fun addVideoDecoder() {
    val name = "tv.video.avc.decoder"
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build(),
    ).build())
    // A buffer holds the largest sample of a 4K stream.
    ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(2 shl 20, 2 shl 20) { input, output -> output.put(input) })
}

/** A rendered output buffer reaches the SurfaceTexture behind the codec's Surface, as Android's buffer queue does. */
@Implements(MediaCodec::class)
class DisplayCodecShadow : ShadowMediaCodec() {
    @Volatile private var output: Surface? = null

    @Implementation(minSdk = 27)
    override fun native_configure(keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?, descramblerBinder: Any?, flags: Int) {
        output = surface
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    }

    @Implementation
    protected fun native_setSurface(surface: Surface?) {
        output = surface
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        super.releaseOutputBuffer(index, render)
        if (render) frameAvailable()
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, releaseTimeNs: Long) {
        super.releaseOutputBuffer(index, releaseTimeNs)
        frameAvailable()
    }

    private fun frameAvailable() {
        val texture = output?.let { Shadow.extract<ShadowSurface>(it).surfaceTexture } ?: return
        ReflectionHelpers.callStaticMethod<Unit>(SurfaceTexture::class.java, "postEventFromNative",
            ClassParameter.from(WeakReference::class.java, WeakReference(texture)))
    }
}

/** The display's compositor: it gives the view its SurfaceTexture and latches each new frame. */
@Implements(TextureView::class)
class DisplayTextureShadow : ShadowTextureView() {
    @Implementation(methodName = "getTextureLayer", minSdk = 31)
    override fun getTextureLayerRPlus(): Any? {
        val view = realView as TextureView
        val listener = view.surfaceTextureListener
        val texture = view.surfaceTexture
        if (texture == null) {
            val next = SurfaceTexture(false)
            ReflectionHelpers.setField(view, "mSurface", next)
            next.setOnFrameAvailableListener(ReflectionHelpers.getField(view, "mUpdateListener"), Handler(Looper.getMainLooper()))
            listener?.onSurfaceTextureAvailable(next, view.width, view.height)
        } else if (ReflectionHelpers.getField(view, "mUpdateLayer")) {
            ReflectionHelpers.setField(view, "mUpdateLayer", false)
            listener?.onSurfaceTextureUpdated(texture)
        }
        // No layer: getBitmap gives a blank frame of the asked size.
        return null
    }
}

/** The TV's media reader: a video's size as its MP4 track header gives it. */
@Implements(MediaMetadataRetriever::class)
class TrackHeaderRetrieverShadow : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun setDataSource(path: String) {
        trackSize(File(path))?.let { (width, height) ->
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$width")
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$height")
        }
        super.setDataSource(path)
    }

    /** Width and height of the first track header ('tkhd' in moov/trak) that has a size; 16.16 fixed point. */
    private fun trackSize(file: File): Pair<Int, Int>? = runCatching {
        RandomAccessFile(file, "r").use { input ->
            fun search(start: Long, end: Long): Pair<Int, Int>? {
                var at = start
                while (at + 8 <= end) {
                    input.seek(at)
                    val size = input.readInt().toLong() and 0xffffffffL
                    val type = ByteArray(4).also(input::readFully).decodeToString()
                    if (size < 8 || at + size > end) return null
                    when (type) {
                        "moov", "trak" -> search(at + 8, at + size)?.let { return it }
                        "tkhd" -> {
                            input.seek(at + size - 8)
                            val width = input.readInt() ushr 16
                            val height = input.readInt() ushr 16
                            if (width > 0 && height > 0) return width to height
                        }
                    }
                    at += size
                }
                return null
            }
            search(0, input.length())
        }
    }.getOrNull()
}
