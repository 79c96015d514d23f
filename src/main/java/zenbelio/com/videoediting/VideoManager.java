/*
 * Holds player state shared across screens in a single eagerly created instance. Its fields are
 * plain and unsynchronized; they are set and read through getters and setters, and the playing
 * flag is also reachable as a public field.
 */
package zenbelio.com.videoediting;

import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * Shared player state: the prepared player and its view, the playback speed, the video's frame
 * rate and the last frame shown on the slider.
 */
public class VideoManager {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final VideoManager ourInstance = new VideoManager();

    private MediaPlayer mp;
    private VideoView view;
    /**
     * Speed starts at 1 (normal rate); frameRate and sliderFrame start at 0 until set.
     */
    private float speed = 1f;
    private int frameRate;
    private int sliderFrame;
    /**
     * Whether the video was playing before a frame grab paused it.
     */
    public boolean playing;

    public static VideoManager getInstance() {
        return ourInstance;
    }

    private VideoManager() {
    }

    public MediaPlayer getMp() {
        return mp;
    }

    public void setMp(MediaPlayer mp) {
        this.mp = mp;
    }

    public VideoView getView() {
        return view;
    }

    public void setView(VideoView view) {
        this.view = view;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getSliderFrame() {
        return sliderFrame;
    }

    public void setSliderFrame(int sliderFrame) {
        this.sliderFrame = sliderFrame;
    }

    /**
     * Returns the same public field that callers can also read or write directly.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
