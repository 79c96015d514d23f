/*
 * Image button that shows either a play icon or a pause icon, switched by toggleImage.
 */
package zenbelio.com.videoediting.mediaController;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import zenbelio.com.videoediting.R;

public class PausePlayButton extends AppCompatImageButton {

    private Drawable pauseDrawable;

    private Drawable playDrawable;

    public PausePlayButton(Context context) {
        this(context, null);
    }

    public PausePlayButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.imageButtonStyle);
    }

    /**
     * Both shorter constructors end here, with the image-button style attribute as the default
     * style.
     */
    public PausePlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In a layout preview only the play icon is set, and both drawable fields stay null.
        if (isInEditMode()) {
            setImageResource(R.drawable.ic_play_arrow);
        } else {
            pauseDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_pause);
            playDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_play_arrow);
            // A new button starts in the not-playing state, showing the play icon.
            toggleImage(false);
        }
    }

    public Drawable getPauseDrawable() {
        return pauseDrawable;
    }

    public Drawable getPlayDrawable() {
        return playDrawable;
    }

    /**
     * The setters only store the drawable; the shown image changes at the next toggleImage call.
     */
    public void setPauseDrawable(Drawable pauseDrawable) {
        this.pauseDrawable = pauseDrawable;
    }

    public void setPlayDrawable(Drawable playDrawable) {
        this.playDrawable = playDrawable;
    }

    /**
     * true shows the pause icon and false the play icon; a null drawable leaves the button without
     * an image.
     */
    public void toggleImage(boolean isPlaying) {
        if (isPlaying) {
            setImageDrawable(pauseDrawable);
        } else {
            setImageDrawable(playDrawable);
        }
    }

}
