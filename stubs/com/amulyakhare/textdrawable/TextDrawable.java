// A small replacement for com.amulyakhare.textdrawable.TextDrawable, which no registry here serves:
// a rounded rectangle of one colour with a text centred on it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final int radius;
    private final int borderThickness;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(Builder builder) {
        super(new RoundRectShape(new float[]{builder.radius, builder.radius, builder.radius, builder.radius,
                builder.radius, builder.radius, builder.radius, builder.radius}, null, null));
        text = builder.text;
        radius = builder.radius;
        borderThickness = builder.borderThickness;
        getPaint().setColor(builder.color);
        // The text is always white, in the default typeface, in this stub; the library's builder
        // also takes a text colour, a font and a size, which this stub does not offer.
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
        // The border is the fill colour made a little darker.
        borderPaint.setColor(Color.argb(Color.alpha(builder.color), (int) (0.9f * Color.red(builder.color)),
                (int) (0.9f * Color.green(builder.color)), (int) (0.9f * Color.blue(builder.color))));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** No intrinsic size (-1), so an ImageView stretches it over its bounds. */
    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (borderThickness > 0) {
            RectF rect = new RectF(r);
            rect.inset(borderThickness / 2f, borderThickness / 2f);
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.centerX(), baseline, textPaint);
    }

    /** builder().beginConfig().withBorder(n).endConfig().buildRoundRect(text, color, radius). */
    public static class Builder {
        private String text = "";
        private int color;
        private int radius;
        private int borderThickness;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder withBorder(int thickness) {
            borderThickness = thickness;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRoundRect(String text, int color, int radius) {
            this.text = text;
            this.color = color;
            this.radius = radius;
            return new TextDrawable(this);
        }
    }
}
