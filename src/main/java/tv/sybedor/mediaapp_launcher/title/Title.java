/*
 * Manages a title bar over a root view group: a title line, a right-hand text used for progress
 * dots, a subtitle and an applications button. The constructor inflates and sets up the views
 * once. show attaches the view, plays an appear animation, starts the controller and subscribes to
 * its view-state stream, and hide reverses these steps. showCurrentState maps each received state
 * to a method that sets texts, focus, visibility and the clock. Focus is one of three integer
 * modes, moved by key-up events, and update reruns the subtitle animation only when its kind
 * changes or after it was cleared.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.Locale;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.ApplicationConfig;
import tv.sybedor.mediaapp_launcher.Clock;
import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;

/**
 * Serves as listener for the appear and hide animations and as touch listener for the root.
 * mIsShown is the logical shown flag, while mIsAdded tracks whether the view is attached, which
 * stays true until a hide animation ends.
 */
public class Title implements IFragmentView, Animation.AnimationListener, View.OnTouchListener {
	
	/**
	 * Focus modes stored in mFocus: none unfocuses and hides both subtitle and button, main
	 * focuses the subtitle, and applications focuses the button and hides the subtitle.
	 */
	private static final int FOCUS_NO           = 0;
	private static final int FOCUS_MAIN         = 1;
	private static final int FOCUS_APPLICATIONS = 2;
	
	private Activity mActivity = null;
	private String   TAG       = getClass().getName();

	private boolean mIsShown = false;
	private boolean mIsAdded = false;

	private ViewGroup mRoot     = null;
	private View      mMainView = null;

	private Animation mAppearAnimation    = null;
	private Animation mHideAnimation      = null;

	private Typeface mFont                        = null;
	private Typeface mFontThin                    = null;
	private Typeface mTitleFont                   = null;
	private Typeface mSubTitleFont                = null;
	private Typeface mApplicationsButtonFont      = null;

	private TextView mTitle                        = null;
	private TextView mTitleTextRight               = null;
	private TextView mSubTitle                     = null;
	/**
	 * Two subtitle animations, short and long; mIsSubtitleAnimationStarted records that update
	 * started one, so later updates do not restart it.
	 */
	private Animation mSubTitleAnimation           = null;
	private Animation mSubTitleAnimationLong       = null;
	private boolean mIsSubtitleAnimationStarted    = false;
	private Runnable mLoadingAnimation             = null;
	private int      mLoadingAnimationIndex        = 0;
	private boolean  mIsVisibleApplicationsButton  = false;
	private Button   mApplicationsButton           = null;
	
	private Animation mApplicationsButtonUnfocusAnimation     = null;
	private Animation mApplicationsButtonUnfocusStayAnimation = null;
	
	
	private Clock    mClock                   = null;
	private boolean  mIsClockVisible          = false;
	private boolean  mIsVisibleSubTitle       = false;
	/**
	 * Starts as main, so a resume before any state puts focus on the subtitle.
	 */
	private int      mFocus                   = FOCUS_MAIN;
	/**
	 * Pending subtitle text and animation settings, applied to the view by update.
	 */
	private String   mSubTitleString          = "";
	private boolean  mSubTitleHasAnimation    = false;
	private boolean  mSubTitleIsAnimationLong = false;

	private TitleController mTitleController = null;
	/**
	 * Starts as an empty disposable so hide can always dispose it; mLoadingDisp stays null until
	 * the first loading state and is disposed through the null-checking unsubscribe.
	 */
	private Disposable mViewStateDisp = Disposables.empty();
	private Disposable mLoadingDisp;
	/**
	 * Last state applied; hide resets it to null so the same state is applied again after the next
	 * show.
	 */
	private TitleController.ViewState mCurrentState = null;
	
	private boolean mEnableLoadingAnimation = false;
	private FontsProvider mFontsProvider;
	
