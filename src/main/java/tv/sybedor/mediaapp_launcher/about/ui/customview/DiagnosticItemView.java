/*
 * A row with a title and an uppercased value, where the value can be swapped for a caller-supplied
 * progress bar view with a cross-fade. init inflates the row layout into itself and reads the
 * title, value and value text size from attributes. It then calls onFinishInflate to find the
 * child views and push the stored text into them; when the row comes from XML, the inflater calls
 * onFinishInflate again. setProgressBar adds a bar to the row's frame layout, and showProgressBar
 * and hideProgressBar drive the nested AlphaAnimation.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kz.telecom.tv_launcher.R;

public class DiagnosticItemView extends LinearLayout {
    /**
     * Used when the itemValueTextSize attribute is missing or zero.
     */
    private static final int DEF_VALUE_TEXT_SIZE_SP = 19;

    private String titleText;
    private SpannableString valueText;
    private int valueTextSize = 0;

    private FrameLayout progressBarLayout;
    private View progressBarView;
    /**
     * Rebuilt whenever a bar is set, because it captures the two views it fades.
     */
    private AlphaAnimation alphaAnimation;

    private CustomFontTextView titleView;
    private CustomFontTextView valueView;

    public DiagnosticItemView(Context context) {
        super(context);
        init(context, null);
    }

    public DiagnosticItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DiagnosticItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * titleView and valueView are assigned in onFinishInflate, which init also calls for views
     * made in code.
     */
    public void setTitle(String value) {
        setTitleField(value);
        this.titleView.setText(this.titleText);
    }

    public void setValue(String value) {
        setValueField(value);
        this.valueView.setText(this.valueText);
    }

    /**
     * Unlike setValue(String), keeps the text as given without uppercasing it. Passing true for
     * removeBar also fades back from the bar to the value.
     */
    public void setValue(SpannableString value, boolean removeBar) {
        this.valueText = value;
        this.valueView.setText(this.valueText);

        if (removeBar) {
            hideProgressBar();
        }
    }

    /**
     * A null bar is ignored. Any previous bar is removed first, so the layout holds one bar at a
     * time. The bar copies the title's width and height params. A new AlphaAnimation is built for
     * the new pair, which resets its state to TEXT_VISIBLE.
     */
    public void setProgressBar(View progressBarView) {
        if (progressBarView != null) {

            if (this.progressBarView != null) {
                progressBarLayout.removeView(this.progressBarView);
            }

            // The cast requires the title's layout params to be LinearLayout params. Their width
            // and height, including MATCH_PARENT or WRAP_CONTENT values, are copied to the bar.
            LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(
                    titleLayoutParams.width, titleLayoutParams.height);
            progressBarLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            progressBarView.setLayoutParams(progressBarLayoutParams);

            progressBarLayout.addView(progressBarView);
            this.progressBarView = progressBarView;

            this.alphaAnimation = new AlphaAnimation(this.valueView, this.progressBarView);
        }
    }

    public void showProgressBar() {
        // With no bar set there is nothing to swap in, so the value stays as it is.
        if (this.progressBarView == null) {
            return;
        }

        if (this.alphaAnimation != null) {
            this.alphaAnimation.showBar();
        } else {
            // Used when no animator exists: switches visibility instantly instead of fading alpha.
            this.valueView.setVisibility(View.INVISIBLE);
            this.progressBarView.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        if (this.progressBarView == null) {
            return;
        }

        if (this.alphaAnimation != null) {
            this.alphaAnimation.showText();
        } else {
            this.valueView.setVisibility(View.VISIBLE);
            this.progressBarView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.titleView = findViewById(R.id.DiagnosticItemTitle);
        this.valueView = findViewById(R.id.DiagnosticItemValue);
        this.progressBarLayout = findViewById(R.id.DiagnosticProgressBarLayout);

        // progressBarView is normally still null here, so this animator fades only the text until
        // setProgressBar replaces it.
        this.alphaAnimation = new AlphaAnimation(this.valueView, this.progressBarView);

        this.titleView.setText(this.titleText);
        this.valueView.setText(this.valueText);
        // The pixel unit matches the pixel value stored by setValueTextSize.
        this.valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.valueTextSize);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this makes the layout's views children of this row, which onFinishInflate
        // then finds by id.
        layoutInflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_diagnostic_item, this);

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DiagnosticItemView, 0, 0);
        try {
            String title = attributes.getString(R.styleable.DiagnosticItemView_itemTitle);
            String value = attributes.getString(R.styleable.DiagnosticItemView_itemValue);
            // Read as whole pixels. It is 0 when the attribute is absent, and setValueTextSize
            // then uses the default.
            int valueTextSize = attributes.getDimensionPixelSize(R.styleable.DiagnosticItemView_itemValueTextSize, 0);

            setTitleField(title);
            setValueField(value);
            setValueTextSize(valueTextSize);
        } finally {
            attributes.recycle();
        }
        // A view made in code gets no onFinishInflate from an inflater.
        onFinishInflate();
    }

    private AlphaAnimation getAlphaAnimation() {
        if (this.alphaAnimation == null) {
            this.alphaAnimation = new AlphaAnimation(this.valueView, this.progressBarView);
        }

        return this.alphaAnimation;
    }

    private void setTitleField(String value) {
        this.titleText = value;
    }

    private void setValueField(String value) {
        if (value == null) {
            this.valueText = null;
        } else {
            // Stored uppercased, so "ok" becomes "OK".
            this.valueText = new SpannableString(value.toUpperCase());
        }
    }

    private void setValueTextSize(int textSize) {
        if (textSize > 0) {
            this.valueTextSize = textSize;
        } else {
            final float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

            // Example: 19 sp at scaledDensity 2.0 gives 38 px; the cast drops any fraction.
            this.valueTextSize = (int) (DEF_VALUE_TEXT_SIZE_SP * scaledDensity);
        }
    }

    /**
     * Cross-fades two views with one animator. Its value is the text alpha and the bar gets one
     * minus it, so the two alphas always sum to full opacity. A request that matches the current
     * target is ignored. A request opposite to a fade in progress reverses the running animator
     * instead of restarting it.
     */
    public static class AlphaAnimation {
        private final ValueAnimator animator;

        private final float MAX_ALPHA = 1f;
        private final float MIN_ALPHA = 0f;
        /**
         * Length of one full fade, in milliseconds.
         */
        private final int DURATION = 300;

        private State state;

        enum Event {
            SHOW_TEXT,
            SHOW_BAR
        }

        enum State {
            TEXT_VISIBLE,
            TEXT_WILL_DISAPPEAR,
            BAR_VISIBLE,
            BAR_WILL_DISAPPEAR,
        }

        public AlphaAnimation(View textView, View progressBarView) {
            // Starts with the text shown, so the first showBar fades the text out and the bar in,
            // whatever the views' current alpha is.
            this.state = State.TEXT_VISIBLE;

            this.animator = ValueAnimator.ofFloat(MAX_ALPHA, MIN_ALPHA);
            this.animator.setDuration(DURATION);

            this.animator.addUpdateListener((ValueAnimator animation) -> {
                float alpha = (float) animation.getAnimatedValue();

                if (textView != null) {
                    textView.setAlpha(alpha);
                }

                if (progressBarView != null) {
                    progressBarView.setAlpha(MAX_ALPHA - alpha);
                }
            });

            this.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the two transitional states settle here. reverse flips the state first,
                    // so the end always lands on the side last asked for.
                    if (state.equals(State.TEXT_WILL_DISAPPEAR)) {
                        state = State.BAR_VISIBLE;

                    } else if (state.equals(State.BAR_WILL_DISAPPEAR)) {
                        state = State.TEXT_VISIBLE;
                    }
                }
            });
        }

        public void showText() {
            handleEvent(Event.SHOW_TEXT);
        }

        public void showBar() {
            handleEvent(Event.SHOW_BAR);
        }

        private void handleEvent(Event event) {
            switch (this.state) {
                case TEXT_VISIBLE:
                    if (event.equals(Event.SHOW_BAR)) {
                        this.state = State.TEXT_WILL_DISAPPEAR;

                        // The values are reset because a previous fade back from BAR_VISIBLE left
                        // them running from 0 to 1.
                        this.animator.setFloatValues(MAX_ALPHA, MIN_ALPHA);

                        this.animator.start();
                    }

                    break;

                case TEXT_WILL_DISAPPEAR:
                    if (event.equals(Event.SHOW_TEXT)) {
                        this.state = State.BAR_WILL_DISAPPEAR;

                        // Plays back from the current point, so half-faded text fades back in over
                        // the elapsed time instead of jumping to full.
                        this.animator.reverse();
                    }

                    break;

                case BAR_VISIBLE:
                    if (event.equals(Event.SHOW_TEXT)) {
                        this.state = State.BAR_WILL_DISAPPEAR;

                        // Runs 0 to 1, so the text alpha rises while the bar's alpha, one minus
                        // it, falls.
                        this.animator.setFloatValues(MIN_ALPHA, MAX_ALPHA);
                        this.animator.start();
                    }

                    break;

                case BAR_WILL_DISAPPEAR:
                    if (event.equals(Event.SHOW_BAR)) {
                        this.state = State.TEXT_WILL_DISAPPEAR;

                        // Turns back the text fade-in in progress, so the bar returns from its
                        // current alpha.
                        this.animator.reverse();
                    }

                    break;
            }
        }
    }
}
