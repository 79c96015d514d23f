// A small replacement for me.relex.photodraweeview.PhotoDraweeView, which no registry here serves
// (and the real one needs Fresco's image pipeline): an ImageView that shows the image of a Uri,
// fitted in the centre, and reports single taps to the tap listeners.
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoDraweeView extends ImageView {

    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;
    private final GestureDetector gestureDetector;

    public PhotoDraweeView(Context context) {
        this(context, null);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.FIT_CENTER);
        // Only single taps are handled here; unlike the real PhotoDraweeView, pinch and double tap
        // never zoom.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Decodes the image of the Uri (the app passes file Uris) and shows it. */
    public void setPhotoUri(Uri uri) {
        // This decodes at once on the calling thread and reads only the Uri's path, so a Uri that
        // is not a file shows nothing; the real view loads through Fresco.
        setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // The view's own handling still runs, so a long-click listener works.
        super.onTouchEvent(event);
        return true;
    }

    /** A tap on the image goes to the photo listener; any other tap to the view listener. */
    private void onTap(float x, float y) {
        Drawable drawable = getDrawable();
        if (photoTapListener != null && drawable != null) {
            RectF shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(shown);
            shown.offset(getPaddingLeft(), getPaddingTop());
            if (shown.width() > 0 && shown.height() > 0 && shown.contains(x, y)) {
                photoTapListener.onPhotoTap(this, (x - shown.left) / shown.width(), (y - shown.top) / shown.height());
                return;
            }
        }
        if (viewTapListener != null) {
            viewTapListener.onViewTap(this, x, y);
        }
    }
}
