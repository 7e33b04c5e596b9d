/*
 * A row of player controls built in code. The play button toggles the player it was given and
 * relabels itself through updateStates. The description button appears only once a listener is
 * set. Callers attach the row with setAnchorView and hand over a MediaPlayerControl.
 */
package com.aldenor.orpheodroidui.stop.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.aldenor.orpheodroidui.R

/**
 * The controls of a player: a progress bar while loading, play/pause, and the description button.
 */
open class MediaController(context: Context) : LinearLayout(context) {

    val playButton = Button(context)
    val progressBar = ProgressBar(context)
    private val descriptionButton = Button(context)
    private var player: MediaPlayerControl? = null

    init {
        addView(progressBar)
        addView(playButton)
        addView(descriptionButton)
        descriptionButton.setText(R.string.player_description)
        descriptionButton.visibility = View.GONE
        playButton.setOnClickListener {
            // With no player yet, a click only refreshes the label.
            player?.let { if (it.isPlaying()) it.pausePlayback() else it.start() }
            updateStates()
        }
        // Until a player is set, the label reads play.
        updateStates()
    }

    fun setAnchorView(view: ViewGroup) {
        // A view can have only one parent, so this is called once per controller.
        view.addView(this)
    }

    /**
     * Keeps the controls on screen from now on.
     */
    fun forceKeepDisplaying() {
        visibility = View.VISIBLE
    }

    fun setMediaPlayer(player: MediaPlayerControl) {
        this.player = player
        updateStates()
    }

    fun setDescriptionListener(listener: OnClickListener) {
        descriptionButton.setOnClickListener(listener)
        descriptionButton.visibility = View.VISIBLE
    }

    fun updateStates() {
        // The label follows the player: pause while it plays, and play otherwise or with no
        // player.
        playButton.setText(if (player?.isPlaying() == true) R.string.player_pause else R.string.player_play)
    }

    interface MediaPlayerControl {
        fun start()
        fun pausePlayback()
        fun isPlaying(): Boolean
    }
}
