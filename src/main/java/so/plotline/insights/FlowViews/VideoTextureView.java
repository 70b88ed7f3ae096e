/*
 * Plays a video from a URI onto a TextureView using a MediaPlayer whose life follows the view's
 * surface texture. The player is created and prepared when the texture becomes available, starts
 * once prepared, and is released when the texture is destroyed. So the URI and the info listener
 * must be set before the view gets its surface, and the controls act only on a live player.
 * onMeasure sizes the view from the video's dimensions or, in full screen, from the screen width.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public MediaPlayer player;
    public Surface surface;
    public Uri videoUri;
    public int videoWidth = -1;
    public int videoHeight = -1;
    /**
     * Only pictureInPicture has an initializer; fullScreen gets its value only from the
     * constructor.
     */
    public Boolean fullScreen, pictureInPicture = false;
    public int screenHeight, screenWidth;
    public MediaPlayer.OnInfoListener infoListener;

    public VideoTextureView(Context context, AttributeSet attrs, Boolean fullScreen,
                            Boolean pictureInPictureEnabled) {
        super(context, attrs);
        this.fullScreen = fullScreen;
        // The screen size is captured once here; onMeasure may replace screenHeight with a height
        // fitted to the video.
        screenHeight = ViewUtils.getScreenHeight();
        screenWidth = ViewUtils.getScreenWidth();
        setPadding(0, 0, 0, 0);
        setSurfaceTextureListener(this);
        this.pictureInPicture = pictureInPictureEnabled;
    }

    // Logarithmic volume curve: 0 mutes, 100 is full volume
    private void setVolume(int volume) {
        // Worked numbers: volume 100 gives attenuation 0 and gain 1. Volume 0 gives log 100 / log
        // 100 and gain 0. Volume 50 gives about 1 - 3.91 / 4.61, a gain near 0.15.
        double attenuation = 100 - volume > 0 ? Math.log(100 - volume) : 0;
        float gain = (float) (1 - attenuation / Math.log(100));
        // Without a player (no surface yet, or the video failed) there is nothing to set.
        if (player != null) {
            player.setVolume(gain, gain);
        }
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void play() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void mute() {
        // Mute and unmute calls made before the player exists are not remembered for later.
        setVolume(0);
    }

    public void unmute() {
        setVolume(100);
    }

    public void setVideoURI(Uri videoUri) {
        this.videoUri = videoUri;
    }

    /**
     * The listener is read only when the player is built, so setting it afterwards does not reach
     * the current player.
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        try {
            player = new MediaPlayer();
            player.setDataSource(getContext(), videoUri);
            player.setSurface(surface);
            // prepareAsync returns without waiting, and the prepared listener set below starts
            // playback.
            player.prepareAsync();
            if (infoListener != null) {
                player.setOnInfoListener(infoListener);
            }

            player.setOnPreparedListener((MediaPlayer mediaPlayer) -> {
                player.start();

            });
        } catch (Exception e) {
            e.printStackTrace();
            // A player that could not take the video is released; play and pause then do nothing.
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (player != null) {
            player.release();
            player = null;
        }
        // Returning true lets TextureView release the surface texture itself, after the Surface
        // wrapping it has been released here.
        surface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullScreen && videoWidth > 0 && pictureInPicture) {
            // In full screen with picture-in-picture, the height is fitted to the video at full
            // screen width. A 1920x1080 video on a screen 1080 px wide gives 1080 * 1080 / 1920 =
            // 607 px.
            screenHeight = videoHeight * screenWidth / videoWidth;
        }

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // A full-screen view measured at exactly the screen width takes the stored screen size and
        // ignores the parent's height constraint.
        if (fullScreen && width == screenWidth) {
            setMeasuredDimension(screenWidth, screenHeight);
        } else if (videoWidth > 0 && videoHeight > 0 && width > 0) {
            // Otherwise the height keeps the video's aspect ratio at the given width. A width of
            // 600 px for a 1280x720 video gives 600 * 720 / 1280 = 337 px.
            int height = width * videoHeight / videoWidth;
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        } else {
            // Before the video size is known (both -1), or when the width is 0, the normal
            // TextureView measurement applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
