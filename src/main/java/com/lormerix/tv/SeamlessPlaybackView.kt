/*
 * Shows player video on a TextureView under a cover ImageView, and hides the cover only after a
 * newly prepared video has drawn, so a switch shows a held frame or image instead of black.
 * prepareVideo copies the current frame into the cover and records a serial and a texture-update
 * baseline. firstVideoFrame and showVideo each supply one condition, and revealIfReady also needs
 * a fresh texture update, then waits two animation frames before hiding the cover. Any reset bumps
 * revealEpoch, which voids reveals already posted. Layout sizes and rotates the whole canvas to
 * the display rotation.
 */
package com.lormerix.tv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout

class SeamlessPlaybackView(context: Context) : FrameLayout(context), TextureView.SurfaceTextureListener {
    private val canvas = FrameLayout(context)
    /**
     * Zoom mode fills the view at the video's aspect ratio and crops the overflow.
     */
    private val videoLayout = AspectRatioFrameLayout(context).apply {
        setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
    }
    /**
     * Preserves the frame before the superclass detach runs, while the texture can still be read.
     */
    private val texture = object : TextureView(context) {
        override fun onDetachedFromWindow() {
            preserveBeforeSurfaceLoss()
            super.onDetachedFromWindow()
        }
    }
    /**
     * Added to canvas after videoLayout, so it draws on top and hides the video while VISIBLE.
     */
    private val cover = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        setBackgroundColor(Color.BLACK)
    }
    private var player: Player? = null
    private var output: Surface? = null
    private var videoSerial: Long? = null
    private var reveal: Reveal? = null
    /**
     * Posted reveal callbacks capture this value and do nothing if it has changed since.
     */
    private var revealEpoch = 0L
    private var textureUpdates = 0L
    /**
     * A reveal needs textureUpdates above this value, so a frame from before preparation cannot
     * uncover the cover.
     */
    private var updatesAtPreparation = 0L
    private var firstFrameRendered = false
    private var revealPosted = false
    private var showingVideo = false
    /**
     * Stops a second preservation when both detach and surface destruction fire; cleared when a
     * new surface arrives.
     */
    private var preservingSurface = false
    private var displayRotation = 0

    init {
        setBackgroundColor(Color.BLACK)
        videoLayout.addView(texture, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        ))
        canvas.addView(videoLayout, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
        ))
        canvas.addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(canvas, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        texture.surfaceTextureListener = this
    }

    fun setDisplayRotation(degrees: Int) {
        // Zero sizes are passed because only the rotation field is read.
        val rotation = displayCanvasGeometry(0, 0, degrees)
            .rotationDegrees
        if (displayRotation == rotation) return

        displayRotation = rotation
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The canvas gets the logical size for the rotation, which can differ from this view's own
        // measured size.
        val geometry = displayCanvasGeometry(measuredWidth, measuredHeight, displayRotation)
        canvas.measure(
            MeasureSpec.makeMeasureSpec(geometry.logicalWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(geometry.logicalHeight, MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val geometry = displayCanvasGeometry(right - left, bottom - top, displayRotation)
        canvas.layout(0, 0, geometry.logicalWidth, geometry.logicalHeight)
        // Pivot at the canvas centre, so the rotation turns it in place after translation centres
        // it.
        canvas.pivotX = geometry.logicalWidth / 2f
        canvas.pivotY = geometry.logicalHeight / 2f
        canvas.translationX = geometry.centeredLeft.toFloat()
        canvas.translationY = geometry.centeredTop.toFloat()
        canvas.rotation = geometry.rotationDegrees.toFloat()
    }

    fun bindPlayer(next: Player?) {
        val previous = player
        if (previous === next) return
        // The existing surface moves from the old player to the new one; with no surface yet,
        // onSurfaceTextureAvailable attaches it later.
        output?.let { previous?.clearVideoSurface(it) }
        player = next
        output?.let { next?.setVideoSurface(it) }
    }

    fun showImage(bitmap: Bitmap) {
        // Cancelling first stops a late video frame from hiding this image.
        cancelVideoReveal()
        cover.setImageBitmap(bitmap)
        cover.visibility = VISIBLE
        showingVideo = false
    }

    fun holdVideoFrame(): Boolean {
        // Returns true when the cover already shows content, since there is no frame to copy.
        if (!showingVideo) return true
        // After OutOfMemoryError the divisor doubles, so three tries use s, 2s and 4s; each
        // dimension stays at least 1.
        var sampleSize = displayBitmapSampleSize(texture.width, texture.height)
        repeat(3) {
            try {
                val bitmap = texture.getBitmap(
                    (texture.width / sampleSize).coerceAtLeast(1),
                    (texture.height / sampleSize).coerceAtLeast(1),
                ) ?: return false
                showImage(bitmap)
                return true
            } catch (_: OutOfMemoryError) {
                sampleSize *= 2
            } catch (_: RuntimeException) {
                return false
            }
        }
        return false
    }

    fun prepareVideo(serial: Long): Boolean {
        // Stops if the frame could not be captured, leaving the serial and baseline unchanged.
        if (!holdVideoFrame()) return false
        cancelVideoReveal()
        videoSerial = serial
        updatesAtPreparation = textureUpdates
        firstFrameRendered = false
        return true
    }

    fun videoSizeChanged(size: VideoSize) {
        // Zero height is skipped to avoid division by zero; 1920 by 1080 with pixel ratio 1 gives
        // about 1.78.
        if (size.height > 0) {
            videoLayout.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height)
        }
    }

    fun firstVideoFrame(serial: Long) {
        // Ignores events for a serial that is no longer prepared.
        if (videoSerial != serial) return
        firstFrameRendered = true
        revealIfReady()
    }

    fun showVideo(serial: Long, isCurrent: () -> Boolean, onPresented: () -> Unit) {
        if (videoSerial != serial) return
        reveal = Reveal(isCurrent, onPresented)
        revealIfReady()
    }

    private fun revealIfReady() {
        if (!firstFrameRendered || textureUpdates <= updatesAtPreparation || reveal == null || revealPosted) return
        val expectedSerial = videoSerial
        val epoch = revealEpoch
        revealPosted = true
        // Wait two animation frames before hiding the cover.
        postOnAnimation {
            postOnAnimation {
                // Checked again because a reset or a new preparation may have happened during the
                // two frames.
                if (revealEpoch == epoch && videoSerial == expectedSerial && firstFrameRendered &&
                    textureUpdates > updatesAtPreparation
                ) reveal?.let { current ->
                    reveal = null
                    if (current.isCurrent()) {
                        cover.visibility = INVISIBLE
                        cover.setImageDrawable(null)
                        showingVideo = true
                        current.presented()
                    }
                }
                // Only the same epoch clears the flag, so a stale callback cannot clear the flag
                // of a newer post.
                if (revealEpoch == epoch && videoSerial == expectedSerial) revealPosted = false
            }
        }
    }

    fun cancelVideoReveal() {
        revealEpoch++
        videoSerial = null
        firstFrameRendered = false
        reveal = null
        revealPosted = false
    }

    fun clear() {
        cancelVideoReveal()
        cover.setImageDrawable(null)
        cover.visibility = VISIBLE
        showingVideo = false
    }

    /**
     * A new surface may be lost and preserved again.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        preservingSurface = false
        val nextOutput = Surface(surface)
        player?.setVideoSurface(nextOutput)
        output = nextOutput
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Each drawn frame may satisfy the last condition of a pending reveal.
        textureUpdates++
        revealIfReady()
    }

    internal fun preserveBeforeSurfaceLoss() {
        if (preservingSurface) return
        preservingSurface = true
        // Copy the last shown frame into the cover before the texture goes away,
        // keeping the current video serial so the reveal can resume on the next surface.
        val serialToRestore = videoSerial
        val pendingReveal = reveal
        val preservedShowingVideo = showingVideo
        // holdVideoFrame calls showImage, which cancels the reveal; the saved values are put back
        // after it.
        holdVideoFrame()
        revealEpoch++
        videoSerial = serialToRestore
        // The new baseline makes the reveal wait for a frame drawn on the next surface.
        updatesAtPreparation = textureUpdates
        firstFrameRendered = false
        // If video was showing, this reveal needs only a bound player and does nothing once
        // presented; otherwise the pending one is kept.
        reveal = if (preservedShowingVideo) Reveal({ player != null }) {} else pendingReveal
        revealPosted = false
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        preserveBeforeSurfaceLoss()
        // The player lets go of the Surface before it is released.
        output?.let { currentOutput ->
            player?.clearVideoSurface(currentOutput)
            currentOutput.release()
        }
        output = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    private class Reveal(val isCurrent: () -> Boolean, val presented: () -> Unit)
}
