package so.plotline.insights.FlowViews;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Step;
import so.plotline.insights.Models.VideoSettings;

/**
 * Plays a VIDEO layout in a VideoTextureView, with the layout's first nested view over it and, unless
 * the video is a background, a play/pause icon in the centre and a mute icon in the bottom end
 * corner. Each icon shows what a tap on it does.
 */
public class VideoContainer extends FrameLayout {
    public VideoSettings settings;
    public VideoTextureView videoView;
    public ImageView playButton;
    public ImageView muteButton;
    /**
     * Holds only the icons that were actually added; resizeIcons walks this list, so a null icon
     * never reaches it.
     */
    public List<ImageView> icons = new ArrayList<>();
    /**
     * Starts from defaultMute. The info listener and the mute icon both read it, so it must always
     * match what the player was last told.
     */
    public boolean muted;

    public VideoContainer(Context context, Layout layout, View overlay, Step step) {
        super(context);
        settings = layout.videoSettings;
        muted = settings.defaultMute;

        // A background video fills the screen when it spans the screen's width.
        videoView = new VideoTextureView(context, null, settings.isBackground, step.stepType.equals("PIPVIDEO"));
        // StudyHelper saves the video to its cache path before the step is shown; a video it could
        // not save is streamed from its URL.
        String cachePath = ViewUtils.getVideoCachePath(context, layout.value);
        if (cachePath != null && new File(cachePath).exists()) {
            videoView.setVideoURI(Uri.fromFile(new File(cachePath)));
        } else {
            videoView.setVideoURI(Uri.parse(layout.value));
        }
        // Until the video gives its own size, the view keeps the aspect of the largest size the
        // decoders take.
        Pair<Integer, Integer> preferredSize = ViewUtils.getPreferredVideoSize();
        videoView.setVideoWidth(preferredSize.first);
        videoView.setVideoHeight(preferredSize.second);
        // Size, looping, mute and autoplay are applied at the first rendered frame, once the
        // player reports the video's real width and height.
        videoView.setOnInfoListener((MediaPlayer mediaPlayer, int what, int extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                videoView.setVideoWidth(mediaPlayer.getVideoWidth());
                videoView.setVideoHeight(mediaPlayer.getVideoHeight());
                videoView.requestLayout();
                mediaPlayer.setLooping(settings.repeat);
                if (muted) {
                    videoView.mute();
                }
                // The player starts on its own once prepared; without autoplay it stops at the
                // first frame.
                if (!settings.autoplay) {
                    videoView.pause();
                }
                // Runs after any pause, so the play icon reflects the state the player is really
                // in.
                updateIcons();
            }
            // Returning false leaves the info event unhandled.
            return false;
        });
        // The height wraps, so the view's height follows the aspect that VideoTextureView is
        // given.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (overlay != null) {
            // Added after the video so it draws above it. The icons are added later still, so they
            // draw above the overlay.
            addView(overlay);
        }

        if (!settings.isBackground) {
            // The first icon is picked from autoplay before the player has started; updateIcons
            // corrects it at the first frame.
            playButton = addIcon(settings.autoplay ? settings.pauseButtonUrl : settings.playButtonUrl, Gravity.CENTER);
            if (playButton != null) {
                playButton.setOnClickListener((View view) -> {
                    // The action is chosen from the player's state, not from the icon.
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.play();
                    }
                    updateIcons();
                });
            }
            muteButton = addIcon(muted ? settings.unmuteUrl : settings.muteUrl, Gravity.BOTTOM | Gravity.END);
            if (muteButton != null) {
                muteButton.setOnClickListener((View view) -> {
                    // Flipped first, so the branch and updateIcons both see the new state.
                    muted = !muted;
                    if (muted) {
                        videoView.mute();
                    } else {
                        videoView.unmute();
                    }
                    updateIcons();
                });
            }
        }
    }

    /**
     * Adds a square icon of minPipIconSize dp, pipIconMargin dp from the edges its gravity names.
     * Returns null, adding nothing, for an empty URL.
     */
    public ImageView addIcon(String url, int gravity) {
        // The same margin goes on all four sides; the gravity decides which edges it sits against.
        int margin = (int) ViewUtils.dpToPx(settings.pipIconMargin);
        ImageView icon = ViewUtils.createImageView(getContext(), url, (int) ViewUtils.dpToPx(settings.minPipIconSize),
                gravity, margin, margin, margin, margin);
        if (icon != null) {
            icons.add(icon);
            addView(icon);
        }
        return icon;
    }

    /**
     * Gives every icon the side size in dp, keeping the icon margin.
     */
    public void resizeIcons(int size) {
        // Only the side size changes. The margin stays pipIconMargin dp, as addIcon set it.
        int margin = (int) ViewUtils.dpToPx(settings.pipIconMargin);
        for (ImageView icon : icons) {
            ViewUtils.resizeWithMargins(icon, (int) ViewUtils.dpToPx(size), margin, margin, margin, margin);
        }
    }

    /**
     * Each icon shows the action a tap performs: pause while playing, unmute while muted. The
     * image is reloaded on every call.
     */
    public void updateIcons() {
        if (playButton != null) {
            ViewUtils.loadImage(videoView.isPlaying() ? settings.pauseButtonUrl : settings.playButtonUrl, getContext(), playButton);
        }
        if (muteButton != null) {
            ViewUtils.loadImage(muted ? settings.unmuteUrl : settings.muteUrl, getContext(), muteButton);
        }
    }
}