	/**
	 * Views are looked up and listeners attached before mTitleController is assigned; this works
	 * because the click lambdas read the field only when a click happens.
	 */
	public Title(Activity p_context, ViewGroup p_root, TitleController p_titleController){
		super();
		mActivity = p_context;
		mRoot     = p_root;
		mRoot.setOnTouchListener(this);
		
		LauncherApp application = (LauncherApp) mActivity.getApplication();
		application.getRouter();
		mFontsProvider = application.getFontsProvider();
		
		LayoutInflater inflater = mActivity.getLayoutInflater();
		if (mMainView == null) {
			mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_title,null);
		}
		loadViewsStateless();
		mClock         = new Clock(mActivity, p_root);
		mTitleController = p_titleController;
	}

	@Override
	public String getTag(){
		return getClass().getName();
	}

	@Override
	public void show(){
		// A second show while shown does nothing, so the controller is not started twice and no
		// second subscription is made.
		if (mIsShown){return;}
		LayoutInflater inflater = mActivity.getLayoutInflater();
		
		if(mMainView == null){
			mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_title,null);
		}
		
        // After an animated hide the view stays attached until the animation ends, and this flag
        // keeps it from being added twice.
        if(!mIsAdded){
			mRoot.addView(mMainView);
			mIsAdded = true;
		}
		if (mAppearAnimation != null) {
			mAppearAnimation.setAnimationListener(this);
			mMainView.startAnimation(mAppearAnimation);
		}
		mIsShown = true;

		if (mIsClockVisible) {
			mClock.show();
		}
		// The controller is started before subscribing to its state stream; each emitted state
		// goes to showCurrentState.
		mTitleController.start();
		this.mViewStateDisp = this.mTitleController.getViewState().subscribe(this::showCurrentState,
				throwable -> {},
				() -> {});
	}

	@Override
	public void resume(){
		// Reapplies the current focus without animations, restoring the focusability that pause
		// removed.
		switchFocus(mFocus, false);
	}

	@Override
	public void pause(){
		// Both views stay unfocusable until resume calls switchFocus again.
		mSubTitle.setFocusable(false);
		mApplicationsButton.setFocusable(false);
	}

	@Override
	public void hide(){
		if (!mIsShown){return;}
		mIsShown = false;
		
		// With a hide animation, onAnimationEnd removes the view later; without one, it is removed
		// at once.
		if (mHideAnimation != null) {
			mHideAnimation.setAnimationListener(this);
			mMainView.startAnimation(mHideAnimation);
		}
		else {
			mRoot.removeView(mMainView);
			mIsAdded = false;
		}
		mClock.hide();

		mCurrentState = null;
		this.mTitleController.stop();
		// Errors and completion of the state stream are ignored; the subscription lives only
		// between show and hide, as does the loading progress one.
		this.mViewStateDisp.dispose();
		unsubscribe(mLoadingDisp);
	}

	public void showCurrentState(TitleController.ViewState state) {
		// Repeated states are ignored. The loading-progress subscription is disposed before a new
		// state is applied, so progress from LOADING cannot overwrite the title of the next state.
		if (mCurrentState == state) return;
		unsubscribe(mLoadingDisp);
		switch (state) {
			case LAUNCHER_START 		: launcherStart();	 break;
			case LOADING          		: loadingMediaapp();     break;
			case LOADING_ERROR          : loadingError();        break;
			case READY            		: ready();           	 break;
			case INSTALL  	      		: installMediaapp();      break;
			case NO_INTERNET            : noInternet();          break;
			case WRONG_TIME      		: wrongTime();           break;
			case NO_SERVICE	        	: noService();         	 break;
		}
		mCurrentState = state;
	}
	/**
	 * Switches, with animation, only when focus is elsewhere.
	 */
	public void forceFocusMain(){
		if(mFocus != FOCUS_MAIN){
			switchFocus(FOCUS_MAIN);
		}
	}

	//**********************************************************************************************
	// Public Setters and getters
	//**********************************************************************************************
	public void setIsVisibleTitle(boolean p_visible){
		// INVISIBLE rather than GONE keeps the title's space in the layout.
		if(p_visible){
			mTitle.setVisibility(View.VISIBLE);
			mTitleTextRight.setVisibility(View.VISIBLE);
		}
		else {
			mTitle.setVisibility(View.INVISIBLE);
			mTitleTextRight.setVisibility(View.INVISIBLE);
		}
	}

	public void setTitle(String p_text){
		if (mTitle != null) {
				mTitle.setText(p_text);
		}
	}

	public void setTitle(int p_StringID){
		if (mTitle != null) {
			mTitle.setText(p_StringID);
		}
	}

	public void setTitleRightText(String p_text){
		if (mTitleTextRight != null) {
			mTitleTextRight.setText(p_text);
		}
	}

	/**
	 * Takes effect only while shown, because update returns early otherwise.
	 */
	public void setIsVisibleSubTitle(boolean p_isVisible){
		mIsVisibleSubTitle = p_isVisible;
		update();
	}

	public void setIsVisibleApplicationsButton(boolean p_isVisible){
		mIsVisibleApplicationsButton = p_isVisible;
		if (mIsVisibleApplicationsButton) {
			mApplicationsButton.setVisibility(View.VISIBLE);
		}
		else {
			mApplicationsButton.setVisibility(View.GONE);
		}
		// Hiding the button while it holds focus moves focus back to the subtitle with animation.
		if((mIsVisibleApplicationsButton == false) && (mFocus == FOCUS_APPLICATIONS)){
			switchFocus(FOCUS_MAIN);
		}
	}

	public void switchSubTitle(int p_stringID, boolean p_hasAnimation, boolean p_isAnimationLong){
		switchSubTitle(mActivity.getString(p_stringID), p_hasAnimation, p_isAnimationLong);
	}

	public void switchSubTitle(String p_subTitle, boolean p_hasAnimation, boolean p_isAnimationLong){
		
		// A switch between long and short animation clears the started flag so update starts the
		// other one; a change of text alone does not restart a running animation. Example: after
		// subtitle_loading (no animation, long), update has already cleared the flag, so ready
		// (animated, long) starts the long animation.
		boolean isNeedReAnimate = false;
		if(mSubTitleIsAnimationLong != p_isAnimationLong){
			isNeedReAnimate = true;
		}

		mSubTitleString          = p_subTitle;
		mSubTitleHasAnimation    = p_hasAnimation;
		mSubTitleIsAnimationLong = p_isAnimationLong;
		
		if(isNeedReAnimate){
			mIsSubtitleAnimationStarted = false;
		}
		update();
	}

	public void update(){
		// Does nothing while hidden; stored text and flags reach the view on the next call made
		// while shown.
		if(!mIsShown){return;}

		// The subtitle shows only when enabled and focus is not on the button, matching
		// switchFocus, which hides it in that mode.
		if(mIsVisibleSubTitle == true && mFocus != FOCUS_APPLICATIONS){
			mSubTitle.setVisibility(View.VISIBLE);
			if (mSubTitleHasAnimation) {
				// The started flag keeps repeated updates from restarting a running animation.
				if(!mIsSubtitleAnimationStarted){
					setupTitleAnimation(mSubTitleIsAnimationLong);
					mIsSubtitleAnimationStarted = true;
				}
			}
			else {
				mSubTitle.clearAnimation();
				mIsSubtitleAnimationStarted = false;
			}
			mSubTitle.setText(mSubTitleString);
		}
		else {
			mSubTitle.clearAnimation();
			mIsSubtitleAnimationStarted = false;
			mSubTitle.setVisibility(View.INVISIBLE);
		}
	}

	//**********************************************************************************************
	//Listener Animations
	//**********************************************************************************************
	@Override
	public void onAnimationEnd(Animation animation){
		// The controller learns the view is shown only after the appear animation finishes.
		if (animation == mAppearAnimation) {
			mTitleController.viewDidShow();
		}
		if (animation == mHideAnimation) {
			// Removal is posted so it runs after this callback returns instead of detaching the
			// view inside the animation's end callback.
			mRoot.post(() -> {
				mRoot.removeView(mMainView);
				mIsAdded = false;
			});
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation){
	}

	@Override
	public void onAnimationStart(Animation animation){
	}


	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Only the release of a touch is handled, and the touched view's id is compared with the
		// button's.
		if(event.getAction() != MotionEvent.ACTION_UP){return false;}
		if(view.getId() == mApplicationsButton.getId()){
			mTitleController.pressAllApplications();
			return true;
		}

		return false;
	}

	//**********************************************************************************************
	//Key Events
	//**********************************************************************************************
	@Override
	public boolean processKeyUp(int keyCode){
		// Returns true when the key was handled, false so it can pass on otherwise.
		switch (keyCode){
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				// Confirm keys act on whichever view holds focus; with no focus they fall through
				// as unhandled.
				if(mFocus == FOCUS_MAIN){
					mTitleController.pressSubTitle();
					return true;
				}
				if(mFocus == FOCUS_APPLICATIONS){
					mTitleController.pressAllApplications();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if(mFocus == FOCUS_APPLICATIONS){
					switchFocus(FOCUS_MAIN);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down moves to the button only while it is visible.
				if((mFocus == FOCUS_MAIN) && (mIsVisibleApplicationsButton)){
					switchFocus(FOCUS_APPLICATIONS);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				// Back returns focus to the subtitle only in the READY state, and the key is still
				// reported as unhandled.
				if((mFocus != FOCUS_MAIN) && (mCurrentState == TitleController.ViewState.READY)){
					switchFocus(FOCUS_MAIN);
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				// Menu opens the applications list whatever the focus.
				mTitleController.pressAllApplications();
				return true;
		}
		return false;
	}

	//**********************************************************************************************
	//Private Methods
	//**********************************************************************************************
	private void switchFocus(int p_newFocus){
		switchFocus(p_newFocus, true);
	}

	private void switchFocus(int p_newFocus, boolean p_animation){
		// Logs the transition through ScreenLog before changing state.
		ScreenLog.message("Title", String.format("Title switching focus %s -> %s",
			focusToString(mFocus),
			focusToString(p_newFocus)));
		mFocus = p_newFocus;

		// Focus is cleared from one view before it is requested on the other.
		if(mFocus == FOCUS_MAIN){
			//Applications button

			mApplicationsButton.setFocusable(false);
			mApplicationsButton.setFocusableInTouchMode(false);
			mApplicationsButton.clearFocus();

			//Subtitle Text
			mSubTitle.setFocusable(true);
			mSubTitle.setFocusableInTouchMode(true);
			mSubTitle.requestFocus();
			mSubTitle.setVisibility(View.VISIBLE);

			// resume passes false, so restoring focus does not replay the button's unfocus and
			// subtitle animations.
			if(p_animation){
				mApplicationsButton.startAnimation(mApplicationsButtonUnfocusAnimation);
				mSubTitle.startAnimation(mSubTitleAnimation);
			}

		}
		else if(mFocus == FOCUS_APPLICATIONS){
			//Subtitle Text
			mSubTitle.setFocusable(false);
			mSubTitle.setFocusableInTouchMode(false);
			mSubTitle.clearFocus();
			// The subtitle's animation is stopped and the subtitle hidden while the button holds
			// focus.
			mSubTitle.clearAnimation();
			mSubTitle.setVisibility(View.INVISIBLE);

			//Applications button
			mApplicationsButton.setFocusable(true);
			mApplicationsButton.setFocusableInTouchMode(true);

			mApplicationsButton.requestFocus();
			mApplicationsButton.clearAnimation();
			mApplicationsButton.setVisibility(View.VISIBLE);
		}
		else if(mFocus == FOCUS_NO){
			//Subtitle Text
			mSubTitle.setFocusable(false);
			// FOCUS_NO, used while the launcher starts, leaves neither view focusable, animated or
			// visible.
			mSubTitle.setFocusableInTouchMode(false);
			mSubTitle.clearFocus();
			mSubTitle.clearAnimation();
			mSubTitle.setVisibility(View.INVISIBLE);

			//Applications button
			mApplicationsButton.setFocusable(false);
			mApplicationsButton.setFocusableInTouchMode(false);
			mApplicationsButton.clearFocus();
			mApplicationsButton.clearAnimation();
			mApplicationsButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setupTitleAnimation(boolean p_animationLong){
		if(p_animationLong){
			mSubTitle.startAnimation(mSubTitleAnimationLong);

		}
		else {
			mSubTitle.startAnimation(mSubTitleAnimation);
		}
	}
	

	private void loadFonts() {
		if (mFont == null) {
			// Each typeface is loaded only while its field is still null.
			mFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato_Regular.ttf");
		}
		if (mFontThin == null) {
			mFontThin = Typeface.createFromAsset(mActivity.getAssets(), "fonts/Lato-Thin.ttf");
		}

		if (mTitleFont == null) {
			// Title, subtitle and button fonts depend on the configured application; when none
			// matches or loading throws, the field stays null and loadViewsStateless falls back to
			// mFont.
			try{
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV) {
					mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/museosans_regular.ttf");
				} else
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV) {
					mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/truth_light.ttf");
				} else
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE) {
					mTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/museosans_regular.ttf");
				}

			}catch(Exception e){}
		}

		if (mSubTitleFont == null) {
			try{
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_ALMATV) {
					mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/museosans_regular.ttf");
				} else
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV) {
					mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Light.ttf");
				} else
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_CHANNELONE) {
					mSubTitleFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/museosans_regular.ttf");
				}
			}catch(Exception e){}
		}
		
		if (mApplicationsButtonFont == null) {
			try{
				if (ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV) {
					mApplicationsButtonFont = Typeface.createFromAsset(mActivity.getAssets(), "fonts/HelveticaNeue-Light.ttf");
				}
			}catch(Exception e){}
		}
	}

	private void loadViewsStateless(){
		loadFonts();
		//Load Dependencies
		if (mAppearAnimation == null) {
			mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);
		}
		if (mHideAnimation == null) {
			mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);
		}

		// Each view is looked up once; title and subtitle use the configuration font when present
		// and mFont otherwise.
		if (mTitle == null) {
			mTitle = mMainView.findViewById(R.id.TitleText);
			if (mTitleFont != null) {
				mTitle.setTypeface(mTitleFont);
			}
			else {
				mTitle.setTypeface(mFont);
			}

		}
		if (mTitleTextRight == null) {
			mTitleTextRight = mMainView.findViewById(R.id.TitleTextRight);
			// The right-hand text is null-checked here and in the loading animation methods.
			if (mTitleTextRight != null) {
				if (mTitleFont != null) {
					mTitleTextRight.setTypeface(mTitleFont);
				}
				else {
					mTitleTextRight.setTypeface(mFont);
				}
			}
		}
		if (mSubTitle == null) {
			mSubTitle = mMainView.findViewById(R.id.SubtitleText);
			if (mSubTitleFont != null) {
				mSubTitle.setTypeface(mSubTitleFont);
			}
			else {
				mSubTitle.setTypeface(mFont);
			}
		}
		if (mSubTitleAnimation == null) {
			mSubTitleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.subtitle);
		}
		if(mSubTitleAnimationLong == null){
			mSubTitleAnimationLong = AnimationUtils.loadAnimation(mActivity, R.anim.subtitle_long);
		}
		// Resets to short and starts the short subtitle animation right away.
		mSubTitleIsAnimationLong = false;
		setupTitleAnimation(mSubTitleIsAnimationLong);
		
		if(mApplicationsButton == null){
			mApplicationsButton = mMainView.findViewById(R.id.ApplicationsButton);
			if (mApplicationsButtonFont != null) {
				mApplicationsButton.setTypeface(mApplicationsButtonFont);
			}
			else {
				mApplicationsButton.setTypeface(mFont);
			}
			// Tints the button background by multiplying it with the button_focus colour.
			mApplicationsButton.getBackground().setColorFilter(mActivity.getResources().getColor(R.color.button_focus), PorterDuff.Mode.MULTIPLY);
		}
		
		if(mApplicationsButtonUnfocusAnimation == null){
			mApplicationsButtonUnfocusAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus);
		}
		
		if(mApplicationsButtonUnfocusStayAnimation == null){
			mApplicationsButtonUnfocusStayAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.button_unfocus_stay);
		}
		
		if(mSubTitle != null){
			mSubTitle.setOnClickListener(v -> Title.this.mTitleController.pressSubTitle());
		}
		if(mApplicationsButton != null){
			mApplicationsButton.setOnClickListener(v -> Title.this.mTitleController.pressAllApplications());
		}
		if (mLoadingAnimation == null) {
			// Each run advances the index and shows the next of four texts, then reposts itself
			// after 500 ms while enabled; once disabled, the next run clears the text and stops.
			// Example: index 0 becomes 1 on the first run, giving pm_install_animated_1, then 2,
			// 3, and 4, which wraps to 0.
			mLoadingAnimation = () -> {
					if (mTitleTextRight == null) return;
					if (mEnableLoadingAnimation) {
						mLoadingAnimationIndex += 1;
						int stringId = loadingAnimationTextIndexToStringId(mLoadingAnimationIndex);
						mTitleTextRight.setText(stringId);
					}
					else {
						mTitleTextRight.setText("");
					}
					if (mEnableLoadingAnimation) {
						if (mLoadingAnimation != null) {
							mTitleTextRight.postDelayed(mLoadingAnimation, 500);
						}
					}
			};
		}
	}
