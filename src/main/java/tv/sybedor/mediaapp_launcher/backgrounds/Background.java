/*
 * Shows a full-screen background layer inside a caller's container and cross-fades to another
 * image from an IBackgroundStore at the period the store reports. The constructor builds that
 * store from a BackgroundLoader and BackgroundUpdater, using the application's shared AssetLoader
 * and OkHttpClient. show() inflates the layout once, puts a first image in the bottom view and
 * posts switchTask on the container. switchTask re-posts itself until hide() removes it. On each
 * switch the outgoing picture is copied to the top view and animated out, while the bottom view
 * already holds the new one. When the animation ends, the top view is emptied again.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import kz.telecom.tv_launcher.R;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.signature_tool.SignatureChecker;

public class Background implements Animation.AnimationListener {

    private static final float SWITCH_PERIOD = 10f; //in sec

    private Activity mActivity = null;
    private IBackgroundStore mBackgroundStore = null;
    private boolean mIsShown = false;
    private ViewGroup mRoot = null;
    private View mMainView = null;
    private ImageView mBgBottom = null;
    private ImageView mBgTop = null;
    private Animation mBgSwitchAnimation = null;
    private float mSwitchPeriod = SWITCH_PERIOD; //seconds
    private float mSwitchTime = 0f;
    private Drawable mCurrentImage = null;

    public Background(Activity activity) {
        mActivity = activity;
        String filePath = mActivity.getApplicationContext().getFilesDir().getPath();
        Settings settings = new Settings("http://updates.example/launcher/backgrounds",
                filePath, "kaztelekom_public.der");
        LauncherApp app = (LauncherApp) activity.getApplication();
        AssetLoader assetLoader = app.getAssetLoader();
        OkHttpClient httpClient = app.getHttpClient();
        LogCallback logger = new LogCallback() {
            @Override
            public void onLog(String message) {

            }
        };
        SignatureChecker signatureChecker = new SignatureChecker(null);
        BackgroundLoader backgroundLoader = new BackgroundLoader(httpClient, logger);
        BackgroundUpdater backgroundUpdater = new BackgroundUpdater(
                backgroundLoader, settings, assetLoader, logger, signatureChecker);
        mBackgroundStore = new BackgroundStore(backgroundUpdater, assetLoader, settings, logger);
    }

    /**
     * Returns early when already shown, so a second call neither adds the view twice nor starts a
     * second switch loop. The inflated view is kept across hide/show pairs and re-attached to
     * whatever container is passed.
     */
    public void show(ViewGroup container) {
        if (mIsShown) {
            return;
        }
        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null) {
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_background, null);
        }
        mRoot = container;
        prepare();
        mRoot.addView(mMainView);
        mIsShown = true;
        // The first switch waits one full period. The store's period is in seconds and is
        // converted to milliseconds, so 2.5 becomes 2500.
        mRoot.postDelayed(switchTask, (int) (mBackgroundStore.getSwitchPeriod() * 1000f));
    }

    public void hide() {
        if (!mIsShown) {
            return;
        }
        mRoot.removeView(mMainView);
        mIsShown = false;
        // Removing the callbacks stops the self-rescheduling loop. A run that is already queued
        // still bails out, because mIsShown is false by then.
        mRoot.removeCallbacks(switchTask);
    }

    public void checkUpdate() {
        mBackgroundStore.checkUpdate();
    }

    /**
     * Runs on the container's thread through postDelayed. The period is read again on every cycle,
     * so a change in the store takes effect from the next switch.
     */
    private final Runnable switchTask = new Runnable() {
        @Override
        public void run() {
            if (mBackgroundStore == null ||
                    mRoot == null ||
                    !mIsShown) {
                return;
            }
            switchImage();
            int time = (int) (mBackgroundStore.getSwitchPeriod() * 1000f);
            mRoot.postDelayed(this, time);
        }
    };

    /**
     * Looks up the two image views again on each show, because they belong to mMainView. The
     * animation is loaded only once. If the store has no image, the bottom view keeps whatever the
     * layout gives it.
     */
    private void prepare() {
        mBgBottom = mMainView.findViewById(R.id.BgBottom);
        mBgTop = mMainView.findViewById(R.id.BgTop);
        if (mBgSwitchAnimation == null) {
            mBgSwitchAnimation =
                    AnimationUtils.loadAnimation(mActivity, R.anim.bg_switch);
        }
        mCurrentImage = mBackgroundStore.getRandomImg();
        if (mCurrentImage != null) {
            mBgBottom.setImageDrawable(mCurrentImage);
        }
    }

    private void switchImage() {
        // The store delivers the drawable through this listener, and the animation starts only
        // once it arrives. A null drawable is passed on as it is.
        mBackgroundStore.getRandomImgAsync(new BackgroundStore.IDrawableListener() {
            @Override
            public void onDrawableCreated(Drawable drawable) {
                Background.this.startSwitchAnimation(drawable);
            }
        });
    }

    /**
     * The top view takes the picture being replaced: mCurrentImage, or the bottom view's drawable
     * when that is null. It is made opaque and starts the bg_switch animation. The bottom view
     * then gets the new image underneath it. When newImage is null, the bottom view gets what the
     * top view held before this call, and that becomes the current image.
     */
    private void startSwitchAnimation(Drawable newImage) {
        Drawable bottomDraw = mBgBottom.getDrawable();
        Drawable topDraw = mBgTop.getDrawable();
        if (mCurrentImage != null) {
            mBgTop.setImageDrawable(mCurrentImage);
        } else {
            mBgTop.setImageDrawable(bottomDraw);
        }
        // Resetting lets the same Animation instance restart from its beginning on every switch.
        mBgSwitchAnimation.reset();
        mBgSwitchAnimation.setAnimationListener(this);
        mBgTop.setAlpha(1f);
        mBgTop.startAnimation(mBgSwitchAnimation);
        if (newImage != null) {
            mBgBottom.setImageDrawable(newImage);
            mCurrentImage = newImage;
        } else {
            mBgBottom.setImageDrawable(topDraw);
            mCurrentImage = topDraw;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == mBgSwitchAnimation) {
            mBgTop.setAlpha(0f);
            mBgTop.clearAnimation();
            mBgTop.setImageDrawable(null);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
