/*
 * A compound button that inflates its own layout into this LinearLayout and shows a heading, a
 * subheading, a prefix and a suffix text over a coloured body. init reads optional XML attributes,
 * falls back to built-in defaults, and applies text, colour and visibility to each child. Taps on
 * the body go to the listener stored by the overridden setOnClickListener, which is called with
 * this button as the view. An optional shine view runs a looping left-to-right animation between
 * startShine and stopShine, and stays hidden otherwise.
 */
package com.dorlara.app.classes.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlara.app.R;

public class AdvancedButton extends LinearLayout {

    private View.OnClickListener clickListener;
    private GradientDrawable backgroundDrawable;
    private TextView headingText, subHeadingText, prefixText, suffixText;
    private View shineView;
    private Animation shineAnimation;
    private LinearLayout buttonBody;

    public AdvancedButton(Context context) {
        super(context);
        init(context, null);
    }

    public AdvancedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AdvancedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Passing true attaches the inflated children to this view, so the findViewById calls
        // below find them inside this button.
        LayoutInflater.from(context).inflate(R.layout.custom_layout_advanced_button, this, true);

        prefixText = findViewById(R.id.button_prefix_text);
        suffixText = findViewById(R.id.button_suffix_text);
        headingText = findViewById(R.id.button_heading);
        subHeadingText = findViewById(R.id.button_subheading);
        buttonBody = findViewById(R.id.button_body);
        shineView = findViewById(R.id.shine_view);

        int backgroundColor = Color.BLUE;
        String heading = "Heading";
        String subHeading = "Subheading";
        String prefix = "prefix";
        String suffix = "suffix";
        int headingVisibility = View.VISIBLE;
        int subHeadingVisibility = View.VISIBLE;
        int prefixVisibility = View.VISIBLE;
        int suffixVisibility = View.VISIBLE;
        int textColor = Color.WHITE;
        int captionColor = Color.BLACK;

        // With no attributes, or when one is missing, the defaults above are kept; safe swaps in
        // the default when getString returns null.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AdvancedButton);
            backgroundColor = ta.getColor(R.styleable.AdvancedButton_buttonBackgroundColor, backgroundColor);
            heading = safe(ta.getString(R.styleable.AdvancedButton_buttonHeading), heading);
            subHeading = safe(ta.getString(R.styleable.AdvancedButton_buttonSubHeading), subHeading);
            // The integer read is passed straight to setVisibility, so the XML value must be one
            // of View.VISIBLE, View.INVISIBLE or View.GONE.
            headingVisibility = ta.getInt(R.styleable.AdvancedButton_buttonHeadingVisibility, headingVisibility);
            subHeadingVisibility = ta.getInt(R.styleable.AdvancedButton_buttonSubHeadingVisibility, subHeadingVisibility);
            textColor = ta.getColor(R.styleable.AdvancedButton_buttonTextColor, textColor);
            captionColor = ta.getColor(R.styleable.AdvancedButton_captionColor, captionColor);
            prefix = safe(ta.getString(R.styleable.AdvancedButton_prefixText), prefix);
            suffix = safe(ta.getString(R.styleable.AdvancedButton_suffixText), suffix);
            prefixVisibility = ta.getInt(R.styleable.AdvancedButton_prefixTextVisibility, prefixVisibility);
            suffixVisibility = ta.getInt(R.styleable.AdvancedButton_suffixTextVisibility, suffixVisibility);
            ta.recycle();
        }

        prefixText.setText(prefix);
        // The prefix and suffix use captionColor, while the heading and subheading use textColor.
        prefixText.setTextColor(captionColor);
        prefixText.setVisibility(prefixVisibility);

        suffixText.setText(suffix);
        suffixText.setTextColor(captionColor);
        suffixText.setVisibility(suffixVisibility);

        headingText.setText(heading);
        headingText.setTextColor(textColor);
        headingText.setVisibility(headingVisibility);

        subHeadingText.setText(subHeading);
        subHeadingText.setTextColor(textColor);
        subHeadingText.setVisibility(subHeadingVisibility);

        // The background is mutated before recolouring, so other views that share the same
        // drawable resource keep their colour. If the background is not a GradientDrawable,
        // backgroundDrawable stays null and setButtonBackgroundColor does nothing.
        Drawable bg = buttonBody.getBackground();
        if (bg instanceof GradientDrawable) {
            backgroundDrawable = (GradientDrawable) bg.mutate();
            backgroundDrawable.setColor(backgroundColor);
        }

        // The listener sits on the inner body rather than on this layout. It calls the stored
        // listener with this, so callers see the AdvancedButton, and does nothing while no
        // listener is set.
        buttonBody.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onClick(this);
        });
        if (shineView != null) shineView.setVisibility(GONE);
    }

    public void setButtonBackgroundColor(int color) {
        if (backgroundDrawable != null) backgroundDrawable.setColor(color);
    }

    public void setButtonHeading(String text) { headingText.setText(text); }
    public void setButtonHeadingVisibility(int visibility) { headingText.setVisibility(visibility); }

    public void setButtonSubHeading(String text) { subHeadingText.setText(text); }
    public void setButtonSubHeading(Spanned text) { subHeadingText.setText(text); }
    public void setButtonSubHeadingVisibility(int visibility) { subHeadingText.setVisibility(visibility); }

    public void setPrefixText(String text) { prefixText.setText(text); }
    public void setPrefixText(Spanned text) { prefixText.setText(text); }
    public void setPrefixTextVisibility(int visibility) { prefixText.setVisibility(visibility); }

    /**
     * Unlike the other text setters, this one parses its argument as HTML, so markup in the string
     * becomes styled text.
     */
    public void setSuffixText(String text) { suffixText.setText(Html.fromHtml(text)); }
    public void setSuffixTextVisibility(int visibility) { suffixText.setVisibility(visibility); }

    /**
     * The animation is loaded once, on the first call, using the given context, and repeats
     * forever.
     */
    public void startShine(Context context) {
        if (shineView == null) return;
        shineView.setVisibility(VISIBLE);
        if (shineAnimation == null) {
            shineAnimation = AnimationUtils.loadAnimation(context, R.anim.left_right);
            shineAnimation.setRepeatCount(Animation.INFINITE);
        }
        // This check avoids restarting a shine that is already running. After stopShine clears the
        // animation, the next call starts it again.
        if (shineView.getAnimation() == null) {
            shineView.startAnimation(shineAnimation);
        }
    }

    public void stopShine() {
        if (shineView == null) return;
        shineView.clearAnimation();
        shineView.setVisibility(GONE);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    private String safe(String val, String def) {
        return val != null ? val : def;
    }
}