//**********************************************************************************************
//ViewState
//**********************************************************************************************
	public void launcherStart() {
		// FOCUS_NO hides subtitle and button while the loading dots run in the right-hand text.
		setTitle(R.string.title_loading);
		switchFocus(FOCUS_NO);
		startLoadingAnimation();
	}

	public void ready() {
		switchFocus(FOCUS_MAIN);
		setTitle(R.string.title);
		switchSubTitle(R.string.subtitle, true, true);
		stopLoadingAnimation();
		setIsVisibleTitle(true);
		setIsVisibleSubTitle(true);
		setIsVisibleApplicationsButton(true);

		// ready, loadingMediaapp, loadingError and installMediaapp set the clock visible;
		// noInternet and noService leave mIsClockVisible as it was.
		mIsClockVisible = true;
		mClock.show();
	}

	private void loadingMediaapp() {
		// The title starts at 0% and each emitted progress value replaces it, e.g. 42 gives 42%.
		setTitle(loadingProgress(0));
		switchSubTitle(R.string.subtitle_loading, false, true);
		stopLoadingAnimation();
		switchFocus(FOCUS_MAIN);
		setIsVisibleTitle(true);
		setIsVisibleSubTitle(true);
		// The button is hidden after focus has moved to the subtitle, so
		// setIsVisibleApplicationsButton has no focus to move.
		setIsVisibleApplicationsButton(false);

		mIsClockVisible = true;
		mClock.show();

		// This subscription is disposed when the state changes or the title hides.
		mLoadingDisp = mTitleController.getLoadingProgress()
				.subscribe((progress) -> {
					setTitle(loadingProgress(progress));
				}, throwable -> {},
				() -> {});
	}

	private void loadingError() {
		unsubscribe(mLoadingDisp);
		setTitle(R.string.title);
		switchSubTitle(R.string.subtitle_internet_error, true, true);
		stopLoadingAnimation();
		switchFocus(FOCUS_MAIN);
		setIsVisibleTitle(true);
		setIsVisibleSubTitle(true);
		setIsVisibleApplicationsButton(true);

		mIsClockVisible = true;
		mClock.show();
	}

	private void installMediaapp(){
		unsubscribe(mLoadingDisp);
		// Shows 100% as the title.
		setTitle(loadingProgress(100));
		switchSubTitle(R.string.subtitle_install, true, true);
		stopLoadingAnimation();
		switchFocus(FOCUS_MAIN);
		setIsVisibleTitle(true);
		setIsVisibleSubTitle(true);
		setIsVisibleApplicationsButton(true);

		mIsClockVisible = true;
		mClock.show();
	}

	private void noInternet(){
		errorState(R.string.title_error_internet, R.string.subtitle_error_internet);
	}

	private void wrongTime() {
		errorState(R.string.title_error_time, R.string.subtitle_error_time);
		// Unlike the other error states, this one also shows the clock.
		mIsClockVisible = true;
		mClock.show();
	}

	private void noService() {
		errorState(R.string.title_error_service, R.string.subtitle_error_service);
	}

	/**
	 * Shared by the three error states: title and long animated subtitle, loading dots stopped,
	 * subtitle focused and button visible; the clock is left as it was.
	 */
	private void errorState(int title, int subTitle) {
		setTitle(title);
		switchSubTitle(subTitle, true, true);
		stopLoadingAnimation();
		switchFocus(FOCUS_MAIN);
		setIsVisibleTitle(true);
		setIsVisibleSubTitle(true);
		setIsVisibleApplicationsButton(true);
	}
