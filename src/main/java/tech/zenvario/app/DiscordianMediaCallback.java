/*
 * Forwards the media session's play, pause, next and previous controls to the matching methods on
 * the activity.
 */
package tech.zenvario.app;

import android.media.session.MediaSession;

public class DiscordianMediaCallback extends MediaSession.Callback {
    private MainActivity activity;
    public DiscordianMediaCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlay() {
        // Each callback ignores the event when no activity was given.
        if (activity != null){
            activity.mediaPlay();
        }
    }

    @Override
    public void onPause() {
        if (activity != null) {
            activity.mediaPause();
        }
    }

    @Override
    public void onSkipToNext() {
        if (activity != null) {
            activity.mediaNext();
        }
    }

    @Override
    public void onSkipToPrevious() {
        if (activity != null) {
            activity.mediaPrevious();
        }
    }
}
