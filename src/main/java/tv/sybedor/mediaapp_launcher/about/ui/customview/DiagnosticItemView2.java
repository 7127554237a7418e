/*
 * Shows one diagnostic row: a title, an upper-cased value and an optional progress bar held in a
 * frame of the row that can be cross-faded against the value. The constructors inflate the row
 * layout into this LinearLayout, read the XML attributes into fields and then run onFinishInflate,
 * which looks up the child views and pushes those fields into them. Callers later change the value
 * with setValue and install a bar with setProgressBar. After that, showProgressBar and
 * hideProgressBar drive the nested AlphaAnimation, a four-state machine around one ValueAnimator
 * that fades the value text and the bar in opposite directions.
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

public class DiagnosticItemView2 extends LinearLayout {

    /**
     * Default value text size, 19 sp, used when the itemValueTextSize attribute is absent or not
     * positive.
     */
    private static final int DEF_VALUE_TEXT_SIZE_SP = 17 + 2;

    private CustomFontTextView titleView;
    private String titleText;
    private SpannableString valueText;
    private CustomFontTextView valueView;
    /**
     * Value text size in pixels, set by init before onFinishInflate applies it with
     * COMPLEX_UNIT_PX.
     */
    private int valueTextSize = 0;
    private FrameLayout progressBarLayout;
    private View progressBarView;
    /**
     * Created by setProgressBar together with progressBarView and rebuilt for every new bar, so it
     * fades whichever bar is current.
     */
    private AlphaAnimation alphaAnimation;

    public DiagnosticItemView2(Context context) {
        super(context);
        init(context, null);
    }

    public DiagnosticItemView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DiagnosticItemView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setTitle(String title) {
    }

    /**
     * Upper-cases through setValueField, so "ok" shows as "OK", and a null value clears the text;
     * the progress bar is left as it is.
     */
    public void setValue(String value) {
        setValueField(value);
        valueView.setText(valueText);
    }

    public void setValue(String value, boolean hideProgress) {
        setValueField(value);
        valueView.setText(valueText);
        if (hideProgress) {
            hideProgressBar();
        }
    }

    /**
     * A span-styled value is shown as given, without the upper-casing that the String overloads
     * apply.
     */
    public void setValue(SpannableString value, boolean hideProgress) {
        this.valueText = value;
        valueView.setText(valueText);
        if (hideProgress) {
            hideProgressBar();
        }
    }

    /**
     * A null view is ignored and keeps any bar already installed; a previous bar is removed from
     * the holder first, so this method leaves at most one bar in it.
     */
    public void setProgressBar(View progressBarView) {


        if (progressBarView != null) {

            if (this.progressBarView != null) {
                this.progressBarLayout.removeView(this.progressBarView);
            }

            //
            //  Prepare new progress bar
            //
            LinearLayout.LayoutParams oldLayoutParams = (LayoutParams) titleView.getLayoutParams();
            // The bar takes the title's width and height; the title's layout params must be
            // LinearLayout params or the cast above throws ClassCastException.
            FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(oldLayoutParams.width, oldLayoutParams.height);
            newLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            progressBarView.setLayoutParams(newLayoutParams);

            //
            //  Add new view to the holder
            //
            this.progressBarLayout.addView(progressBarView);
            // The fresh AlphaAnimation built next starts in TEXT_VISIBLE, whatever state the
            // previous bar's animation had reached.
            this.progressBarView = progressBarView;

            //
            //  Initialize alpha animation
            //
            this.alphaAnimation = new AlphaAnimation(valueView, progressBarView);
        }
    }

    /**
     * Does nothing until setProgressBar has installed a bar; with one installed it asks the
     * animation to fade the value out and the bar in.
     */
    public void showProgressBar() {

        if (progressBarView == null) {
            return;
        }

        if (alphaAnimation != null) {
            alphaAnimation.showBar();
            return;
        }

        valueView.setVisibility(INVISIBLE);
        progressBarView.setVisibility(VISIBLE);
    }

    /**
     * Mirror of showProgressBar that fades the bar out and the value back in; setValue with
     * hideProgress true calls it after updating the text.
     */
    public void hideProgressBar() {

        if (progressBarView == null) {
            return;
        }

        if (alphaAnimation != null) {
            alphaAnimation.showText();
            return;
        }

        valueView.setVisibility(VISIBLE);
        progressBarView.setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These children come from the layout inflated in init; setValue and setProgressBar
        // dereference them, so they rely on this having run.
        titleView = findViewById(R.id.DiagnosticItemTitle);
        valueView = findViewById(R.id.DiagnosticItemValue);
        progressBarLayout = findViewById(R.id.DiagnosticProgressBarLayout);

        titleView.setText(titleText);
        valueView.setText(valueText);
        // valueTextSize is already in pixels, converted in setValueTextSize.
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
    }

    private void init(Context context, AttributeSet attrs) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the row's children directly to this view before the
        // attributes are read.
        inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_diagnostic_item, this);

        // Title, value and value text size are read at their R.styleable.DiagnosticItemView
        // indexes. With null attrs all three come back empty, giving null texts and the default
        // size.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.DiagnosticItemView,
                0, 0);
        try {
            String titleStr = array.getString(R.styleable.DiagnosticItemView_itemTitle);
            String valStr = array.getString(R.styleable.DiagnosticItemView_itemValue);
            int valueTextSize = array.getDimensionPixelSize(R.styleable.DiagnosticItemView_itemValueTextSize, 0);
            setTitleField(titleStr);
            setValueField(valStr);
            setValueTextSize(valueTextSize);
        } finally {
            array.recycle();
        }
        // A view made in code gets no onFinishInflate from an inflater.
        onFinishInflate();
    }

    private void setTitleField(String title) {
        this.titleText = title;
    }

    /**
     * Wraps an upper-cased copy in a SpannableString, so every String path hands valueView the
     * same type; null stays null.
     */
    private void setValueField(String value) {
        if (value == null) {
            this.valueText = null;
            return;
        }
        this.valueText = new SpannableString(value.toUpperCase());
    }

    /**
     * A positive pixel size from the attribute is kept; 0, which init passes when the attribute is
     * missing, falls back to 19 sp converted with the display metrics, e.g. 28 px at a scaled
     * density of 1.5, since the cast drops the .5.
     */
    private void setValueTextSize(int value) {
        if (value > 0) {
            this.valueTextSize = value;
        } else {
            this.valueTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEF_VALUE_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        }
    }

    /*
        Animation
     */
    public static class AlphaAnimation {

        private final float MAX_ALPHA = 1.0f;
        private final float MIN_ALPHA = 0.0f;
        private final int DURATION = 300;

        private final View textView;
        private final View progressBar;
        private final ValueAnimator animator;
        private State state;

        public AlphaAnimation(View view, View progressBar) {

            this.textView = view;
            this.progressBar = progressBar;
            this.state = State.TEXT_VISIBLE;

            // One animator serves both directions; handleEvent either resets its range and starts
            // it, or reverses it mid-fade.
            this.animator = ValueAnimator.ofFloat(MAX_ALPHA, MIN_ALPHA);
            this.animator.setDuration(DURATION);

            // The animated value is the text's alpha and the bar takes one minus it, so the two
            // always sum to 1: at 0.25 the text is at 0.25 and the bar at 0.75.
            this.animator.addUpdateListener(valueAnimator -> {
                float currentAlpha = (float) valueAnimator.getAnimatedValue();
                if (view != null) {
                    view.setAlpha(currentAlpha);
                }
                if (progressBar != null) {
                    progressBar.setAlpha(MAX_ALPHA - currentAlpha);
                }
            });

            // Settles a transitional state once a fade runs to its end; handleEvent has already
            // set that transitional state before starting or reversing.
            this.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (state.equals(State.TEXT_WILL_DISAPPEAR)) {
                        state = State.BAR_VISIBLE;
                    } else if (state.equals(State.BAR_WILL_DISAPPEAR)) {
                        state = State.TEXT_VISIBLE;
                    }
                }
            });
        }

        /**
         * Both views must exist for the event to be handled; otherwise the call is dropped.
         */
        public void showText() {
            if (textView == null || progressBar == null) {
                return;
            }
            handleEvent(Event.SHOW_TEXT);
        }

        public void showBar() {
            if (textView == null || progressBar == null) {
                return;
            }
            handleEvent(Event.SHOW_BAR);
        }

        /**
         * An event asking for what is already shown or already fading in is ignored, e.g. SHOW_BAR
         * in BAR_VISIBLE or TEXT_WILL_DISAPPEAR.
         */
        private void handleEvent(Event event) {

            switch (state) {
                case TEXT_VISIBLE:
                    if (event.equals(Event.SHOW_BAR)) {
                        state = State.TEXT_WILL_DISAPPEAR;
                        // Forward range 1 to 0: the text fades out while the bar fades in.
                        animator.setFloatValues(MAX_ALPHA, MIN_ALPHA);
                        animator.start();
                    }
                    break;

                case TEXT_WILL_DISAPPEAR:
                    if (event.equals(Event.SHOW_TEXT)) {
                        state = State.BAR_WILL_DISAPPEAR;
                        // reverse() turns the running fade back from its current alpha instead of
                        // jumping, so a half-done fade returns over the part already played.
                        animator.reverse();
                    }
                    break;

                case BAR_VISIBLE:
                    if (event.equals(Event.SHOW_TEXT)) {
                        state = State.BAR_WILL_DISAPPEAR;
                        // Range 0 to 1 fades the text back in and the bar out.
                        animator.setFloatValues(MIN_ALPHA, MAX_ALPHA);
                        animator.start();
                    }
                    break;

                case BAR_WILL_DISAPPEAR:
                    if (event.equals(Event.SHOW_BAR)) {
                        state = State.TEXT_WILL_DISAPPEAR;
                        // Same mid-fade reversal, now heading back toward the bar.
                        animator.reverse();
                    }
                    break;
            }
        }


        enum Event {
            SHOW_TEXT, SHOW_BAR
        }

        enum State {
            TEXT_VISIBLE, TEXT_WILL_DISAPPEAR, BAR_VISIBLE, BAR_WILL_DISAPPEAR
        }
    }
}
