/*
 * Plays a signage playlist on one muted ExoPlayer and a SeamlessPlaybackView, choosing the item
 * and offset from server time so that every screen shows the same moment. alignToTimeline finds
 * the slot in the cycle, playCurrent opens a handoff request and shows either a decoded image or a
 * prepared video, and commit then starts the item timer and preloads the next item. Every
 * coroutine and player callback checks handoff serials before acting, so stale work from an
 * earlier request is dropped. Playback runs only while the UI is visible, no blackout is
 * scheduled, a surface is attached and a manifest is set. Failed items are skipped for 60 s.
 */
package com.lormerix.tv

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * onItemChanged receives each committed item, or null when the display is cleared;
 * onPlayOnceCompleted receives a manifest's assignmentId once it has played through.
 */
class PlaybackCoordinator(
    context: Context,
    private val scope: CoroutineScope,
    private val onItemChanged: (CachedSignageItem?) -> Unit,
    private val onPlayOnceCompleted: (Int) -> Unit,
) {
    /**
     * A video loaded into the player under its own serial. A null request means it was preloaded
     * ahead of time and no request has claimed it yet; listener is kept so discardVideo can detach
     * it.
     */
    class PreparedVideo(
        val serial: Long,
        val item: CachedSignageItem,
        val index: Int,
        val offsetMs: Long,
        var request: PlaybackRequest?,
    ) {
        var listener: Player.Listener? = null
    }

    private val appContext = context.applicationContext
    private val serverClock = ServerClock(appContext)
    /**
     * Replaced with a fresh instance whenever the UI becomes visible again after a release.
     */
    var player: ExoPlayer = buildPlayer()
        private set
    private var playerReleased = false
    private var visible = true
    private var surface: SeamlessPlaybackView? = null
    private var manifest: CachedManifest? = null
    private var scheduledBlackout = false
    private var currentIndex = 0
    /**
     * Stops the same assignment from being reported twice; it is reset when a different playlist
     * arrives.
     */
    private var reportedCompletionId: Int? = null

    internal val handoff = PlaybackHandoff()
    /**
     * Maps a localPath to the elapsedRealtime deadline before which that item is skipped.
     */
    private val failedUntil = mutableMapOf<String, Long>()
    /**
     * Only one image decode is held at a time, keyed by its path.
     */
    private var imagePrefetch: Pair<String, Deferred<Bitmap?>>? = null
    private var itemTimer: Job? = null
    private var imageLoad: Job? = null
    private var watchdog: Job? = null
    private var preparationTimeout: Job? = null
    private var video: PreparedVideo? = null
    private var displayedBitmap: Bitmap? = null
    /**
     * Incremented by each prepareVideo; the mediaId "video-N" lets listeners ignore callbacks from
     * earlier preparations.
     */
    private var videoSerial = 0L
    private var lastAlignedAt = 0L

    /**
     * Builds a player with audio tracks disabled and decoder fallback enabled; it is called again
     * after every release.
     */
    private fun buildPlayer(): ExoPlayer {
        val renderers = DefaultRenderersFactory(appContext).setEnableDecoderFallback(true)
        return ExoPlayer.Builder(appContext, renderers)
            .build()
            .apply {
                volume = 0f
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                    .build()
            }
    }

    fun attachSurface(view: SeamlessPlaybackView) {
        if (surface === view) return
        surface?.bindPlayer(null)
        surface = view
        if (!playerReleased) view.bindPlayer(player)
        alignToTimeline()
    }

    fun detachSurface(view: SeamlessPlaybackView) {
        if (surface !== view) return
        cancelWork(clear = true)
        if (!playerReleased) player.stop()
        view.bindPlayer(null)
        surface = null
    }

    /**
     * Hiding releases the player completely and clears the protected paths. Showing builds a new
     * player, rebinds it and realigns.
     */
    fun setUiVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        if (!value) {
            cancelWork(clear = true)
            surface?.bindPlayer(null)
            player.release()
            playerReleased = true
            MediaCacheRepository.playingPaths = emptySet()
            return
        }
        player = buildPlayer()
        playerReleased = false
        surface?.bindPlayer(player)
        protectPlayingPaths()
        alignToTimeline()
    }

    fun setScheduledBlackout(closed: Boolean) {
        if (scheduledBlackout == closed) return
        scheduledBlackout = closed
        if (closed) {
            cancelWork(clear = true)
            if (!playerReleased) player.stop()
        } else alignToTimeline()
    }

    fun applyManifest(next: CachedManifest) {
        // Activation time and clock offset alone do not make a different playlist.
        val same = manifest?.copy(
            activatedAt = next.activatedAt,
            serverClockOffsetMs = next.serverClockOffsetMs,
        ) == next
        // An unchanged playlist is realigned at most every 5 minutes. For example, 200 s after the
        // last alignment it returns here, while at 310 s it realigns to correct drift.
        if (same && SystemClock.elapsedRealtime() - lastAlignedAt < 300_000L) return
        if (!same) {
            reportedCompletionId = null
            // Failure backoffs are kept only for paths that are still in the new playlist.
            failedUntil.keys.retainAll(next.items.map { it.localPath }.toSet())
            imagePrefetch?.second?.cancel()
            imagePrefetch = null
        }
        manifest = next
        protectPlayingPaths()
        alignToTimeline()
    }

    fun restart() = alignToTimeline()

    fun suspendPlayback() {
        cancelWork(clear = true)
        manifest = null
        if (!playerReleased) player.stop()
        MediaCacheRepository.playingPaths = emptySet()
    }

    private fun alignToTimeline() {
        if (scheduledBlackout || !visible || surface == null) return
        val current = manifest ?: return
        // Durations are floored at 1 ms. With durations 10000, 5000 and 20000 the cycle is 35000;
        // an elapsed time of 47000 leaves 12000, which skips item 0 (12000 → 2000) and lands in
        // item 1 at offset 2000.
        val cycle = current.items.sumOf { it.durationMs.coerceAtLeast(1L) }.coerceAtLeast(1L)
        val elapsed = (serverClock.nowMs() - current.playlistStartAtMs).coerceAtLeast(0L)
        if (current.playOnce && elapsed >= cycle) {
            completePlayOnce(current)
            return
        }
        var remaining = elapsed % cycle
        currentIndex = 0
        current.items.forEachIndexed { index, item ->
            val duration = item.durationMs.coerceAtLeast(1L)
            if (remaining < duration) {
                currentIndex = index
                playCurrent(remaining)
                lastAlignedAt = SystemClock.elapsedRealtime()
                return
            }
            remaining -= duration
        }
        // Reached only with an empty item list, because remaining is always below the sum of the
        // durations.
        playCurrent()
        lastAlignedAt = SystemClock.elapsedRealtime()
    }

    private fun playCurrent(positionMs: Long = 0L) {
        if (!visible || scheduledBlackout || surface == null) return
        itemTimer?.cancel()
        imageLoad?.cancel()
        watchdog?.cancel()
        val items = manifest?.items.orEmpty()
        if (items.isEmpty()) {
            cancelWork(clear = true)
            player.stop()
            return
        }
        // advance can push the index past the end, so it wraps here.
        currentIndex %= items.size
        // Gives the first offset whose item is not in backoff. With 3 items, currentIndex 1 and
        // item 1 failed, offset 1 selects index 2. In playOnce mode, wrapping to earlier items is
        // not allowed.
        val skips = items.indices.firstOrNull { offset ->
            val index = (currentIndex + offset) % items.size
            if (manifest?.playOnce == true && index < currentIndex) return@firstOrNull false
            (failedUntil[items[index].localPath] ?: 0L) <= SystemClock.elapsedRealtime()
        }
        // Every item is blocked, so health is marked unavailable and a retry runs after 30 s
        // unless a newer handoff starts first.
        if (skips == null) {
            handoff.cancelPending()
            PlaybackHealth.unavailable = true
            val version = handoff.version
            itemTimer = scope.launch {
                delay(30_000L)
                if (handoff.isLatest(version)) playCurrent()
            }
            return
        }
        currentIndex = (currentIndex + skips) % items.size
        val item = items[currentIndex]
        // The aligned offset applies only when the aligned item itself plays; a skipped-to item
        // starts from 0.
        val request = handoff.begin(item, currentIndex, if (skips == 0) positionMs else 0L)
        PlaybackHealth.unavailable = false
        if (item.isImage()) {
            imageLoad = scope.launch {
                // The bitmap already on screen is reused when the same path is showing; otherwise
                // this waits up to 30 s for the prefetch.
                val bitmap = if (
                    handoff.visible?.item?.localPath == item.localPath && displayedBitmap != null
                ) displayedBitmap else withTimeoutOrNull(30_000L) { prefetchImage(item).await() }
                // A result that arrives after a newer request has started is discarded.
                if (!handoff.isLatest(request.serial)) return@launch
                if (bitmap == null) {
                    // A finished decode that failed is not kept, so the image is decoded again next time.
                    if (imagePrefetch?.let { it.first == item.localPath && it.second.isCompleted } == true) imagePrefetch = null
                    failRequest(request, "Görsel çözümlenemedi."); return@launch
                }
                val currentSurface = surface ?: return@launch
                currentSurface.showImage(bitmap)
                displayedBitmap = bitmap
                discardVideo()
                player.stop()
                commit(request)
            }
            return
        }
        displayedBitmap = null
        // A preloaded video is reused only if it matches this item, index and offset and no
        // request has claimed it yet; otherwise a new preparation starts.
        val reserved = video
        val prepared = if (
            reserved?.item == item &&
            reserved.index == currentIndex &&
            reserved.offsetMs == request.offsetMs &&
            reserved.request == null
        ) reserved else prepareVideo(item, currentIndex, request.offsetMs, request)
        prepared?.let {
            it.request = request
            showPreparedVideo(it, request)
        }
    }

    /**
     * Returns the existing decode for the same path. Any other decode is cancelled because only
     * one is held, and the new decode runs on the IO dispatcher.
     */
    internal fun prefetchImage(item: CachedSignageItem): Deferred<Bitmap?> {
        val existing = imagePrefetch?.takeIf { it.first == item.localPath }
        if (existing != null) return existing.second
        imagePrefetch?.second?.cancel()
        val deferred = scope.async(Dispatchers.IO) { decodeDisplayBitmap(item.localPath) }
        imagePrefetch = item.localPath to deferred
        return deferred
    }

    private fun prepareVideo(
        item: CachedSignageItem, index: Int, offsetMs: Long, request: PlaybackRequest?,
    ): PreparedVideo? {
        val serial = ++videoSerial
        val currentSurface = surface
        // If the surface cannot keep its current frame, the request fails but the existing video
        // is left in place.
        if (currentSurface == null || !currentSurface.prepareVideo(serial)) {
            request?.let { failRequest(it, "Mevcut video karesi korunamadı.", keepVideo = true) }
            return null
        }
        discardVideo()
        val prepared = PreparedVideo(serial, item, index, offsetMs, request).also { video = it }
        val mediaId = "video-$serial"
        // True only for callbacks from this preparation's media item while it is still the
        // reserved video.
        fun current() = video === prepared && player.currentMediaItem?.mediaId == mediaId
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (current()) surface?.videoSizeChanged(videoSize)
            }

            override fun onRenderedFirstFrame() {
                if (current()) {
                    // For a preload, the first frame ends the preparation timeout; for a claimed
                    // request, showPreparedVideo manages its own timeout.
                    if (prepared.request == null) preparationTimeout?.cancel()
                    surface?.firstVideoFrame(serial)
                }
            }

            // Advances only when this video is the latest committed request and no handoff is
            // pending; otherwise the item timer decides when to move on.
            override fun onPlaybackStateChanged(playbackState: Int) {
                val playing = prepared.request
                if (
                    playing != null &&
                    current() &&
                    playbackState == Player.STATE_ENDED &&
                    handoff.pending == null &&
                    handoff.isLatest(playing.serial)
                ) advance()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (current()) videoFailed(prepared, "Video oynatma hatası: ${error.errorCodeName}")
            }
        }
        player.addListener(listener)
        prepared.listener = listener
        // The player prepares paused at offsetMs and starts only when the surface reveals the
        // video.
        player.playWhenReady = false
        player.setMediaItem(
            MediaItem.Builder()
                .setMediaId(mediaId)
                .setUri(Uri.fromFile(File(item.localPath)))
                .build(),
            offsetMs,
        )
        player.prepare()
        protectPlayingPaths()
        preparationTimeout = scope.launch {
            delay(30_000L)
            if (video === prepared) {
                videoFailed(prepared, "Videonun ilk karesi 30 saniyede hazırlanamadı.")
            }
        }
        return prepared
    }

    /**
     * The timeout fires only while this request is still pending. showVideo receives a validity
     * check and a reveal callback, and the reveal checks again before committing and starting
     * playback.
     */
    private fun showPreparedVideo(prepared: PreparedVideo, request: PlaybackRequest) {
        preparationTimeout?.cancel()
        preparationTimeout = scope.launch {
            delay(30_000L)
            if (video === prepared && handoff.pending?.serial == request.serial) {
                videoFailed(prepared, "Videonun ilk karesi 30 saniyede görüntülenemedi.")
            }
        }
        surface?.showVideo(
            prepared.serial,
            { video === prepared && handoff.isLatest(request.serial) },
            reveal@{
                if (video !== prepared || !handoff.isLatest(request.serial)) return@reveal
                preparationTimeout?.cancel()
                commit(request)
                player.play()
                // Samples the position every 5 s and fails the video once it has not changed for
                // 30 s since the last movement seen.
                watchdog = scope.launch {
                    var position = player.currentPosition
                    var lastProgressAt = SystemClock.elapsedRealtime()
                    if (!handoff.isLatest(request.serial)) return@launch
                    delay(5_000L)
                    while (handoff.isLatest(request.serial)) {
                        val next = player.currentPosition
                        if (next != position) {
                            position = next
                            lastProgressAt = SystemClock.elapsedRealtime()
                        }
                        if (SystemClock.elapsedRealtime() - lastProgressAt >= 30_000L) {
                            videoFailed(prepared, "Video 30 saniye ilerlemedi.")
                            return@launch
                        }
                        delay(5_000L)
                    }
                }
            },
        )
    }

    private fun commit(request: PlaybackRequest) {
        // If the handoff refuses the commit, for example because the request is stale, nothing
        // changes.
        if (handoff.commit(request.serial) == null) return
        PlaybackHealth.unavailable = false
        onItemChanged(request.item)
        protectPlayingPaths()
        itemTimer?.cancel()
        itemTimer = scope.launch {
            // The remaining time of the item, at least 1 ms; a 20000 ms item started at offset
            // 2000 ends after 18000 ms.
            delay((request.item.durationMs - request.offsetMs).coerceAtLeast(1L))
            if (handoff.isLatest(request.serial)) advance()
        }
        preloadNext(request)
    }

    /**
     * Images are always prefetched. A video is prepared only while an image is showing, because
     * prepareVideo replaces the media item on the single player and would interrupt a playing
     * video.
     */
    private fun preloadNext(request: PlaybackRequest) {
        val current = manifest ?: return
        if (current.items.isEmpty() || (current.playOnce && request.index == current.items.lastIndex)) return
        val nextIndex = (request.index + 1) % current.items.size
        val next = current.items[nextIndex]
        if ((failedUntil[next.localPath] ?: 0L) > SystemClock.elapsedRealtime()) return
        when {
            next.isImage() -> prefetchImage(next)
            request.item.isImage() -> prepareVideo(next, nextIndex, 0L, null)
        }
    }

    internal fun advance() {
        val current = manifest ?: return
        // In playOnce mode the last item completes the run instead of wrapping.
        if (current.playOnce && currentIndex >= current.items.lastIndex) {
            completePlayOnce(current)
            return
        }
        currentIndex += 1
        playCurrent()
    }

    /**
     * clear = false keeps the visible item on screen while the player is paused. A manifest with
     * no assignmentId is never reported.
     */
    private fun completePlayOnce(current: CachedManifest) {
        cancelWork(clear = false)
        if (!playerReleased) player.pause()
        val id = current.assignmentId ?: return
        if (reportedCompletionId != id) {
            reportedCompletionId = id
            onPlayOnceCompleted(id)
        }
    }

    /**
     * A failure in the latest request takes the normal failure path. Otherwise the video was a
     * preload, so it is only put into backoff and dropped if the surface can hold its frame.
     */
    internal fun videoFailed(prepared: PreparedVideo, message: String) {
        if (video !== prepared) return
        val request = prepared.request
        if (request != null && handoff.isLatest(request.serial)) {
            failRequest(request, message)
            return
        }
        recordFailure(prepared.item, message)
        if (surface?.holdVideoFrame() == true) { discardVideo(); player.stop() }
    }

    /**
     * Stale requests are ignored. The item goes into backoff and the next item is tried after 1 s
     * unless a newer handoff starts in the meantime.
     */
    private fun failRequest(request: PlaybackRequest, message: String, keepVideo: Boolean = false) {
        if (!handoff.isLatest(request.serial)) return
        recordFailure(request.item, message)
        handoff.cancelPending()
        itemTimer?.cancel()
        watchdog?.cancel()
        if (!keepVideo && surface?.holdVideoFrame() == true) {
            surface?.cancelVideoReveal()
            discardVideo()
            player.stop()
        }
        val version = handoff.version
        itemTimer = scope.launch {
            delay(1_000L)
            if (handoff.isLatest(version)) advance()
        }
    }

    private fun recordFailure(item: CachedSignageItem, message: String) {
        failedUntil[item.localPath] = SystemClock.elapsedRealtime() + 60_000L
        // The item name is cut to 120 characters.
        PlaybackHealth.lastError = "${item.name.take(120)}: $message"
        PlaybackHealth.lastErrorAt = System.currentTimeMillis()
    }

    /**
     * The listener is detached only from a live player; the released instance is not touched.
     */
    private fun discardVideo() {
        preparationTimeout?.cancel()
        video?.listener?.let { if (!playerReleased) player.removeListener(it) }
        video = null
    }

    /**
     * clear = true wipes the surface and reports null; clear = false cancels only the pending
     * handoff, so the visible item stays.
     */
    private fun cancelWork(clear: Boolean) {
        itemTimer?.cancel(); imageLoad?.cancel(); watchdog?.cancel()
        imagePrefetch?.second?.cancel(); imagePrefetch = null
        discardVideo(); surface?.cancelVideoReveal()
        if (clear) {
            handoff.clear(); displayedBitmap = null; surface?.clear(); onItemChanged(null)
        } else handoff.cancelPending()
        PlaybackHealth.unavailable = false
    }

    /**
     * Paths from the manifest plus the visible and prepared items, so media from a replaced
     * manifest that is still on screen stays protected; the set is empty while hidden.
     */
    private fun protectPlayingPaths() {
        MediaCacheRepository.playingPaths = if (!visible) emptySet() else (
            manifest?.items?.map(CachedSignageItem::localPath)?.toSet().orEmpty() +
                listOfNotNull(handoff.visible?.item?.localPath, video?.item?.localPath)
        )
    }

    /**
     * After this call the player is released and no surface remains bound.
     */
    fun release() {
        cancelWork(clear = true)
        MediaCacheRepository.playingPaths = emptySet()
        surface?.bindPlayer(null)
        surface = null
        if (!playerReleased) {
            player.release(); playerReleased = true
        }
    }
}
