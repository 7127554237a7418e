/*
 * Builds a clock overlay from an inflated layout, adds it to a given parent on show() and removes
 * it on hide(), animating both when the animations exist. Fonts, animations and child views are
 * looked up lazily behind null checks, first from the constructor and again from prepare(), which
 * runs once on the first show(). After that, a self-rescheduling task on a Handler calls update()
 * every 500 ms until stopUpdate(). The update redraws hours, minutes and the date line, and
 * refreshes the battery indicator where it is visible. The same object listens to every animation
 * it starts: the hide animation's end removes the view, and the two colon animations restart each
 * other to blink.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import kz.telecom.tv_launcher.R;

/**
 * Acts as the listener for all its own animations. Appear, hide and both colon animations report
 * to onAnimationEnd, which tells them apart by identity.
 */
public class Clock implements Animation.AnimationListener
{
    /**
     * Percentage below which a battery that is not charging is shown as low. A reading of 14
     * counts as low; 15 does not.
     */
    public final static int BATTERY_LOW_CAPACITY = 15;

    /**
     * INITIAL is the starting value of mBatteryStatus and is never a computed result, so the first
     * computed status always differs from it and sets the icons.
     */
    enum BatteryStatus
    {
        INITIAL,
        UNKNOWN,
        CHARGING,
        DISCHARGING,
        LOW
    }

    // clock data
    private Activity mActivity = null;

    // ui attributes
    private boolean         mIsShown = false;

    private ViewGroup       mRoot = null;
    private View            mMainView = null;
    /**
     * hide() falls back to removing the view at once when mHideAnimation is null.
     */
    private Animation       mAppearAnimation = null;
    private Animation       mHideAnimation = null;
    private Typeface        mFont = null;
    private Typeface        mFontThin = null;
    /**
     * Variant fonts chosen in loadFonts. A null entry makes loadViewsStateless fall back to mFont
     * or mFontThin.
     */
    private Typeface        mClockFont = null;
    private Typeface        mDateFont = null;
    private Typeface        mDayFont = null;
    private Typeface        mWeekDayFont = null;
    private Typeface        mMonthFont = null;

    // clock prepared?
    private boolean mIsPrepared = false;

    // clock views
    private TextView  mHours = null;
    private TextView  mColon = null;
    /**
     * These two animations start each other from onAnimationEnd, which makes the colon blink
     * without stopping.
     */
    private Animation mColonVisibleAnimation = null;
    private Animation mColonInvisibleAnimation = null;
    private TextView  mMinutes = null;
    private TextView  mDate = null;
    private TextView  mWeekDay = null;
    private TextView  mDay = null;
    private TextView  mMonth = null;

    // battery charge views
    private View     mBatteryCharge = null;
    private TextView mBatteryChargeText = null;
    private View     mBatteryIcon = null;
    private View     mBatteryLowIcon = null;
    private View     mBatteryChargingIcon = null;

    // updater
    private Handler  mScheduler = null;
    /**
     * Non-null exactly while the periodic updater is scheduled. resumeUpdate and stopUpdate use it
     * as the running flag.
     */
    private Runnable mRunnable = null;

    /**
     * String resources for month names, indexed by the Calendar.MONTH value, which counts from 0
     * for January.
     */
    private int[] mMonthRes = null;

    /**
     * Last status applied to the icons. updateBatteryCharge compares against it so that the icons
     * change only on a transition.
     */
    private BatteryStatus mBatteryStatus = BatteryStatus.INITIAL;
    /**
     * Last percentage written to the label. It starts at 0, so a first reading of 0 leaves the
     * text as laid out.
     */
    private int           mBatteryCapacity = 0;

    // Battery status update interval
    public static final int BATTERY_STATUS_UPDATE_INTERVAL = 5;

    // Most recent battery status update time
    private long mLastUpdateBatteryStatusTime = 0;

