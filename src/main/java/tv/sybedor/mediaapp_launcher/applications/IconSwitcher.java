/*
 * Shows an app icon as two stacked image views, a low-dpi icon shown at once and a high-dpi icon
 * faded in over it. setIcon puts up the low-dpi icon and hides the high-dpi one. setHighDpiIcon
 * then replaces the upper icon and plays a short fade from transparent to opaque. Both calls share
 * one animator and cancel it first, so a new icon never inherits a fade left over from the
 * previous one.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class IconSwitcher extends FrameLayout {

    private ImageView lowDpiIconView;
    private ImageView highDpiIconView;

    /**
     * Created once in init and reused for every fade.
     */
    private ValueAnimator animator;


    public IconSwitcher(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public IconSwitcher(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public IconSwitcher(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }


    public void setIcon(Drawable icon) {
        if (lowDpiIconView == null) {
            return;
        }
        // cancel leaves the upper view at whatever alpha it had reached, so resetting it to zero
        // hides a stale high-dpi icon from the previous app.
        animator.cancel();
        highDpiIconView.setAlpha(0);
        lowDpiIconView.setImageDrawable(icon);
    }

    public void setHighDpiIcon(Drawable icon) {
        if (highDpiIconView == null) {
            return;
        }
        animator.cancel();
        highDpiIconView.setAlpha(0);
        highDpiIconView.setImageDrawable(icon);
        animator.start();
    }

    private void init(Context context, AttributeSet attrs) {
        this.lowDpiIconView = createImageView(context);
        addView(lowDpiIconView);
        this.highDpiIconView = createImageView(context);
        // Added second, so FrameLayout draws it above the low-dpi view.
        addView(highDpiIconView);

        // Fades the high-dpi icon in over the low-dpi one.
        this.animator = ValueAnimator.ofInt(0, 255);
        // Runs from 0 to 255 over 250 ms, matching the 0 to 255 range of ImageView's integer image
        // alpha.
        animator.setDuration(250);
        animator.addUpdateListener(animation -> {
            int alpha = (int) animation.getAnimatedValue();
            highDpiIconView.setAlpha(alpha);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
    }

    private ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        // Both views fill the switcher, so the two icons line up exactly.
        imageView.setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }
}
