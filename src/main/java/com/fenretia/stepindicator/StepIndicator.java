/*
 * A custom View that draws a horizontal progress bar split into equal step segments: a rounded
 * background track spans the padded area, then every step up to the current one is filled, with
 * the current step in its own color. Colors and corner radius come from XML attributes when given.
 * The setters clamp the step count and the current position, and each change triggers a redraw.
 */
package com.fenretia.stepindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorlara.app.R;

public class StepIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int stepsCount = 1;
    private int currentStepPosition = 0;
    private int backgroundColor = Color.argb(80, 255, 255, 255);
    private int stepColor = Color.WHITE;
    private int currentStepColor = Color.WHITE;
    private float radius;

    public StepIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public StepIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StepIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        radius = dp(10);
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StepIndicator);
        backgroundColor = typedArray.getColor(R.styleable.StepIndicator_siBackgroundColor, backgroundColor);
        stepColor = typedArray.getColor(R.styleable.StepIndicator_siStepColor, stepColor);
        // The current-step color defaults to the resolved step color, not to white, so setting
        // only the step color colors both.
        currentStepColor = typedArray.getColor(R.styleable.StepIndicator_siCurrentStepColor, stepColor);
        radius = typedArray.getDimension(R.styleable.StepIndicator_siRadius, radius);
        typedArray.recycle();
    }

    public void setStepsCount(int stepsCount) {
        // At least one step keeps the segment-width division in onDraw from dividing by zero.
        this.stepsCount = Math.max(1, stepsCount);
        invalidate();
    }

    public void setCurrentStepPosition(int currentStepPosition) {
        // Clamped to the range 0 to stepsCount-1 using the count at call time; for example, with 4
        // steps a request for 7 becomes 3. Set the count first, since lowering it later does not
        // re-clamp the position.
        this.currentStepPosition = Math.max(0, Math.min(currentStepPosition, stepsCount - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height asks for 20dp unless the parent's spec forces another size; width takes whatever
        // size the spec offers.
        int desiredHeight = (int) dp(20);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int drawWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int drawHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawWidth <= 0 || drawHeight <= 0) {
            return;
        }

        float top = getPaddingTop();
        float bottom = top + drawHeight;
        float left = getPaddingLeft();
        float right = left + drawWidth;
        // For example, a 300px drawable width and 4 steps give 75px per segment, so step 2 spans
        // from left+150 to left+225.
        float stepWidth = drawWidth / (float) stepsCount;

        paint.setColor(backgroundColor);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);

        for (int i = 0; i < stepsCount; i++) {
            if (i > currentStepPosition) {
                continue;
            }

            paint.setColor(i == currentStepPosition ? currentStepColor : stepColor);
            float stepLeft = left + (i * stepWidth);
            float stepRight = stepLeft + stepWidth;
            canvas.drawRoundRect(stepLeft, top, stepRight, bottom, radius, radius, paint);
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
