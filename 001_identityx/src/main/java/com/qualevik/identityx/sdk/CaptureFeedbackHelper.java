/*
 * Gives capture feedback: a click sound when asked for and the notification volume is not zero,
 * and a 200 ms vibration on devices with a vibrator. The MediaPlayer is created once and reused by
 * later play calls until releaseResources frees it.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class CaptureFeedbackHelper {

    private MediaPlayer player;

    public void play(Activity activity, boolean soundRequired) {
        if (activity == null) return;

        if( soundRequired ) {
            AudioManager manager = (AudioManager)activity.getSystemService(Activity.AUDIO_SERVICE);
            // A notification volume of zero is taken as silent, so the click is skipped while the
            // vibration still runs.
            boolean playSound = manager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0;
            if(playSound) {
                if(player == null)
                    player = MediaPlayer.create(activity, R.raw.camera_click);

                // MediaPlayer.create returns null when it cannot prepare the sound, so start is
                // guarded.
                if (player != null)
                    player.start();
            }
        }

        Vibrator vibrator = (Vibrator)activity.getSystemService(Activity.VIBRATOR_SERVICE);
        if((vibrator != null) && vibrator.hasVibrator()) {
            vibrator.vibrate(200);
        }
    }

    /**
     * Can be called more than once; a later play creates a new player.
     */
    public void releaseResources() {
        if(player != null) player.release();
        player = null;
    }
}
