/*
 * Overlay of playback controls that VideoView can drive through the standard MediaController
 * calls, by way of MediaControllerWrapper. Buttons act on the player given to setPlayer or
 * setMediaPlayer. Pause/play and seeking call show again, which restarts the hide timer. The skip
 * buttons only forward to their listeners. show and hide switch visibility, manage the delayed
 * hideAction and notify the listener. A player must be set before show or any play or seek button
 * press, since both use it without a check.
 */
package zenbelio.com.videoediting.mediaController;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import zenbelio.com.videoediting.R;

/**
 * Playback controls laid over a video: skip prev, fast rewind, pause/play, fast forward and skip
 * next in a bar along the bottom of the parent given to attach. The view fills that parent and
 * lets touches outside the buttons through to the views below it.
 */
public class PlayerControlView extends FrameLayout {

    /**
     * onShown fires on every show call, including repeated calls while already visible.
     */
    public interface OnVisibilityChangedListener {
        void onShown(PlayerControlView view);

        void onHidden(PlayerControlView view);
    }

    public static class ViewHolder {
        public final ImageButton skipPrevButton;
        public final ImageButton fastRewindButton;
        public final PausePlayButton pausePlayButton;
        public final ImageButton fastForwardButton;
        public final ImageButton skipNextButton;

        /**
         * Looks up buttons from layout_player_controls, so it must run after the inflate.
         */
        ViewHolder(View root) {
            skipPrevButton = root.findViewById(R.id.btn_skip_prev);
            fastRewindButton = root.findViewById(R.id.btn_fast_rewind);
            pausePlayButton = root.findViewById(R.id.btn_pause_play);
            fastForwardButton = root.findViewById(R.id.btn_fast_forward);
            skipNextButton = root.findViewById(R.id.btn_skip_next);
        }
    }

    private final ViewHolder viewHolder;
    /**
     * Created once in the constructor, so getMediaControllerWrapper always returns the same
     * instance.
     */
    private final MediaController mediaControllerWrapper;

    private MediaController.MediaPlayerControl player;
    private OnVisibilityChangedListener visibilityChangedListener;
    private View.OnClickListener nextListener;
    private View.OnClickListener prevListener;

    /**
     * Both default to 0 ms, so until set, the seek buttons seek to the current position.
     */
    private int fastForwardMs;
    private int fastRewindMs;
    /**
     * Defaults to 0, so show() keeps the controls up until hide is called.
     */
    private int showTimeoutMs;

    /**
     * One shared Runnable, so removeCallbacks can cancel whichever hide is pending.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public PlayerControlView(Activity activity) {
        super(activity);
        LayoutInflater.from(activity).inflate(R.layout.layout_player_controls, this, true);
        viewHolder = new ViewHolder(this);

        viewHolder.pausePlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is read at click time, so it may be set after the constructor.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                show();
            }
        });
        viewHolder.fastRewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Current position minus fastRewindMs; at 12000 ms with 5000 ms set, it seeks to
                // 7000.
                player.seekTo(player.getCurrentPosition() - fastRewindMs);
                show();
            }
        });
        viewHolder.fastForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                player.seekTo(player.getCurrentPosition() + fastForwardMs);
                show();
            }
        });
        viewHolder.skipPrevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip buttons do not call show, so the running hide timer is left as it is.
                if (prevListener != null) {
                    prevListener.onClick(v);
                }
            }
        });
        viewHolder.skipNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nextListener != null) {
                    nextListener.onClick(v);
                }
            }
        });

        // Hidden until show() is called.
        setVisibility(GONE);
        mediaControllerWrapper = new MediaControllerWrapper(activity);
    }

    public void setFastForwardMs(int fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
    }

    public void setFastRewindMs(int fastRewindMs) {
        this.fastRewindMs = fastRewindMs;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public void setNextListener(View.OnClickListener nextListener) {
        this.nextListener = nextListener;
    }

    public void setPrevListener(View.OnClickListener prevListener) {
        this.prevListener = prevListener;
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.visibilityChangedListener = listener;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Adds the controls on top of the parent's other children. Attaching again to the same
     * parent does nothing; another parent takes them over.
     */
    public void attach(ViewGroup parent) {
        if (getParent() == parent) {
            return;
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        parent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A MediaController for VideoView.setMediaController whose calls reach this view.
     */
    public MediaController getMediaControllerWrapper() {
        return mediaControllerWrapper;
    }

    /**
     * Shows the controls; they hide after showTimeoutMs unless used (each use shows them again).
     */
    public void show() {
        show(showTimeoutMs);
    }

    /**
     * timeoutMs 0 keeps the controls shown until hide() is called.
     */
    void show(int timeoutMs) {
        // The icon follows the player's state on each show, so a start or pause made elsewhere is
        // reflected the next time the controls appear.
        viewHolder.pausePlayButton.toggleImage(player.isPlaying());
        setVisibility(VISIBLE);
        // Cancels any pending hide, so only the latest timeout counts: shown with 3000 at t=0 and
        // again at t=2000, they hide at t=5000.
        removeCallbacks(hideAction);
        if (timeoutMs > 0) {
            // View.postDelayed runs hideAction on the UI thread.
            postDelayed(hideAction, timeoutMs);
        }
        if (visibilityChangedListener != null) {
            visibilityChangedListener.onShown(this);
        }
    }

    public void hide() {
        // Cancels the pending hide, so it cannot run later and report onHidden a second time.
        removeCallbacks(hideAction);
        setVisibility(GONE);
        if (visibilityChangedListener != null) {
            visibilityChangedListener.onHidden(this);
        }
    }

    public boolean isShowing() {
        // Only VISIBLE counts as showing; show and hide switch between VISIBLE and GONE.
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a FrameLayout does not disable its children, so each button is set on its own.
        super.setEnabled(enabled);
        viewHolder.skipPrevButton.setEnabled(enabled);
        viewHolder.fastRewindButton.setEnabled(enabled);
        viewHolder.pausePlayButton.setEnabled(enabled);
        viewHolder.fastForwardButton.setEnabled(enabled);
        viewHolder.skipNextButton.setEnabled(enabled);
    }

    /**
     * Built with the constructor meant for layouts, so the framework creates no window of its own;
     * every call VideoView makes goes to the PlayerControlView instead.
     */
    private class MediaControllerWrapper extends MediaController {

        MediaControllerWrapper(Context context) {
            super(context, null);
        }

        @Override
        public void show() {
            PlayerControlView.this.show();
        }

        @Override
        public void show(int timeout) {
            PlayerControlView.this.show(timeout);
        }

        @Override
        public void hide() {
            PlayerControlView.this.hide();
        }

        @Override
        public boolean isShowing() {
            return PlayerControlView.this.isShowing();
        }

        @Override
        public void setEnabled(boolean enabled) {
            PlayerControlView.this.setEnabled(enabled);
        }

        /**
         * VideoView passes its parent, the same ViewGroup CustomVideoView attaches the controls to.
         */
        @Override
        public void setAnchorView(View view) {
            // attach ignores a repeated call with the same parent.
            attach((ViewGroup) view);
        }

        @Override
        public void setMediaPlayer(MediaPlayerControl player) {
            // VideoView passes itself as the MediaPlayerControl, so the buttons act on that
            // VideoView.
            setPlayer(player);
        }
    }
}
