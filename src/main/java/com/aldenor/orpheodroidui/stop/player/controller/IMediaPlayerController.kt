package com.aldenor.orpheodroidui.stop.player.controller

import java.io.File

interface IMediaPlayerController {

    /**
     * Position in milliseconds.
     */
    val currentPosition: Long
    val isPlaying: Boolean

    fun setDataSource(file: File, subtitles: File?)

    /**
     * Prepares the player in the background; [listener] hears when it can play.
     */
    fun prepare(listener: OnPreparedListener)

    fun setOnCompletionListener(listener: OnCompletionListener)

    fun start()

    fun pause()

    fun seekTo(position: Int)

    fun stop()

    fun release()

    interface OnPreparedListener {
        fun onMediaPlayerPrepared()
    }

    interface OnCompletionListener {
        fun onCompletion()
    }
}
