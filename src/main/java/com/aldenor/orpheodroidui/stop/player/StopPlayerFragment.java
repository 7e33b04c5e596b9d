package com.aldenor.orpheodroidui.stop.player;

import android.view.View;

import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.player.controller.IMediaPlayerController;

/**
 * A stop that plays audio through mediaPlayerController, driven by the controls of mediaController.
 * In Java, so that subclasses may call the fields after setting them to null.
 */
public abstract class StopPlayerFragment extends StopFragment
        implements IMediaPlayerController.OnCompletionListener, MediaController.MediaPlayerControl {

    protected IMediaPlayerController mediaPlayerController;
    protected MediaController mediaController;
    protected String mDescription;

    public boolean hasDescription() {
        return mDescription != null && !mDescription.isEmpty();
    }

    @Override
    public void start() {
        if (mediaPlayerController != null) {
            mediaPlayerController.start();
        }
    }

    @Override
    public void pausePlayback() {
        if (isPlaying()) {
            mediaPlayerController.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayerController != null && mediaPlayerController.isPlaying();
    }

    /**
     * Seeks to a position in milliseconds; a negative one (none saved) is left alone.
     */
    public void seekTo(int position) {
        if (mediaPlayerController != null && position >= 0) {
            mediaPlayerController.seekTo(position);
        }
    }

    public void showMediaController() {
        if (mediaController != null) {
            mediaController.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Brings the controls in line with the player.
     */
    public void checkSync() {
        if (mediaController != null) {
            mediaController.updateStates();
        }
    }

    @Override
    public void onPauseStop() {
        super.onPauseStop();
        pausePlayback();
        checkSync();
    }

    @Override
    public void onCompletion() {
        checkSync();
    }
}
