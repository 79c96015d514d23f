// A small replacement for it.sephiroth.android.library.rangeseekbar.RangeSeekBar, which no registry
// here serves: a two-thumb bar with only the members the app calls.
package it.sephiroth.android.library.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onProgressChanged(RangeSeekBar seekBar, int progressStart, int progressEnd, boolean fromUser);

        void onStartTrackingTouch(RangeSeekBar seekBar);

        void onStopTrackingTouch(RangeSeekBar seekBar);
    }

    private int max = 100;
    private int progressStart = 0;
    private int progressEnd = 100;
    private OnRangeSeekBarChangeListener listener;

    private final float thumbRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The thumb being dragged: 0 none, 1 start, 2 end.
    private int dragging = 0;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(0xFFBDBDBD);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint.setColor(0xFF2196F3);
        rangePaint.setStrokeWidth(4 * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(0xFF1976D2);
    }

    public int getMax() {
        return max;
    }

    /** Like ProgressBar.setMax: a negative max becomes 0, and the thumbs are pulled inside it. */
    public void setMax(int max) {
        this.max = Math.max(max, 0);
        setProgress(progressStart, progressEnd, false);
        invalidate();
    }

    public int getProgressStart() {
        return progressStart;
    }

    public int getProgressEnd() {
        return progressEnd;
    }

    /** The end is kept within 0..max, the start within 0..end. */
    public void setProgress(int start, int end) {
        setProgress(start, end, false);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void setProgress(int start, int end, boolean fromUser) {
        int newEnd = Math.min(Math.max(end, 0), max);
        int newStart = Math.min(Math.max(start, 0), newEnd);
        if (newStart == progressStart && newEnd == progressEnd) {
            return;
        }
        progressStart = newStart;
        progressEnd = newEnd;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progressStart, progressEnd, fromUser);
        }
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float usableWidth() {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius, 1f);
    }

    private float xOf(int progress) {
        return left() + (max == 0 ? 0f : usableWidth() * progress / max);
    }

    private int progressAt(float x) {
        float fraction = (x - left()) / usableWidth();
        fraction = Math.min(Math.max(fraction, 0f), 1f);
        return Math.round(fraction * max);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float startX = xOf(progressStart);
        float endX = xOf(progressEnd);
        canvas.drawLine(left(), cy, left() + usableWidth(), cy, trackPaint);
        canvas.drawLine(startX, cy, endX, cy, rangePaint);
        canvas.drawCircle(startX, cy, thumbRadius, thumbPaint);
        canvas.drawCircle(endX, cy, thumbRadius, thumbPaint);
    }

    /**
     * A press takes the nearer thumb (when both sit together: the start one for a press left of
     * them, else the end one), and dragging moves it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toStart = Math.abs(x - xOf(progressStart));
                float toEnd = Math.abs(x - xOf(progressEnd));
                if (toStart < toEnd || (toStart == toEnd && x < xOf(progressStart))) {
                    dragging = 1;
                } else {
                    dragging = 2;
                }
                if (getParent() != null) {
                    // Keeps a horizontal pager around the bar from taking the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging != 0) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        moveThumb(x);
                    }
                    dragging = 0;
                    setPressed(false);
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        int progress = progressAt(x);
        if (dragging == 1) {
            setProgress(Math.min(progress, progressEnd), progressEnd, true);
        } else {
            setProgress(progressStart, Math.max(progress, progressStart), true);
        }
    }
}
