/*
 * Draws one line of text with its own paint, centered horizontally with capital letters centered
 * vertically, and can put a rounded pill behind it as a selection frame. setText stores the string
 * and the frame flag, sets the paint's opacity from that flag, then requests layout and a redraw.
 * onMeasure sizes the view from the paint's font metrics and records the cap height that onDraw
 * uses for the baseline, so drawing relies on a measure pass having run first.
 */
package tv.sybedor.mediaapp_launcher.about.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;

public class CustomVersionTextView extends CustomFontTextView {
    /**
     * Kept apart from TextView's own text; only this field is measured and drawn.
     */
    private String text;
    private boolean enableSelectFrame;

    // background selection frame parameters
    private Paint backgroundPaint;
    private RectF backgroundRect;
    private float capHeight;

    private Paint textPaint;
    private FontsProvider fontsProvider;

    /**
     * Opacity factors for the text paint: with the frame on the text is fully opaque, otherwise it
     * is drawn at 0.4.
     */
    private final float SELECTED_VIEW = 1.0f;
    private final float NON_SELECTED_VIEW = 0.4f;

    public CustomVersionTextView(Context context) {
        super(context);

        this.text = "";
        this.capHeight = 0f;

        init(context, null);
    }

    public CustomVersionTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.text = "";
        this.capHeight = 0f;

        init(context, attrs);
    }

    public CustomVersionTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.text = "";
        this.capHeight = 0f;

        init(context, attrs);
    }

    /**
     * Overloads TextView.setTypeface with a font type. Only the private drawing paint changes, and
     * layout is requested because the text width may differ.
     */
    public void setTypeface(FontsProvider.FontType fontType) {
        Typeface typefaceFont = fontsProvider.getFont(fontType);
        this.textPaint.setTypeface(typefaceFont);

        this.requestLayout();
        this.invalidate();
    }

    public void setText(String text) {
        setText(text, false);
    }

    public void setText(String text, boolean enableSelectFrame) {
        this.text = text;

        this.enableSelectFrame = enableSelectFrame;

        float alpha = this.enableSelectFrame ? SELECTED_VIEW : NON_SELECTED_VIEW;
        // Example: the frame on gives 255 * 1.0 = 255, and the frame off gives (int)(255 * 0.4) =
        // 102.
        this.textPaint.setAlpha((int) (255 * alpha));

        this.requestLayout();
        this.invalidate();
    }

    @Override
    public void setFont(FontsProvider.FontType fontType) {
        // Redirected so fonts set through the base class method reach the paint that actually
        // draws.
        setTypeface(fontType);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        String textStr = (text == null) ? "" : text;

        float textWidth = textPaint.measureText(textStr);
        // Full line height from top to bottom metrics. top is negative, hence the sign flip.
        float textHeight = -fontMetrics.top + fontMetrics.bottom;

        // With the frame on, one text height is added, leaving half a height at each end for the
        // pill's round caps. For example, 80 px of text at 20 px height gives 100 px before
        // padding.
        float desiredWidth = textWidth + (enableSelectFrame ? textHeight : 0f);

        int width = Math.round(desiredWidth + getPaddingLeft() + getPaddingRight());
        int height = Math.round(textHeight + getPaddingTop() + getPaddingBottom());

        width = reconcileSize(width, widthMeasureSpec);
        height = reconcileSize(height, heightMeasureSpec);

        Rect bounds = new Rect();
        textPaint.getTextBounds("H", 0, 1, bounds);
        // Height of a capital H in the current paint, kept for onDraw's baseline.
        this.capHeight = bounds.height();

        setMeasuredDimension(width, height);
    }

    /**
     * Example: content 120 gives 100 under AT_MOST 100. EXACTLY 100 gives 100 even for content 60,
     * and UNSPECIFIED gives 120.
     */
    private int reconcileSize(int contentSize, int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int desiredSize = MeasureSpec.getSize(measureSpec);

        switch (mode) {
            case MeasureSpec.EXACTLY:
                return desiredSize;

            case MeasureSpec.AT_MOST:
                return (contentSize < desiredSize) ? contentSize : desiredSize;

            case MeasureSpec.UNSPECIFIED:
            default:
                return contentSize;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        float x = width * 0.5f;
        // Baseline that centers a capital letter vertically: height 40 and capHeight 12 give y =
        // 26, leaving 14 px above the cap and 14 px below it.
        float y = (capHeight + height) / 2f;

        // draw selection background if enable
        if (enableSelectFrame && (text != null) && !text.isEmpty()) {
            // A corner radius of half the height makes both ends fully round.
            int r = height / 2;

            // pill background with corner radius of half the height
            backgroundRect.set(0, 0, width, height);
            canvas.drawRoundRect(backgroundRect, r, r, backgroundPaint);
        }

        String textStr = (text == null) ? "" : text;
        float halfTextWidth = textPaint.measureText(textStr) * 0.5f;
        // Left edge for centered text: a width of 100 and text 60 px wide give x = 20.
        x = Math.round(x - halfTextWidth);

        canvas.drawText(textStr, x, y, textPaint);
    }

    private void init(Context context, AttributeSet attrs) {
        // Set custom background paint
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.available_update_bg));

        // Set custom text paint and other parameters
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(context, android.R.color.white));

        float textSizeDp = 16;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        int textSize = Math.round(textSizeDp * scaledDensity);

        textPaint.setTextSize(textSize);
        // Replaces the 16 sp size set just above, so the paint follows the text size this TextView
        // already holds.
        textPaint.setTextSize(getTextSize());

        backgroundRect = new RectF();

        // set text settings from attributes
        this.enableSelectFrame = false;
        this.fontsProvider = ((LauncherApp) context.getApplicationContext()).getFontsProvider();

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomVersionTextView, 0, 0);

        try {
            // Same 0, 1, 2 mapping as the base class, but applied to the drawing paint. Other
            // values keep the paint's default typeface.
            int fontType = attributes.getInteger(R.styleable.CustomVersionTextView_customFont, -1);

            switch (fontType) {
                case 0:
                    this.textPaint.setTypeface(fontsProvider.getFont(FontsProvider.FontType.BASE));
                    break;
                case 1:
                    this.textPaint.setTypeface(fontsProvider.getFont(FontsProvider.FontType.BASE_THIN));
                    break;
                case 2:
                    this.textPaint.setTypeface(fontsProvider.getFont(FontsProvider.FontType.REGULAR));
                    break;
            }

        } finally {
            attributes.recycle();
        }
    }
}
