/*
 * Shows an update prompt as an animated overlay inside a root ViewGroup, in one of eight modes
 * that pair a target (the media app, launcher, firmware or Google services) with a delayed variant
 * (Delay and Update buttons) or a forced one (Update only). The constructor inflates the views,
 * then show() calls prepare() to pick the button layout, texts and initial focus, attaches the
 * view and subscribes to package-change events. Remote keys and clicks move focus between the
 * buttons or send commands through the Router. hide() unfocuses, animates out, disposes the
 * subscription and stores the prompt time through AskUpdateHelper, which uses it to space out
 * later prompts.
 */
package tv.sybedor.mediaapp_launcher.ask_update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;

public class AskUpdate implements Animation.AnimationListener, View.OnClickListener, IFragmentView
{
    /**
     * In these values odd numbers are delayed modes and even numbers forced ones; the Is*Mode
     * predicates and the switches in modeToRouterCommand and saveAskUpdateTime all test these
     * exact values.
     */
    public static final int MODE_DELAY = 1;
    public static final int MODE_FORCED = 2;
    public static final int MODE_LAUNCHER_DELAY = 3;
    public static final int MODE_LAUNCHER_FORCED = 4;
    public static final int MODE_FIRMWARE_DELAY = 5;
    public static final int MODE_FIRMWARE_FORCED = 6;
    public static final int MODE_GOOGLE_SERVICE_DELAY = 7;
    public static final int MODE_GOOGLE_SERVICE_FORCED = 8;

    /**
     * FOCUS_NO means neither button holds focus; hide() returns to it, and the next prepare()
     * treats it as a fresh start.
     */
    private static final int FOCUS_NO = 0;
    private static final int FOCUS_UPDATE = 1;
    private static final int FOCUS_DELAY = 2;

    private Activity mActivity = null;
    /**
     * mIsShown and mIsAdded can differ: after hide() with an animation, mIsShown is already false
     * while the view stays attached until onAnimationEnd removes it, so a show() in that window
     * skips addView.
     */
    private boolean mIsShown = false;
    private boolean mIsAdded = false;

    private ViewGroup mRoot = null;
    private View mMainView = null;
    private Animation mAppearAnimation = null;
    private Animation mHideAnimation = null;

    int mMode = MODE_DELAY;

    private FontsProvider mFontsProvider = null;
    private Typeface mFont = null;
    private Typeface mFontThin = null;

    private TextView mTitle = null;
    private TextView mSubtitle = null;

    private ViewGroup mButtonsPlace = null;
    private View mButtonsView1 = null;
    private View mButtonsView2 = null;
    /**
     * Whichever of mButtonsView1 or mButtonsView2 is currently attached to mButtonsPlace; null
     * when the mode is neither delayed nor forced.
     */
    private View mButtonsView = null;

    private Button mDelayButton = null;
    private Animation mDelayButtonUnfocusAnimation = null;
    private Animation mDelayButtonUnfocusStayAnimation = null;

    private Button mUpdateButton = null;
    private Animation mUpdateButtonUnfocusAnimation = null;
    private Animation mUpdateButtonUnfocusStayAnimation = null;

    private int mFocus = FOCUS_NO;

    /**
     * Version code read at construction, or -1 if the app is not installed; handleChanges compares
     * new installs against this baseline.
     */
    private int mMediaappVersion = -1;

    private Router mRouter;

    /**
     * Set by each show() for application and Google services modes, disposed in hide().
     */
    private Disposable mAppUpdateDisp;
    private AppUpdateReceiver mAppUpdateReceiver;
    private AskUpdateHelper mAskUpdateHelper;

    public AskUpdate(Activity activity, int mode, ViewGroup root, AskUpdateHelper askUpdateHelper)
    {
        mActivity = activity;
        mMode = mode;

        mRoot = root;

        LauncherApp app = (LauncherApp)mActivity.getApplication();

        mRouter = app.getRouter();

        mFontsProvider = app.getFontsProvider();

        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        // The main view must exist before loadViewsStateless, which looks up its child views.
        if (mMainView == null)
        {
            mMainView = layoutInflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update, null);
        }

