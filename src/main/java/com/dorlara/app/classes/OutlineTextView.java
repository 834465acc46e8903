/*
 * Draws outlined text by running the TextView drawing pass twice in onDraw: once filled in the
 * normal text colour, then stroked in outlineColor at outlineWidth pixels, so the outline lies
 * over the glyph edges. Colour and width come from XML attributes or the setters, and a width of
 * zero or less falls back to plain drawing. The drawing flag blocks invalidate during onDraw,
 * because the setTextColor calls there would otherwise ask for another redraw.
 */
package com.dorlara.app.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.dorlara.app.R;

public class OutlineTextView extends AppCompatTextView {
    private boolean drawing = false;

    private int outlineColor;
    private float outlineWidth;

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            // No XML attributes, fallback
            outlineColor = getCurrentTextColor();
            outlineWidth = 0f;
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView);
        outlineColor = a.getColor(R.styleable.OutlineTextView_outlineColor, getCurrentTextColor());
        outlineWidth = a.getDimension(R.styleable.OutlineTextView_outlineWidth, 0f);
        a.recycle();
    }

    @Override
    public void invalidate() {
        if (drawing) return;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth <= 0f) {
            super.onDraw(canvas);
            return;
        }

        // The paint style, stroke width and text colour are saved here and restored at the end, so
        // the next pass starts from the normal fill settings.
        drawing = true;
        TextPaint paint = getPaint();
        int baseColor = getCurrentTextColor();
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();

        paint.setStyle(Paint.Style.FILL);
        setTextColor(baseColor);
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outlineWidth);
        setTextColor(outlineColor);
        super.onDraw(canvas);

        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        setTextColor(baseColor);
        drawing = false;
    }

    public void setStrokeColor(int color) {
        outlineColor = color;
        invalidate();
    }

    public void setStrokeWidthSp(float widthSp) {
        setStrokeWidth(TypedValue.COMPLEX_UNIT_SP, widthSp);
    }

    public void setStrokeWidth(int unit, float width) {
        // Converts to pixels with the display metrics; for example, 2 sp at a scale factor of 2
        // becomes 4 px.
        outlineWidth = TypedValue.applyDimension(unit, width, getContext().getResources().getDisplayMetrics());
        invalidate();
    }
}
