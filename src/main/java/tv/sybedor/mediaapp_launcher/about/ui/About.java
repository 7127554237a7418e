/*
 * Shows a three-tab panel (service info, updates, diagnostics) inside a parent ViewGroup, hosting
 * each tab's content as a fragment in the ContentView container. show attaches the inflated view,
 * plays the appear animation and opens the updates tab when hasAnyUpdate finds a newer media app,
 * launcher or firmware, otherwise the service tab. hide plays the hide animation, whose end
 * removes the fragments and the view. Key-ups go to back handling, then to AboutFocusController,
 * whose state table moves between tabs with the D-pad, or else to the shown fragment's own focus
 * controller.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.focus.BaseFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.focus.IHasFocusController;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;

public class About implements IFragmentView, IHasFocusController
{
	private Router mRouter;
	private Activity mActivity = null;
	/**
	 * True while mMainView is attached to mRoot. It can stay true after hide until the hide
	 * animation ends and the posted removal runs, which is why it is kept apart from mIsShown.
	 */
	boolean mIsAdded;
	private boolean mIsShown;

	ViewGroup mRoot = null;
	View mMainView = null;

	private static final String SERVICE_FRAGMENT = "service";
	private static final String UPDATING_FRAGMENT = "updating";
	private static final String DIAGNOSTIC_FRAGMENT = "diagnostic";

	private Animation mAppearAnimation;
	private Animation mHideAnimation;

	private final String TAG = this.getClass().getName();

	private TextView mServiceTitleView;
	private TextView mUpdatingTitleView;
	private TextView mDiagnosticTitleView;

    private AboutFocusController mFocusController;

	public About(Activity activity, ViewGroup root)
	{
		this.mActivity = activity;
		this.mRoot = root;
        // BACK is sent through this application-wide router rather than handled here.
        mRouter = ((LauncherApp) this.mActivity.getApplication()).getRouter();
        LayoutInflater inflater = mActivity.getLayoutInflater();
        if (this.mMainView == null)
            this.mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);
        // Loads the animations and title views and creates mFocusController, so show, hide and key
        // handling rely on this having run.
        loadViews();
	}

	// UI CALLBACKS
	// show UI dialog (call from main loop, only)
	@Override
	public void show()
	{
		// Repeated show calls are ignored until hide clears the flag.
		if (this.mIsShown)
		return;
		LayoutInflater inflater = this.mActivity.getLayoutInflater();
		if (this.mMainView == null)
		this.mMainView = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_about, null);

		// Adding a view that already has a parent throws, so mIsAdded guards the add. The view may
		// still be attached from an earlier hide whose animation has not finished.
		if (!this.mIsAdded)
		{
			this.mRoot.addView(this.mMainView);
			this.mIsAdded = true;
		}
		if (this.mAppearAnimation != null)
			this.mMainView.startAnimation(this.mAppearAnimation);

		this.mIsShown = true;


		if (hasAnyUpdate())
        {
            showFragment(UPDATING_FRAGMENT, false);
            // commit() only schedules the fragment swap, so the focus changes are posted to run
            // later from the UI queue. TO_UPDATE_TAB's handler looks up the updating fragment by
            // tag to offer it focus, falling back to the UPDATE tab.
            mRoot.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mFocusController.setFocus(AboutFocusController.State.UPDATE);
                    mFocusController.setFocus(AboutFocusController.State.TO_UPDATE_TAB);
                }
            });
        }
        else
        {
            showFragment(SERVICE_FRAGMENT, false);
            // Set directly, not posted, since the service tab's handler needs no fragment lookup.
            mFocusController.setFocus(AboutFocusController.State.SERVICE);
        }
	}

	// hide UI dialog (call from main loop, only)
	@Override
	public void hide()
	{
		if (!mIsShown)
			return;

		// Cleared before any animation starts, so a second hide during the animation returns
		// early.
		mIsShown = false;

		// With an animation, detaching is left to the end listener set up in loadViews; without
		// one, the view is removed at once.
		if (mHideAnimation != null)
			mMainView.startAnimation(mHideAnimation);
		else
		{
			mRoot.removeView(this.mMainView);
			mIsAdded = false;
		}
	}

	@Override
	public boolean processKeyUp(int event)
	{
		// Back, gamepad B and Escape all send a BACK command and report the key as handled.
		switch (event)
		{
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_ESCAPE:
			{
				mRouter.putCommand(Command.BACK);
				return true;
			}

			default:
			{
                // While the tab bar holds focus, its controller's result is returned. Otherwise
                // the key goes to the fragment in ContentView if it has a focus controller, and
                // false is returned whatever that fragment does.
                if (mFocusController.hasFocus())
                {
                    return mFocusController.handleEvent(event);
                }
                else
				{
					final FragmentManager fragmentManager = mActivity.getFragmentManager();
					Fragment fragment = fragmentManager.findFragmentById(R.id.ContentView);
					if (fragment != null && fragment instanceof IHasFocusController)
						((IHasFocusController)fragment).getFocusController().handleEvent(event);
					return false;
				}
			}
		}
	}

	/**
	 * Checks the media app, then the launcher, then the firmware, and returns true at the first
	 * pending update. A missing package counts as version -1, so any higher advertised code
	 * reports an update; for example, 5 against an absent app gives true. An updater without a
	 * current version is skipped.
	 */
	private boolean hasAnyUpdate()
	{
        final LauncherApp launcherApp = (LauncherApp) this.mActivity.getApplication();

        final InstalledApplication mediaApp = InstalledApplicationsList.app(mActivity, "kz.telecom.tv_stb");
        final int installedMediaAppVersion = null == mediaApp ? -1 : mediaApp.versionCode();

        final Updater mediaAppUpdater = launcherApp.getMediaappUpdater();
        if (mediaAppUpdater.hasCurrentVersion())
        {
            if (installedMediaAppVersion < mediaAppUpdater.currentVersionCode())
                return true;
        }

        final InstalledApplication launcherApplication = InstalledApplicationsList.app(mActivity, mActivity.getPackageName());
        final int installedLauncherVersion = launcherApplication == null ? -1 : launcherApplication.versionCode();
        final Updater launcherUpdater = launcherApp.getLauncherUpdater();
        if (launcherUpdater.hasCurrentVersion())
        {
            if (installedLauncherVersion < launcherUpdater.currentVersionCode())
                return true;
        }

        if (launcherApp.getFirmwareUpdater().isReadyToUpdate())
            return true;

		return false;
	}

    /**
     * Returns early without a main view, leaving the animations, title views and mFocusController
     * null.
     */
    private void loadViews()
    {
        if (mMainView == null)
            return;

        mAppearAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_appear);

        mHideAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.window_hide);

        mHideAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                if (mRoot != null)
                {
                    // Removal is posted rather than done inside the listener, so it runs after the
                    // animation callback returns. Fragments go first, then the view, and mIsAdded
                    // is cleared so the next show attaches the view again.
                    mRoot.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeAllFragments();
                            mRoot.removeView(mMainView);
                            mIsAdded = false;
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        mServiceTitleView = mMainView.findViewById(R.id.AboutServiceTitle);
        mUpdatingTitleView = mMainView.findViewById(R.id.UpdatingTitle);
        mDiagnosticTitleView = mMainView.findViewById(R.id.DiagnosticTitle);

        mFocusController = new AboutFocusController();
    }

    /**
     * Makes only the given title focusable so it alone can take focus. Null leaves all three
     * titles unfocusable.
     */
    private void disableAndChangeFocus(TextView focusedTextView)
    {
        mServiceTitleView.setFocusable(false);
        mUpdatingTitleView.setFocusable(false);
        mDiagnosticTitleView.setFocusable(false);

        if (focusedTextView != null)
        {
            focusedTextView.setFocusable(true);
            focusedTextView.requestFocus();
        }
    }

    /**
     * Reuses a fragment already registered under the tag, or else creates one. An unknown tag
     * leaves nothing to show, so the call does nothing. replace stores the tag so later lookups by
     * tag find the fragment.
     */
    private void showFragment(String fragmentTag, boolean withTransition)
    {
        final FragmentManager fragmentManager = mActivity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null)
        {
            switch (fragmentTag)
            {
                case SERVICE_FRAGMENT:
                    fragment = new AboutServiceFragment();
                    break;
                case UPDATING_FRAGMENT:
                    fragment = new UpdatingFragment();
                    break;
                case DIAGNOSTIC_FRAGMENT:
                    fragment = new DiagnosticFragment();
                    break;
            }
        }

        if (fragment != null)
        {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.ContentView, fragment, fragmentTag);
            if (withTransition)
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The swap is scheduled by commit, not applied before this method returns.
            transaction.commit();
        }
    }

    /**
     * Each fragment found is removed in its own committed transaction, and tags with no fragment
     * are skipped.
     */
    final void removeAllFragments()
    {
        final FragmentManager fragmentManager = mActivity.getFragmentManager();
        String[] fragmentTags = new String[]
                {
                        SERVICE_FRAGMENT, UPDATING_FRAGMENT, DIAGNOSTIC_FRAGMENT
                };

        for (String fragmentTag : fragmentTags)
        {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment != null)
            {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    @Override
    public String getTag()
    {
        return this.getClass().getName();
    }

    @Override
    public BaseFocusController getFocusController()
    {
        return mFocusController;
    }

    /**
     * Inner, non-static class, so its handlers can reach the title views and showFragment of the
     * enclosing About.
     */
    public class AboutFocusController extends BaseFocusController
    {
        @Override
        public int[] getInitialState()
        {
            // The service tab is the starting state.
            return new int[]{State.SERVICE};
        }

        @Override
        public void initViewMap(Map<Integer, View> viewMap)
        {
            // TO_UPDATE_TAB gets no view. It only stands for passing focus into the updating
            // fragment.
            viewMap.put(State.SERVICE, mServiceTitleView);
            viewMap.put(State.UPDATE, mUpdatingTitleView);
            viewMap.put(State.DIAGNOSTIC, mDiagnosticTitleView);
        }

        @Override
        public void initEventHandlers(Map<Integer, IEventHandler> eventHandlers)
        {
            IEventHandler aboutService = new IEventHandler()
            {
                @Override
                public void handleEvent(int key)
                {
                    showFragment(SERVICE_FRAGMENT, true);
                }
            };

            IEventHandler updateArtifacts = new IEventHandler()
            {
                @Override
                public void handleEvent(int key)
                {
                    showFragment(UPDATING_FRAGMENT, true);
                }
            };

            IEventHandler diagnostic = new IEventHandler()
            {
                @Override
                public void handleEvent(int key)
                {
                    showFragment(DIAGNOSTIC_FRAGMENT, true);
                }
            };

            IEventHandler toUpdate = new IEventHandler()
            {
                @Override
                public void handleEvent(int key)
                {
                    FragmentManager manager = mActivity.getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag(UPDATING_FRAGMENT);

                    boolean keepFocus = false;

                    if (fragment != null && (fragment instanceof IHasFocusController))
                    {
                        // passFocusFrom reports whether the updating fragment kept focus. If the
                        // fragment is absent or does not keep focus, focus goes back to the update
                        // tab.
                        keepFocus = ((IHasFocusController)fragment).getFocusController().passFocusFrom(AboutFocusController.this);
                    }

                    if (!keepFocus)
                        setFocus(State.UPDATE);
                }
            };
            eventHandlers.put(State.SERVICE, aboutService);
            eventHandlers.put(State.UPDATE, updateArtifacts);
            eventHandlers.put(State.DIAGNOSTIC, diagnostic);
            eventHandlers.put(State.TO_UPDATE_TAB, toUpdate);
        }

        /**
         * Right cycles SERVICE, UPDATE, DIAGNOSTIC and back to SERVICE, and left goes the reverse
         * way. Down is defined only from UPDATE, into TO_UPDATE_TAB, and no row starts at
         * TO_UPDATE_TAB.
         */
        @Override
        public void initStateTable(List<TableRow> stateTable)
        {
            TableRow toUpdateFromService = new TableRow(State.SERVICE, KeyEvent.KEYCODE_DPAD_RIGHT,
                    new int[]{State.UPDATE});
            stateTable.add(toUpdateFromService);

            TableRow toDiagFromService = new TableRow(State.SERVICE, KeyEvent.KEYCODE_DPAD_LEFT,
                    new int[]{State.DIAGNOSTIC});
            stateTable.add(toDiagFromService);

            TableRow toDiagFromUpdate = new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_RIGHT,
                    new int[]{State.DIAGNOSTIC});
            stateTable.add(toDiagFromUpdate);

            TableRow toServiceFromUpdate = new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_LEFT,
                    new int[]{State.SERVICE});
            stateTable.add(toServiceFromUpdate);

            TableRow fromUpdateTabToDownloads = new TableRow(State.UPDATE, KeyEvent.KEYCODE_DPAD_DOWN,
                    new int[]{State.TO_UPDATE_TAB});
            stateTable.add(fromUpdateTabToDownloads);

            TableRow toServiceFromDiag = new TableRow(State.DIAGNOSTIC, KeyEvent.KEYCODE_DPAD_RIGHT,
                    new int[]{State.SERVICE});
            stateTable.add(toServiceFromDiag);

            TableRow toUpdateFromDiag = new TableRow(State.DIAGNOSTIC, KeyEvent.KEYCODE_DPAD_LEFT,
                    new int[]{State.UPDATE});
            stateTable.add(toUpdateFromDiag);
        }

        @Override
        public void focusPassed()
        {

        }

        /**
         * Called when the updating fragment hands focus back. The updates title becomes the single
         * focusable view and takes focus.
         */
        @Override
        public void focusReturned()
        {
            disableAndChangeFocus(mUpdatingTitleView);
        }

        /**
         * Plain int constants used as keys in the view, handler and state tables.
         */
        private abstract class State
        {
            static final int SERVICE = 0;
            static final int UPDATE = 1;
            static final int DIAGNOSTIC = 2;

            static final int TO_UPDATE_TAB = 3;
        }
    }
}
