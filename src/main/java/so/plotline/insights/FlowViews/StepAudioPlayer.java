/*
 * Plays a step's cached audio file through MediaPlayer, looping when the step asks for repeat. The
 * constructor decides whether anything can play. An empty audio url, an already complete step or a
 * VIDEO layout anywhere in the step's layout tree leaves both player and source path null, so play
 * returns at once. play prepares the file synchronously and then starts it. stop and the
 * completion listener end playback by releasing the player.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;

public class StepAudioPlayer {
    public MediaPlayer mediaPlayer;
    public boolean isPlaying = false;
    public String sourcePath;

    public StepAudioPlayer(Context context, Step step) {
        // step.audioUrl must not be null, since isEmpty is called on it directly.
        if (step.audioUrl.isEmpty() || step.complete || hasVideo(step.layout)) {
            return;
        }
        // Playback reads the local cache path derived from the url, not the url itself.
        this.sourcePath = ViewUtils.getAudioCachePath(context, step.audioUrl);
        this.mediaPlayer = new MediaPlayer();

        if (step.audioRepeat) {
            this.mediaPlayer.setLooping(true);
        }

        // On completion stop releases the player. Looping players never complete.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
    }

    /**
     * Depth-first search of the layout tree that ends at the first VIDEO layout; every visited
     * node needs non-null layoutType and layouts.
     */
    public final Boolean hasVideo(Layout layout) {
        if (layout == null) {
            return false;
        }
        else if (layout.layoutType.equals("VIDEO")) {
            return true;
        }

        for (Layout l : layout.layouts) {
            if (hasVideo(l)) {
                return true;
            }
        }

        return false;
    }

    public void play() {
        // Returns early when no player was made, after stop cleared the path, or while already
        // playing.
        if (this.sourcePath == null || this.sourcePath.isEmpty() || this.isPlaying) {
            return;
        }

        try {
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setDataSource(this.sourcePath);
            // prepare blocks the calling thread until the file is ready to start.
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
            this.isPlaying = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            // A reset player takes a data source again on the next play.
            this.mediaPlayer.reset();
        }
    }

    /**
     * Ends the step's audio: the native player is released, and a later play does nothing.
     */
    public void stop() {
        // MediaPlayer.stop is called only on a started player, while release follows whenever a
        // player exists, started or not.
        if(this.isPlaying) {
            this.mediaPlayer.stop();
            this.isPlaying = false;
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.sourcePath = null;
        }
    }
}