        loadViewsStateless();

        mAppUpdateReceiver = ((LauncherApp) mActivity.getApplication()).getAppUpdateReceiver();

        InstalledApplication mediaappApplication = InstalledApplicationsList.mediaapp(activity);
        // -1 marks "not installed" for the comparisons in handleChanges.
        mMediaappVersion = (mediaappApplication != null) ? mediaappApplication.versionCode() : -1;

        mAskUpdateHelper = askUpdateHelper;
    }

    @Override
    public String getTag()
    {
        return getClass().getName();
    }

    @Override
    public void show()
    {
        // A second show() without a hide() would otherwise start a second subscription and replay
        // the animation.
        if(mIsShown) return;

        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        if(mMainView == null)
        {
            mMainView = layoutInflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update, null);
        }

        // prepare() runs before addView so the buttons, texts and focus are in place when the view
        // first appears.
        prepare();

        if(!mIsAdded)
        {
            mRoot.addView(mMainView);
            mIsAdded = true;
        }

        if(mAppearAnimation != null)
        {
            // The listener is set on both animations; onAnimationEnd only acts when the hide
            // animation ends.
            mAppearAnimation.setAnimationListener(this);

            mMainView.startAnimation(mAppearAnimation);
        }

        // Only a change to the fixed app package id triggers handleChanges; errors and completion
        // are ignored, so a failing stream just stops closing the prompt automatically.
        if(IsApplicationMode(mMode))
        {
            mAppUpdateDisp = mAppUpdateReceiver.getChanges()
            .filter(packageUpdateInfo -> packageUpdateInfo.packageId.equals("kz.telecom.tv_stb"))
            .subscribe(packageUpdateInfo -> handleChanges(), err -> {}, () -> {});
        }
        else if (IsGoogleServicesMode(mMode)) {
            // The whole report is passed on because handleGoogleServiceChanges checks its action.
            mAppUpdateDisp = mAppUpdateReceiver.getChanges()
                    .filter(packageUpdateInfo -> packageUpdateInfo.packageId.equals("com.google.android.gms"))
                    .subscribe(packageUpdateInfo -> handleGoogleServiceChanges(packageUpdateInfo), err -> {
                    }, () -> {
                    });
        }

        mIsShown = true;
    }
    @Override
    public void hide()
    {
        // Clearing mIsShown first lets a later show() work again even while the hide animation is
        // still running.
        if(!mIsShown) return;

        mIsShown = false;

        // Starts the unfocus animation on the focused button and clears its focus before the view
        // fades out.
        switchFocus(FOCUS_NO);

        if(mHideAnimation != null)
        {
            mHideAnimation.setAnimationListener(this);

            mMainView.startAnimation(mHideAnimation);
        }
        else
        {
            // Without a hide animation there is no onAnimationEnd, so removal happens here
            // instead.
            mRoot.removeView(mMainView);
            mIsAdded = false;
        }

        // Disposing stops package events from sending CLOSE_ASK_UPDATE after the prompt is gone.
        if(mAppUpdateDisp != null && !mAppUpdateDisp.isDisposed())
        {
            mAppUpdateDisp.dispose();
        }

        // Each hide records the current time for this mode's target; for example, hiding at time T
        // makes the matching AskUpdateHelper check return true again only after T plus 8 hours.
        saveAskUpdateTime();
    }

    @Override
    public void onAnimationStart(Animation animation)
    {

    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if(animation == mHideAnimation)
        {
            // Removal is deferred with post so it runs after this callback returns; mIsAdded is
            // reset there so a later show() re-attaches the view.
            mRoot.post(() -> {
                mRoot.removeView(mMainView);
                mIsAdded = false;
            });
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {

    }

    @Override
    public void onClick(View view)
    {
        // The two update ids belong to the one-button and two-button layouts, so one test covers
        // forced and delayed modes.
        if(view.getId() == R.id.AskUpdate1Update || view.getId() == R.id.AskUpdate2Update)
        {
            Command command = modeToRouterCommand(mMode);
            // The command is null only for a mode outside the eight known values, and then the
            // click does nothing.
            if(command != null) mRouter.putCommand(command);
        }
        else if (view.getId() == R.id.AskUpdate2Delay)
        {
            // Clicking Delay sends the same BACK command as pressing a back key while Delay has
            // focus.
            mRouter.putCommand(Command.BACK);
        }
    }

    @Override
    public boolean processKeyUp(int keyCode)
    {
        // The return value tells the caller whether this key was consumed; false leaves it to the
        // caller's own handling.
        boolean key_processed = false;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                // In forced modes back keys are never consumed here, since there is no Delay
                // button to move to.
                if (IsDelayedMode(mMode))
                {
                    // Back works in two steps: the first press moves focus from Update to Delay,
                    // the second sends BACK.
                    if (mFocus == FOCUS_UPDATE)
                    {
                        switchFocus(FOCUS_DELAY);

                        key_processed = true;
                    }
                    else if (mFocus == FOCUS_DELAY)
                    {
                        mRouter.putCommand(Command.BACK);

                        key_processed = true;
                    }
                }
                break;
            // Left and right only move between the two buttons in delayed modes; in forced modes
            // mDelayButton is null and no switch to FOCUS_DELAY is made.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (IsDelayedMode(mMode) && mFocus == FOCUS_UPDATE)
                {
                    switchFocus(FOCUS_DELAY);

                    key_processed = true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (IsDelayedMode(mMode) && mFocus == FOCUS_DELAY)
                {
                    switchFocus(FOCUS_UPDATE);

                    key_processed = true;
                }
                break;
            // Confirm keys act on whichever button has focus; with FOCUS_NO, as after hide(), the
            // key is not consumed.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                if (mFocus == FOCUS_UPDATE)
                {
                    Command command = modeToRouterCommand(mMode);
                    if (command != null)
                    {
                        mRouter.putCommand(command);

                        key_processed = true;
                    }
                } else if (mFocus == FOCUS_DELAY)
                {
                    mRouter.putCommand(Command.BACK);

                    key_processed = true;
                }
                break;
        }

        return key_processed;
    }

    /**
     * Fonts are fetched once and reused by every later prepare().
     */
    private void loadFonts()
    {
        if (mFont == null) {
            mFont = mFontsProvider.getFont(FontsProvider.FontType.BASE);
        }

        if (mFontThin == null) {
            mFontThin = mFontsProvider.getFont(FontsProvider.FontType.BASE_THIN);
        }
    }

    /**
     * Every lookup and load is guarded by a null check, so this can run from both the constructor
     * and each prepare() and only creates what is still missing. Its one repeating effect is
     * detaching the current button layout so prepare() can attach the one matching the mode.
     */
    private void loadViewsStateless()
    {
        loadFonts();

        if(mAppearAnimation == null)
        {
            mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
        }

        if(mHideAnimation == null)
        {
            mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);
        }

        if(mTitle == null)
        {
            mTitle = mMainView.findViewById(R.id.AskUpdateTitle);
            mTitle.setTypeface(mFont);
        }

        if(mSubtitle == null)
        {
            mSubtitle = mMainView.findViewById(R.id.AskUpdateSubtitle);
            mSubtitle.setTypeface(mFont);
        }

        // On the first call from the constructor mButtonsPlace is still null, so nothing is
        // detached.
        if(mButtonsPlace != null && mButtonsView != null)
        {
            mButtonsPlace.removeView(mButtonsView);
        }

        if(mButtonsPlace == null)
        {
            mButtonsPlace = mMainView.findViewById(R.id.AskUpdateButtonsPlace);
        }

        LayoutInflater layoutInflater = mActivity.getLayoutInflater();

        // Both button layouts are inflated once and kept, and prepare() switches between them by
        // mode.
        if(mButtonsView1 == null)
        {
            mButtonsView1 = layoutInflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_1, null);
        }

        if(mButtonsView2 == null)
        {
            mButtonsView2 = layoutInflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_ask_update_buttons_2, null);
        }

        // Each button gets its own animation instances so both can run at the same time, as they
        // do when focus leaves FOCUS_NO.
        if(mDelayButtonUnfocusAnimation == null)
        {
            mDelayButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
        }

        if(mDelayButtonUnfocusStayAnimation == null)
        {
            mDelayButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
        }

        if(mUpdateButtonUnfocusAnimation == null)
        {
            mUpdateButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
        }

        if(mUpdateButtonUnfocusStayAnimation == null)
        {
            mUpdateButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
        }
    }

    private void prepare()
    {
        loadViewsStateless();

        // Resetting these first keeps buttons from an earlier mode from staying bound when the
        // mode is unknown.
        mButtonsView = null;

        mDelayButton = null;
        mUpdateButton = null;

        if(IsDelayedMode(mMode))
        {
            mButtonsView = mButtonsView2;
        }
        else if(IsForcedMode(mMode))
        {
            mButtonsView = mButtonsView1;
        }

        if(mButtonsView != null)
        {
            if(IsDelayedMode(mMode))
            {
                mDelayButton = mButtonsView.findViewById(R.id.AskUpdate2Delay);
                mDelayButton.setTypeface(mFont);
                mDelayButton.setOnClickListener(this);

                mUpdateButton = mButtonsView.findViewById(R.id.AskUpdate2Update);
                mUpdateButton.setTypeface(mFont);
                mUpdateButton.setOnClickListener(this);

                if (mMode == MODE_DELAY)
                {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_DELAY");
                }
                else if (mMode == MODE_LAUNCHER_DELAY)
                {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_LAUNCHER_DELAY");
                }
                else if (mMode == MODE_FIRMWARE_DELAY)
                {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FIRMWARE_DELAY");
                }
                else if (mMode == MODE_GOOGLE_SERVICE_DELAY)
                {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_GOOGLE_SERVICES_DELAY");
                }

            }
            else if(IsForcedMode(mMode))
            {
                mUpdateButton = mButtonsView.findViewById(R.id.AskUpdate1Update);
                mUpdateButton.setTypeface(mFont);
                mUpdateButton.setOnClickListener(this);

                if (mMode == MODE_FORCED)
                {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FORCED");
                }
                else if (mMode == MODE_LAUNCHER_FORCED)
                {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_LAUNCHER_FORCED");
                }
                else if (mMode == MODE_FIRMWARE_FORCED)
                {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_FIRMWARE_FORCED");
                }
                else if (mMode == MODE_GOOGLE_SERVICE_FORCED)
                {
                    ScreenLog.message("AskUpdate", "AskUpdate mode == MODE_GOOGLE_SERVICES_FORCED");
                }
            }

            // ViewGroup.addView throws if the child already has a parent, so this depends on
            // loadViewsStateless having detached the previous layout.
            mButtonsPlace.addView(mButtonsView);
        }

        if(mDelayButton != null)
        {
            // MULTIPLY tints the button background with the focus color while keeping the
            // drawable's shading.
            mDelayButton.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }

        if(mUpdateButton != null)
        {
            mUpdateButton.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
        }

        // The title depends only on the target, so delayed and forced variants share it; an
        // unknown mode shows an empty title.
        if(IsApplicationMode(mMode))
        {
            mTitle.setText(mActivity.getString(R.string.ask_update_title));
        }
        else if(IsLauncherMode(mMode))
        {
            mTitle.setText(mActivity.getString(R.string.ask_update_title_launcher));
        }
        else if(IsFirmwareMode(mMode))
        {
            mTitle.setText(mActivity.getString(R.string.ask_update_title_firmware));
        }
        else if (IsGoogleServicesMode(mMode))
        {
            mTitle.setText(mActivity.getString(R.string.ask_update_title_google_services));
        }
        else
        {
            mTitle.setText("");
        }

        // The subtitle depends on the exact mode, giving a different text for delayed and forced
        // prompts of the same target.
        if(mMode == MODE_DELAY)
        {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_delay));
        }
        else if(mMode == MODE_LAUNCHER_DELAY)
        {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_delay_launcher));
        }
        else if(mMode == MODE_FIRMWARE_DELAY)
        {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_delay_firmware));
        }
        else if(mMode == MODE_GOOGLE_SERVICE_DELAY)
        {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_delay_google_services));
        }
        else if(mMode == MODE_FORCED)
        {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_forced));
        }
        else if(mMode == MODE_LAUNCHER_FORCED)
        {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_forced_launcher));
        }
        else if(mMode == MODE_FIRMWARE_FORCED)
        {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_forced_firmware));
        }
        else if(mMode == MODE_GOOGLE_SERVICE_FORCED)
        {
            mSubtitle.setText(mActivity.getString(R.string.ask_update_subtitle_forced_google_services));
        }
        else
        {
            mSubtitle.setText("");
        }

        // Update always gets initial focus; coming from FOCUS_NO, switchFocus first puts both
        // buttons into the unfocused-stay state.
        switchFocus(FOCUS_UPDATE);
    }

    /**
     * Works in three steps: unfocus the old target (both buttons with the "stay" animation when
     * coming from FOCUS_NO, otherwise just the previously focused one with the unfocus animation),
     * store the new state, then focus the new button and clear its animation. Switching to
     * FOCUS_UPDATE needs mUpdateButton and FOCUS_DELAY needs mDelayButton to be non-null, since
     * the second half does not check them.
     */
    private void switchFocus(int newFocus)
    {
        if(mFocus == FOCUS_NO)
        {
            if(mUpdateButton != null)
            {
                mUpdateButton.setFocusable(false);
                mUpdateButton.setFocusableInTouchMode(false);
                mUpdateButton.clearFocus();

                mUpdateButton.startAnimation(mUpdateButtonUnfocusStayAnimation);
            }

            if(mDelayButton != null)
            {
                mDelayButton.setFocusable(false);
                mDelayButton.setFocusableInTouchMode(false);
                mDelayButton.clearFocus();

                mDelayButton.startAnimation(mDelayButtonUnfocusStayAnimation);
            }
        }

        if(mFocus == FOCUS_UPDATE)
        {
            if(mUpdateButton != null)
            {
                mUpdateButton.setFocusable(false);
                mUpdateButton.setFocusableInTouchMode(false);
                mUpdateButton.clearFocus();

                mUpdateButton.startAnimation(mUpdateButtonUnfocusAnimation);
            }
        }

        if(mFocus == FOCUS_DELAY)
        {
            if(mDelayButton != null)
            {
                mDelayButton.setFocusable(false);
                mDelayButton.setFocusableInTouchMode(false);
                mDelayButton.clearFocus();

                mDelayButton.startAnimation(mDelayButtonUnfocusAnimation);
            }
        }

        mFocus = newFocus;

        // Clearing the animation removes the unfocused look from the button that now has focus.
        if(mFocus == FOCUS_UPDATE)
        {
            mUpdateButton.setFocusable(true);
            mUpdateButton.setFocusableInTouchMode(true);
            mUpdateButton.requestFocus();
            mUpdateButton.clearAnimation();
        }

        if(mFocus == FOCUS_DELAY)
        {
            mDelayButton.setFocusable(true);
            mDelayButton.setFocusableInTouchMode(true);
            mDelayButton.requestFocus();
            mDelayButton.clearAnimation();
        }
    }

    /**
     * Delayed and forced variants of a target map to the same update command; any other value
     * gives null, which callers skip.
     */
    private Command modeToRouterCommand(int mode)
    {
        Command command = null;

        switch(mode)
        {
            case MODE_DELAY:
            case MODE_FORCED:
                command = Command.UPDATE_MEDIAAPP;
                break;
            case MODE_LAUNCHER_DELAY:
            case MODE_LAUNCHER_FORCED:
                command = Command.UPDATE_LAUNCHER;
                break;
            case MODE_FIRMWARE_DELAY:
            case MODE_FIRMWARE_FORCED:
                command = Command.UPDATE_FIRMWARE;
                break;
            case MODE_GOOGLE_SERVICE_DELAY:
            case MODE_GOOGLE_SERVICE_FORCED:
                command = Command.UPDATE_GOOGLE_SERVICES;
                break;
        }

        return command;
    }

    /**
     * Only a replaced package closes the prompt; added or removed events for the same package are
     * ignored.
     */
    private void handleGoogleServiceChanges(AppUpdateReceiver.AppUpdateReport report)
    {
        if (report.action.equals(Intent.ACTION_PACKAGE_REPLACED))
        {
            mRouter.putCommand(Command.CLOSE_ASK_UPDATE);
        }
    }

    /**
     * Rereads the installed version after a package event and closes the prompt when the app is
     * gone, newly present or newer than the baseline. For example, a baseline of 120 closes on 121
     * but not on 120; a baseline of -1 closes on any installed version.
     */
    private void handleChanges()
    {
        InstalledApplication mediaappApplication = InstalledApplicationsList.mediaapp(mActivity);
        int mediaappInstalled = (mediaappApplication != null) ? mediaappApplication.versionCode() : -1;

        // если аппликахи нет
        if(mediaappInstalled == -1)
        {
            // With the app removed there is nothing left to update, so the prompt closes.
            mRouter.putCommand(Command.CLOSE_ASK_UPDATE);
            return;
        }

        // если аппликахи небыло изначально
        if(mMediaappVersion == -1 && mediaappInstalled > 0)
        {
            // Reached only with an installed version, so here the app was absent when the prompt
            // opened.
            mRouter.putCommand(Command.CLOSE_ASK_UPDATE);
            return;
        }

        // если эта новее
        if(mMediaappVersion < mediaappInstalled)
        {
            // An equal or lower version leaves the prompt open.
            mRouter.putCommand(Command.CLOSE_ASK_UPDATE);
            return;
        }

    }

    /**
     * The delayed and forced sets do not overlap and together cover all eight modes; the four
     * target predicates below split the same eight into pairs.
     */
    public static boolean IsDelayedMode(int mode)
    {
        return mode == MODE_DELAY ||
               mode == MODE_LAUNCHER_DELAY ||
               mode == MODE_FIRMWARE_DELAY ||
               mode == MODE_GOOGLE_SERVICE_DELAY;
    }

    public static boolean IsForcedMode(int mode)
    {
        return mode == MODE_FORCED ||
               mode == MODE_LAUNCHER_FORCED ||
               mode == MODE_FIRMWARE_FORCED ||
               mode == MODE_GOOGLE_SERVICE_FORCED;
    }

    public static boolean IsApplicationMode(int mode)
    {
        return mode == MODE_DELAY ||
               mode == MODE_FORCED;
    }

    public static boolean IsLauncherMode(int mode)
    {
        return  mode == MODE_LAUNCHER_DELAY ||
                mode == MODE_LAUNCHER_FORCED;
    }

    public static boolean IsFirmwareMode(int mode)
    {
        return  mode == MODE_FIRMWARE_DELAY ||
                mode == MODE_FIRMWARE_FORCED;
    }

    public static boolean IsGoogleServicesMode(int mode)
    {
        return  mode == MODE_GOOGLE_SERVICE_DELAY ||
                mode == MODE_GOOGLE_SERVICE_FORCED;
    }

    /**
     * Delayed and forced variants of a target share one timestamp, so either prompt postpones
     * both; unknown modes save nothing.
     */
    private void saveAskUpdateTime()
    {
        switch (mMode)
        {
            case MODE_FORCED :
            case MODE_DELAY : {
                mAskUpdateHelper.saveMediaappUpdateTime();
                break;
            }
            case MODE_LAUNCHER_DELAY :
            case MODE_LAUNCHER_FORCED : {
                mAskUpdateHelper.saveLauncherUpdateTime();
                break;
            }
            case MODE_FIRMWARE_DELAY :
            case MODE_FIRMWARE_FORCED : {
                mAskUpdateHelper.saveFirmwareUpdateTime();
                break;
            }
            case MODE_GOOGLE_SERVICE_DELAY :
            case MODE_GOOGLE_SERVICE_FORCED : {
                mAskUpdateHelper.saveGoogleServicesUpdateTime();
                break;
            }
            default :
                break;
        }
    }
}
