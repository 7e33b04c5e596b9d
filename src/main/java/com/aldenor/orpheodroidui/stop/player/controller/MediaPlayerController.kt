/*
 * Wraps android.media.MediaPlayer behind IMediaPlayerController, mostly by direct delegation.
 * Callers keep MediaPlayer's order: setDataSource, then prepare, and start only after the prepared
 * callback; release ends its use.
 */
package com.aldenor.orpheodroidui.stop.player.controller

import android.media.MediaPlayer
import android.view.SurfaceHolder

import java.io.File

/**
 * An android.media.MediaPlayer, showing video on [display] when there is one.
 */
class MediaPlayerController(display: SurfaceHolder?) : IMediaPlayerController {

    private val player = MediaPlayer()

    init {
        // A null holder leaves the player without a display, as for audio only.
        player.setDisplay(display)
    }

    override val currentPosition: Long
        get() = player.currentPosition.toLong()

    override val isPlaying: Boolean
        get() = player.isPlaying

    override fun setDataSource(file: File, subtitles: File?) {
        player.setDataSource(file.path)
        // Subtitles are added as SubRip timed text right after the data source.
        subtitles?.let { player.addTimedTextSource(it.path, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP) }
    }

    override fun prepare(listener: IMediaPlayerController.OnPreparedListener) {
        player.setOnPreparedListener { listener.onMediaPlayerPrepared() }
        // Returns at once; the listener fires later, when the player is ready.
        player.prepareAsync()
    }

    override fun setOnCompletionListener(listener: IMediaPlayerController.OnCompletionListener) {
        player.setOnCompletionListener { listener.onCompletion() }
    }

    override fun start() = player.start()

    override fun pause() = player.pause()

    override fun seekTo(position: Int) = player.seekTo(position)

    override fun stop() = player.stop()

    override fun release() = player.release()
}
