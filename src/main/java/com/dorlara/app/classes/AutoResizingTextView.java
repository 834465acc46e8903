/*
 * An AppCompatTextView subclass whose three constructors only pass their arguments to the
 * superclass, so it behaves exactly like an AppCompatTextView.
 */
package com.dorlara.app.classes;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoResizingTextView extends AppCompatTextView {

    public AutoResizingTextView(Context context) {
        super(context);
    }

    public AutoResizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
