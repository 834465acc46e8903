/*
 * Styles the system bars and keeps screen content clear of the bottom system bar.
 * configureLightScreen sets a white status bar, a black navigation bar and dark status-bar icons.
 * The padding and margin helpers install a window-insets listener on a view. That listener adds
 * the bottom system-bar inset to the value captured when the helper was called. Each helper then
 * requests an inset pass so the listener runs at once. applyContentBottomPadding targets the first
 * child of the content frame, and applyBottomMargin falls back to padding when the view has no
 * margin layout params.
 */
package com.dorlara.app.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class SystemBarInsets {

    private SystemBarInsets() {
    }

    public static void configureLightScreen(Activity activity) {
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.BLACK);
        View decorView = window.getDecorView();
        // setSystemUiVisibility replaces the whole flag set, so any other flag set earlier on the
        // decor view is cleared and only the light status bar flag stays.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static void applyContentBottomPadding(Activity activity) {
        if (activity == null) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) content;
        // Only the first child is padded, which is normally the root of the layout given to
        // setContentView; an empty content frame is left untouched.
        if (viewGroup.getChildCount() > 0) {
            applyBottomPadding(viewGroup.getChildAt(0));
        }
    }

    public static void applyBottomPadding(View view) {
        if (view == null) {
            return;
        }

        // Padding is read once, before the listener exists, so every inset pass adds the inset to
        // these fixed values and never to padding grown by an earlier pass; bottom 16 with a 48
        // inset gives 64 on each pass, not 112 on the second.
        final int initialPaddingLeft = view.getPaddingLeft();
        final int initialPaddingTop = view.getPaddingTop();
        final int initialPaddingRight = view.getPaddingRight();
        final int initialPaddingBottom = view.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    initialPaddingLeft,
                    initialPaddingTop,
                    initialPaddingRight,
                    initialPaddingBottom + systemBars.bottom
            );
            // The insets are returned as received, so child views still get them.
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    public static void applyBottomMargin(View view) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Views whose params carry no margins, or that have no params yet, get the inset as bottom
        // padding instead.
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            applyBottomPadding(view);
            return;
        }

        // Same capture-once rule as the padding helper: the inset is always added to this starting
        // margin.
        final int initialBottomMargin = ((ViewGroup.MarginLayoutParams) params).bottomMargin;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin =
                        initialBottomMargin + systemBars.bottom;
                // setLayoutParams is called again so the changed margin triggers a new layout.
                v.setLayoutParams(layoutParams);
            }
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
