/*
 * Text view that applies a font chosen by the customFont attribute, tints any background with a
 * multiply color filter, and can shrink and dim itself while unfocused. All three constructors go
 * through init, which reads the styled attributes once. When focusAnimation is true, init wires a
 * scale animator to a focus listener: gaining focus snaps scale and alpha to full, and losing
 * focus animates the scale down while the alpha drops at once.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;

/**
 * <p>
 * The class extends TextView for setting not only font.
 * Also for now it initializes background color and
 * implements focus animation logic.
 * </p>
 */
public class CustomFontTextView extends AppCompatTextView {
    /**
     * Comes from the application object, so init throws ClassCastException unless the app's
     * Application class is LauncherApp.
     */
    private FontsProvider fontsProvider;

    private final float NON_FOCUSED_VIEW_SCALE = 0.8f;
    private final float NON_FOCUSED_VIEW_ALPHA = 0.5f;
    private final float FOCUSED_VIEW_SCALE = 1f;
    private final float FOCUSED_VIEW_ALPHA = 1f;

    /**
     * Created only when hasFocusAnimation is true, which is also the only case where the focus
     * listener that drives it is installed.
     */
    private ValueAnimator focusAnimation;
    private boolean hasFocusAnimation;

    public CustomFontTextView(Context context) {
        super(context);

        init(context, null);
    }

    public CustomFontTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public CustomFontTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    /**
     * Lets code pick a font after construction, replacing whatever the customFont attribute chose.
     */
    public void setFont(FontsProvider.FontType fontType) {
        setTypeface(fontsProvider.getFont(fontType));
    }

    private void init(Context context, AttributeSet attrs) {
        this.fontsProvider = ((LauncherApp) context.getApplicationContext()).getFontsProvider();

        this.hasFocusAnimation = false;

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView, 0, 0);

        try {
            // Values 0, 1 and 2 pick a font. The default -1, or any other value, leaves the
            // inherited typeface in place.
            int fontType = attributes.getInteger(R.styleable.CustomFontTextView_customFont, -1);

            switch (fontType) {
                case 0:
                    this.setTypeface(fontsProvider.getFont(FontsProvider.FontType.BASE));
                    break;

                case 1:
                    this.setTypeface(fontsProvider.getFont(FontsProvider.FontType.BASE_THIN));
                    break;

                case 2:
                    this.setTypeface(fontsProvider.getFont(FontsProvider.FontType.REGULAR));
                    break;
            }

            this.hasFocusAnimation = attributes.getBoolean(R.styleable.CustomFontTextView_focusAnimation, false);

        } finally {
            // Recycled in finally, so the TypedArray is returned even if reading an attribute
            // throws.
            attributes.recycle();
        }

        // Set custom background color filter
        Drawable drawable = this.getBackground();
        if (drawable != null) {
            // MULTIPLY keeps the drawable's shape and shading but scales its colors by
            // button_focus.
            drawable.setColorFilter(getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }

        if (this.hasFocusAnimation) {
            // Create focus animation
            this.focusAnimation = ValueAnimator.ofFloat(1f, NON_FOCUSED_VIEW_SCALE);
            this.focusAnimation.setDuration(100);

            this.focusAnimation.addUpdateListener((ValueAnimator valueAnimator) -> {
                float value = (Float) valueAnimator.getAnimatedValue();

                setScaleX(value);
                setScaleY(value);
            });

            this.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                if (hasFocus) {

                    // Cancel focus animation
                    if (focusAnimation.isRunning()) {
                        // Stops a shrink in progress so its update listener cannot overwrite the
                        // full scale set just below.
                        focusAnimation.cancel();
                    }

                    // Apply focused state without animation
                    setScaleX(FOCUSED_VIEW_SCALE);
                    setScaleY(FOCUSED_VIEW_SCALE);
                    setAlpha(FOCUSED_VIEW_ALPHA);

                } else {

                    // Start focus animation
                    focusAnimation.start();

                    // Apply non-focused alpha without animation
                    setAlpha(NON_FOCUSED_VIEW_ALPHA);
                }
            });

            // Without this, a view that starts unfocused would show at full size and alpha until
            // it first gains and then loses focus.
            if (!this.hasFocus()) {
                this.setScaleX(NON_FOCUSED_VIEW_SCALE);
                this.setScaleY(NON_FOCUSED_VIEW_SCALE);
                this.setAlpha(NON_FOCUSED_VIEW_ALPHA);
            }
        }
    }
}
