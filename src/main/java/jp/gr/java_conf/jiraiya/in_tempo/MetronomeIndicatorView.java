/*
 * Draws a red, anti-aliased round marker whose box is a square with the side of the shorter
 * content dimension, sliding along the longer dimension in proportion to (value - min) / (max -
 * min). getIndicatorRect computes that box inside the padding, and onDraw fills it. Each setter
 * invalidates the box before and after the change, so the old spot is erased and the new one
 * drawn. MainActivity's timer drives it through setValue.
 */
package jp.gr.java_conf.jiraiya.in_tempo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MetronomeIndicatorView extends View {

    /**
     * Default range 0..100; MainActivity scales its cycle fraction by getMax().
     */
    public float min = 0f;
    public float max = 100f;
    public float value = 0f;

    public RectF indicatorBounds;
    public Paint paint;

    public MetronomeIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);

        indicatorBounds = new RectF();
    }

    /**
     * Example: content 300 x 50, range 0..100 and value 60 give left = 60 * 250 / 100 = 150, so
     * the box spans 150..200 across and the full height; out-of-range values are clamped to either
     * end.
     */
    public Rect getIndicatorRect() {
        Rect indicatorRect = new Rect();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();

        if (width > height) {
            indicatorRect.top = 0;
            indicatorRect.left = (int) (((value - min) * (width - height)) / (max - min));
            if (indicatorRect.left < 0) {
                indicatorRect.left = 0;
            }
            if (indicatorRect.left > width - height) {
                indicatorRect.left = width - height;
            }
            indicatorRect.top += getPaddingTop();
            indicatorRect.left += getPaddingLeft();
            indicatorRect.bottom = indicatorRect.top + height;
            indicatorRect.right = indicatorRect.left + height;
        } else {
            indicatorRect.top = (int) (((value - min) * (height - width)) / (max - min));
            if (indicatorRect.top < 0) {
                indicatorRect.top = 0;
            }
            if (indicatorRect.top > height - width) {
                indicatorRect.top = height - width;
            }
            indicatorRect.left = 0;
            indicatorRect.top += getPaddingTop();
            indicatorRect.left += getPaddingLeft();
            indicatorRect.bottom = indicatorRect.top + width;
            indicatorRect.right = indicatorRect.left + width;
        }

        return indicatorRect;
    }

    public float getMax() {
        return max;
    }

    public float getMin() {
        return min;
    }

    public float getValue() {
        return value;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        indicatorBounds.set(getIndicatorRect());
        // Corner radii of half the box's width and height turn the square box into a circle.
        canvas.drawRoundRect(indicatorBounds, (indicatorBounds.right - indicatorBounds.left) / 2.0f, (indicatorBounds.bottom - indicatorBounds.top) / 2.0f, paint);
    }

    public void setMax(final float max) {
        // Changing the range moves the marker, so the box is invalidated at both its old and its
        // new place.
        if (this.max != max) {
            invalidate(getIndicatorRect());
            this.max = max;
            invalidate(getIndicatorRect());
        }
    }

    public void setMin(final float min) {
        if (this.min != min) {
            invalidate(getIndicatorRect());
            this.min = min;
            invalidate(getIndicatorRect());
        }
    }

    public void setValue(final float value) {
        // Equal values are skipped, so repeated timer updates at the same position trigger no
        // redraw.
        if (this.value != value) {
            invalidate(getIndicatorRect());
            this.value = value;
            invalidate(getIndicatorRect());
        }
    }

}