//**********************************************************************************************
//Loading Animation
//**********************************************************************************************
	private int loadingAnimationTextIndexToStringId (int index) {
		// For any non-negative index the remainder is 0 to 3, picking one of four frames.
		int i = index % 4;
		if (i == 0) return R.string.pm_install_animated_0;
		else if (i == 1) return R.string.pm_install_animated_1;
		else if (i == 2) return R.string.pm_install_animated_2;
		else if (i == 3) return R.string.pm_install_animated_3;
		else return R.string.pm_install_animated_1;
	}

	private void startLoadingAnimation(){
		// Returns early while running, so only one repost chain exists; removeCallbacks drops a
		// run still pending from an earlier chain before a fresh one is posted.
		if (mEnableLoadingAnimation) return;
		mEnableLoadingAnimation = true;
		mLoadingAnimationIndex = 0;
		if (mTitleTextRight != null) {
			mTitleTextRight.removeCallbacks(mLoadingAnimation);
			mTitleTextRight.post(mLoadingAnimation);
		}
	}

	private void stopLoadingAnimation(){
		// Only clears the flag and the text; the pending run then sees the flag, clears the text
		// and does not repost.
		mEnableLoadingAnimation = false;
		if (mTitleTextRight != null) {
			mTitleTextRight.setText("");
		}
	}

	private String loadingProgress(int progress) {
		// Formats an integer as a percentage in the default locale, e.g. 75 becomes 75%.
		return String.format(Locale.getDefault(), "%d%%", progress);
	}

	private void unsubscribe(Disposable disposable) {
		// Does nothing for null or for an already disposed subscription.
		if (disposable != null && !disposable.isDisposed()) disposable.dispose();
	}

	private String focusToString(int focus) {
		// Unknown values map to an empty string.
		String focusString = "";
		switch (focus) {
			case FOCUS_NO           : focusString = "FOCUS_NO";break;
			case FOCUS_MAIN         : focusString = "FOCUS_MAIN";break;
			case FOCUS_APPLICATIONS : focusString = "FOCUS_APPLICATIONS";break;
		}
		return focusString;
	}

}