    /**
     * Inflates the layout and resolves fonts, animations and views up front, but attaches nothing.
     * The view enters root only on show().
     */
    public Clock(Activity activity, ViewGroup root)
    {
        mActivity = activity;

        // Index i holds the name for Calendar.MONTH value i; for example, 2 maps to of_march.
        mMonthRes = new int[] {
            R.string.of_january, R.string.of_february, R.string.of_march, R.string.of_april,
            R.string.of_may, R.string.of_june, R.string.of_july, R.string.of_august,
            R.string.of_september, R.string.of_october, R.string.of_november, R.string.of_december
        };

        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null)
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_clock, null);
        // The view is inflated without a parent so that show() can add it to this root later and
        // hide() can remove it.
        mRoot = root;

        loadViewsStateless();
    }

    /**
     * Attaches the clock once. A second call returns early, whether the clock is shown or the hide
     * animation is still running, because mIsShown stays true until the view is actually removed.
     */
    public void show()
    {
        if (mIsShown)
        {
            return;
        }

        // prepare() below does its work only on the first show(). It finishes the lookups, draws
        // the current time and starts the 500 ms updater, so the view already holds correct values
        // when it is added.
        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (mMainView == null)
            mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_clock, null);

        // prepare views
        prepare();

        // put the clock
        mRoot.addView(mMainView);

        // play appear animation
        if (mAppearAnimation != null)
        {
            // When the appear animation ends, onAnimationEnd matches none of its cases, so nothing
            // follows it.
            mAppearAnimation.setAnimationListener(this);
            mMainView.startAnimation(mAppearAnimation);
        }

        // start colon animation
        mColonVisibleAnimation.setAnimationListener(this);
        // Both colon animations report to onAnimationEnd, where the end of each starts the other.
        // Starting the visible one here therefore begins a repeating blink.
        mColonInvisibleAnimation.setAnimationListener(this);
        mColon.clearAnimation();
        mColon.startAnimation(mColonVisibleAnimation);

        // update state
        mIsShown = true;
    }

    /**
     * Detaches the clock and does nothing when it is not shown. With a hide animation, the removal
     * and the reset of mIsShown wait for onAnimationEnd; without one, both happen immediately.
     */
    public void hide()
    {
        if (!mIsShown)
        {
            return;
        }

        if (mHideAnimation != null)
        {
            mHideAnimation.setAnimationListener(this);
            mMainView.startAnimation(mHideAnimation);
        }
        else
        {
            mRoot.removeView(mMainView);

            // update state
            mIsShown = false;
        }
    }

    // Animation listener
    public void onAnimationRepeat(Animation animation)
    {
    }

    public void onAnimationStart(Animation animation)
    {

    }

    /**
     * Dispatches by identity. The end of the hide animation removes the view, and the end of each
     * colon animation starts the other, so the colon keeps alternating.
     */
    public void onAnimationEnd(Animation animation)
    {
        if (animation == mHideAnimation)
        {
            // The removal is posted to root's queue, so it runs on a later turn of the UI thread
            // and not inside the callback of the animation that is finishing.
            mRoot.post(() -> {
                mRoot.removeView(mMainView);

                // update state
                mIsShown = false;
            });
        }

        if (animation == mColonVisibleAnimation)
        {
            mColon.startAnimation(mColonInvisibleAnimation);
        }

        if (animation == mColonInvisibleAnimation)
        {
            mColon.startAnimation(mColonVisibleAnimation);
        }
    }

    /**
     * Starts the periodic updater. It does nothing before prepare() has run or while mRunnable
     * shows the updater is already scheduled, so repeated calls never stack callbacks.
     */
    public void resumeUpdate()
    {
        // clock not prepared?
        if (!mIsPrepared)
            return;

        // updater already started?
        if (mRunnable != null)
        {
            return;
        }

        // periodic updater, reschedules itself
        mRunnable = () -> {
            // Runs on the thread that created mScheduler: it redraws, then posts itself again
            // through the field.
            update();
            // The 500 ms period makes a minute change show within half a second. Battery reads are
            // throttled separately in updateBatteryCharge.
            mScheduler.postDelayed(mRunnable, 500);
        };

        // start updater
        mScheduler.postDelayed(mRunnable, 500);
    }

    /**
     * Cancels the queued tick and clears mRunnable so that a later resumeUpdate can schedule a
     * fresh one. Returns early before prepare() has run.
     */
    public void stopUpdate()
    {
        // clock not prepared?
        if (!mIsPrepared)
            return;

        // stop updater
        if (mRunnable != null)
        {
            mScheduler.removeCallbacks(mRunnable);
        }
        mRunnable = null;
    }

    /**
     * One-time setup triggered by the first show(). It completes the lazy lookups, loads the colon
     * animations, draws the current values and starts the updater.
     */
    private void prepare()
    {
        // mIsPrepared must be true before the final resumeUpdate call, or that call returns early
        // and the updater never starts. new Handler() binds to the calling thread's Looper, so
        // show() must run on a thread that has one.
        if (mIsPrepared)
        {
            return;
        }

        // stateless views
        loadViewsStateless();

        // animations
        if (mColonVisibleAnimation == null)
            mColonVisibleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.clock_visible);

        if (mColonInvisibleAnimation == null)
            mColonInvisibleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.clock_invisible);

        // update to current date and time
        update();

        // scheduler
        if (mScheduler == null)
            mScheduler = new Handler();

        // update prepared
        mIsPrepared = true;

        // start update
        resumeUpdate();
    }

    /**
     * Loads each font from assets once, skipping any field that is already set. The regular and
     * thin faces are the fallbacks that loadViewsStateless applies when a variant font is null.
     */
    private void loadFonts()
    {
        if (mFont == null)
            mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato_Regular.ttf");

        if (mFontThin == null)
            mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Thin.ttf");

        // Values 3, 11 and 30 of ApplicationConfig.app get their own clock face; any other value,
        // including the current 32, gets the default light face. A failed load is swallowed and
        // leaves the field null, so the clock digits then use the thin face.
        if (mClockFont == null)
        {
            try
            {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
                    mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
                    mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
                    mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
                else
                    mClockFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato_Light.ttf");
            }
            catch (Exception e)
            {

            }
        }

        // Unlike the clock font, the date, day, week-day and month fonts have no default branch.
        // For variants other than 3, 11 and 30 they stay null, and their views fall back to mFont
        // or mFontThin.
        if (mDateFont == null)
        {
            try
            {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
                    mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
                    mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
                    mDateFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
            }
            catch (Exception e)
            {

            }
        }

        if (mDayFont == null)
        {
            try
            {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
                    mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
                    mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
                    mDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
            }
            catch (Exception e)
            {
                // do nothing
            }
        }

        if (mWeekDayFont == null)
        {
            try
            {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
                    mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
                    mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
                    mWeekDayFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
            }
            catch (Exception e)
            {
                // do nothing
            }
        }

        if (mMonthFont == null)
        {
            try
            {
                if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV)
                    mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV)
                    mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
                else if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE)
                    mMonthFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/MuseoSansCyrl.ttf");
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
    }

    /**
     * Resolves views from mMainView and applies fonts, each behind a null check. Calling it from
     * both the constructor and prepare() therefore does the lookup work only once.
     */
    private void loadViewsStateless()
    {
        loadFonts();

        // animations
        if (mAppearAnimation == null)
            mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);

        if (mHideAnimation == null)
            mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);

        // clock views
        if (mHours == null)
        {
            // Hours, colon and minutes share the variant clock font and fall back to the thin face
            // when it is null.
            mHours = mMainView.findViewById(R.id.Hours);
            if (mClockFont != null)
                mHours.setTypeface(mClockFont);
            else
                mHours.setTypeface(mFontThin);
        }

        if (mColon == null)
        {
            mColon = mMainView.findViewById(R.id.Colon);
            if (mClockFont != null)
                mColon.setTypeface(mClockFont);
            else
                mColon.setTypeface(mFontThin);
        }

        if (mMinutes == null)
        {
            mMinutes = mMainView.findViewById(R.id.Minutes);
            if (mClockFont != null)
                mMinutes.setTypeface(mClockFont);
            else
                mMinutes.setTypeface(mFontThin);
        }

        if (mDate == null)
        {
            // The combined date label falls back to the regular face, not the thin one that the
            // separate date views use.
            mDate = mMainView.findViewById(R.id.Date);
            if (mDateFont != null)
                mDate.setTypeface(mDateFont);
            else
                mDate.setTypeface(mFont);
        }

        if (mWeekDay == null)
        {
            // Week day, day and month are optional views. Each is styled only when found, and
            // updateDateAndTime writes to them only when the combined date label is absent.
            mWeekDay = mMainView.findViewById(View.NO_ID);
            if (mWeekDay != null)
            {
                if (mWeekDayFont != null)
                    mWeekDay.setTypeface(mWeekDayFont);
                else
                    mWeekDay.setTypeface(mFontThin);
            }
        }

        if (mDay == null)
        {
            mDay = mMainView.findViewById(View.NO_ID);
            if (mDay != null)
            {
                if (mDayFont != null)
                    mDay.setTypeface(mDayFont);
                else
                    mDay.setTypeface(mFontThin);
            }
        }

        if (mMonth == null)
        {
            mMonth = mMainView.findViewById(View.NO_ID);
            if (mMonth != null)
            {
                if (mMonthFont != null)
                    mMonth.setTypeface(mMonthFont);
                else
                    mMonth.setTypeface(mFontThin);
            }
        }

        // battery charge views
        if (mBatteryCharge == null)
        {
            // Battery views may be missing from the layout, so every later use checks for null.
            mBatteryCharge = mMainView.findViewById(R.id.BatteryCharge);
        }

        if (mBatteryIcon == null)
        {
            mBatteryIcon = mMainView.findViewById(R.id.BatteryIcon);
        }

        if (mBatteryLowIcon == null)
        {
            mBatteryLowIcon = mMainView.findViewById(R.id.BatteryLowIcon);
        }

        if (mBatteryChargingIcon == null)
        {
            mBatteryChargingIcon = mMainView.findViewById(R.id.BatteryChargingIcon);
        }

        if (mBatteryChargeText == null)
        {
            mBatteryChargeText = mMainView.findViewById(R.id.BatteryChargeText);
            if (mBatteryChargeText != null)
            {
                // The percentage text always uses the regular face; no variant font applies to it.
                mBatteryChargeText.setTypeface(mFont);
            }
        }

        // Hides the battery group on every model except BEAM310L. updateBatteryCharge checks this
        // INVISIBLE state to skip all battery work.
        if (KnownDevices.getModel() != KnownDevices.Model.BEAM310L)
        {
            if (mBatteryCharge != null)
            {
                mBatteryCharge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * One tick: time and date are always redrawn, while the battery is refreshed only when visible
     * and outside its throttle window.
     */
    private void update()
    {
        updateDateAndTime();
        updateBatteryCharge();
    }

    /**
     * Reads the local calendar once so that every field comes from the same instant. Hours use the
     * 24-hour field and both parts are zero-padded; for example, 7:05 gives 07 and 05.
     */
    private void updateDateAndTime()
    {
        Date currentDate = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);

        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        if (mHours != null)
            mHours.setText(String.format("%02d", hours));

        if (mMinutes != null)
            mMinutes.setText(String.format("%02d", minutes));

        // The day of month is unpadded, so the 3rd shows as 3.
        String date = String.format("%d", c.get(Calendar.DAY_OF_MONTH));
        String weekDay = weekDayToString(c.get(Calendar.DAY_OF_WEEK));
        String month = monthToString(c.get(Calendar.MONTH));

        if (mDate != null)
        {
            // The combined label reads week day, day, month; for example, Monday, 3 followed by
            // the of_march string when the date is Monday the 3rd of March.
            mDate.setText(String.format("%s, %s %s", weekDay, date, month));
        }
        else
        {
            if (mDay != null)
                mDay.setText(date);

            if (mWeekDay != null)
                mWeekDay.setText(weekDay);

            if (mMonth != null)
                mMonth.setText(month);
        }
    }

    /**
     * Refreshes the battery icons and percentage at most once per throttle window, choosing the
     * data source by platform API level.
     */
    private void updateBatteryCharge()
    {
        if ((mBatteryCharge == null) ||
            (mBatteryCharge.getVisibility() == View.INVISIBLE))
        {
            return;
        }

        final long epoch = System.currentTimeMillis() / 1000;

        // Throttles in whole seconds. With the last update at second 100, calls at 101 to 105
        // return and a call at 106 proceeds, so 500 ms ticks give refreshes about six seconds
        // apart. The initial 0 lets the first call through.
        if (mLastUpdateBatteryStatusTime + BATTERY_STATUS_UPDATE_INTERVAL >= epoch)
            return;

        mLastUpdateBatteryStatusTime = epoch;

        boolean retrieveBatteryPropertyFromIntent = false;
        boolean retrieveBatteryCapacityFromIntent = false;

        // Below API 26 the status is read from the battery intent; below API 21 the capacity is as
        // well. From 21 to 25 the sources are mixed: capacity from BatteryManager, status from the
        // intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            retrieveBatteryPropertyFromIntent = true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            retrieveBatteryCapacityFromIntent = true;
        }

        // Defaults are 100 percent and status 0, which matches neither charging nor full. Unless a
        // reading says otherwise, the battery therefore counts as discharging.
        int batteryLevel = 100;
        int chargingStatus = 0;

        // do/while(false) acts as a breakable block; the break skips the service query when both
        // values come from the intent.
        do
        {
            if ((retrieveBatteryPropertyFromIntent) &&
                (retrieveBatteryCapacityFromIntent))
            {
                break;
            }

            BatteryManager batteryManager = (BatteryManager) mActivity.getSystemService(Context.BATTERY_SERVICE);
            // Without the service, both values fall back to the intent block below.
            if (batteryManager == null)
            {
                retrieveBatteryPropertyFromIntent = true;
                retrieveBatteryCapacityFromIntent = true;
            }


            if (batteryManager != null)
            {
                if (!retrieveBatteryCapacityFromIntent)
                {
                    batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                }

                if (!retrieveBatteryPropertyFromIntent)
                {
                    chargingStatus = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
                }
            }
        }
        while (false);

        // Skipped when both values came from BatteryManager. Otherwise the sticky battery
        // broadcast is read by registering a null receiver, which returns the last intent without
        // subscribing.
        do
        {
            if ((!retrieveBatteryCapacityFromIntent) &&
                (!retrieveBatteryPropertyFromIntent))
            {
                break;
            }

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = mActivity.registerReceiver(null, intentFilter);

            if (retrieveBatteryPropertyFromIntent)
            {
                chargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            }

            if (retrieveBatteryCapacityFromIntent)
            {
                final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Scales to a percentage with integer division; for example, level 37 of scale 50
                // gives 74. A missing or invalid extra leaves the default of 100.
                if ((scale > 0) &&
                    (level >= 0))
                {
                    batteryLevel = 100 * level / scale;
                }
            }
        }
        while (false);

        // check charging status
        BatteryStatus status = BatteryStatus.INITIAL;

        // Charging or full takes priority over low charge, so a battery at 10 percent on the
        // charger shows the charging icon. Otherwise a level below 15 is LOW and anything else is
        // DISCHARGING.
        do
        {
            if ((chargingStatus == BatteryManager.BATTERY_STATUS_CHARGING) ||
                (chargingStatus == BatteryManager.BATTERY_STATUS_FULL))
            {
                status = BatteryStatus.CHARGING;
                break;
            }

            if (batteryLevel < BATTERY_LOW_CAPACITY)
            {
                status = BatteryStatus.LOW;
                break;
            }

            status = BatteryStatus.DISCHARGING;
        }
        while (false);

        // is status changed?
        if (status != mBatteryStatus)
        {
            // Icons are updated only on a change of status, and each case makes exactly one of the
            // three icons visible.
            mBatteryStatus = status;
            switch (mBatteryStatus)
            {
                case DISCHARGING:
                {
                    if (mBatteryLowIcon != null)
                        mBatteryLowIcon.setVisibility(View.INVISIBLE);

                    if (mBatteryChargingIcon != null)
                        mBatteryChargingIcon.setVisibility(View.INVISIBLE);

                    if (mBatteryIcon != null)
                        mBatteryIcon.setVisibility(View.VISIBLE);

                    break;
                }
                case CHARGING:
                {
                    if (mBatteryLowIcon != null)
                        mBatteryLowIcon.setVisibility(View.INVISIBLE);

                    if (mBatteryChargingIcon != null)
                        mBatteryChargingIcon.setVisibility(View.VISIBLE);

                    if (mBatteryIcon != null)
                        mBatteryIcon.setVisibility(View.INVISIBLE);

                    break;
                }
                case LOW:
                {
                    if (mBatteryLowIcon != null)
                        mBatteryLowIcon.setVisibility(View.VISIBLE);

                    if (mBatteryChargingIcon != null)
                        mBatteryChargingIcon.setVisibility(View.INVISIBLE);

                    if (mBatteryIcon != null)
                        mBatteryIcon.setVisibility(View.INVISIBLE);

                    break;
                }
            }
        }

        // Capacity changed?
        if (mBatteryCapacity != batteryLevel)
        {
            // The text is rewritten only when the percentage changes; for example, a level of 74
            // becomes 74%.
            mBatteryCapacity = batteryLevel;
            if (mBatteryChargeText != null)
            {
                final String batteryCapacityString = Integer.toString(mBatteryCapacity) + "%";
                mBatteryChargeText.setText(batteryCapacityString);
            }
        }
    }

    /**
     * Maps a Calendar.DAY_OF_WEEK value to its string. Friday is the initial value, so both
     * Calendar.FRIDAY and any unmatched value yield it.
     */
    private String weekDayToString(int day)
    {
        int res = R.string.Friday;

        switch (day)
        {
            case Calendar.SUNDAY:
            {
                res = R.string.Sunday;
                break;
            }
            case Calendar.MONDAY:
            {
                res = R.string.Monday;
                break;
            }
            case Calendar.TUESDAY:
            {
                res = R.string.Tuesday;
                break;
            }
            case Calendar.WEDNESDAY:
            {
                res = R.string.Wednesday;
                break;
            }
            case Calendar.THURSDAY:
            {
                res = R.string.Thursday;
                break;
            }
            case Calendar.SATURDAY:
            {
                res = R.string.Saturday;
                break;
            }
        }

        return mActivity.getString(res);
    }

    private String monthToString(int month)
    {
        // Calendar.MONTH counts from 0, so 0 is January and 11 is December. Any value outside 0 to
        // 11 falls back to the January string.
        int res =  (month < 0) || (month >= mMonthRes.length) ? R.string.of_january : mMonthRes[month];

        return mActivity.getString(res);
    }
}
