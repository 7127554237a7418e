/*
 * Runs the launcher title screen as a table-driven state machine that checks the environment,
 * makes sure the media app is downloaded and installed, and then watches for updates. Transitions
 * are registered once in the constructor as (state, event) → (next state, handler), and handlers
 * move the machine on by posting follow-up events such as TO_READY_STATE. Events come from three
 * sources: the view's public press methods, Rx subscriptions opened in start() (environment check
 * results, a watchdog interval, app change notices), and updater streams that are subscribed only
 * while the state is READY. Screen content is pushed to the view through viewSubj, and download
 * progress through loadingSubj. start() must run before any event is produced, and stop() disposes
 * what start() opened.
 */
package tv.sybedor.mediaapp_launcher.title;

import android.content.Context;
import android.content.SharedPreferences;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.UrlQueryParamHelper;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateHelper;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.envcheck.EnvCheck;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;

public class TitleController extends StateMachine<TitleController.State, TitleController.Event> {
    /**
     * Number of consecutive environment check errors that are retried silently before an error
     * view is shown.
     */
    private static final int CHECK_ENV_ATTEMPTS = 3;

    public enum Event {
        START,
        STOP,
        WD_TIMER,
        START_CHECK_ENV,
        ENV_CHECK_OK,
        ENV_CHECK_ERROR,
        PRESS_SUBTITLE,
        PRESS_ALL_APPLICATIONS,
        TO_READY_STATE,
        TO_INSTALL_STATE,
        TO_LOADING_STATE,
        TO_CHECK_ENV_STATE,
        MEDIAAPP_UPDATER,
        LAUNCHER_UPDATER,
        FIRMWARE_UPDATER,
        GOOGLE_SERVICE_UPDATER,
        APP_MANAGER_UPDATER,
        MEDIAAPP_UPDATER_UNCHECKED,
        MEDIAAPP_UPDATER_OK,
        MEDIAAPP_UPDATER_ERROR,
        MEDIAAPP_CHANGED,
        VIEW_DID_SHOW,
        PRESS_MENU_BUT
    }

    public enum State {
        IDLE,
        CHECK_ENV,
        LOADING,
        LOADING_ERROR,
        INSTALL,
        READY,
        PAUSE
    }

    public enum ViewState {
        LAUNCHER_START,
        NO_INTERNET,
        NO_SERVICE,
        WRONG_TIME,
        LOADING,
        LOADING_ERROR,
        INSTALL,
        READY
    }

    /**
     * Period of the watchdog interval that produces WD_TIMER events.
     */
    private static final long WD_TIMER_PERIOD_MS = 15000;
    /**
     * Delay before an environment check is started, both after the start screen is shown and after
     * each failed check.
     */
    private static final long CHECK_ENV_STARTED_VALUE_MS = 5 * 1000;
    /**
     * Minimum gap since the last environment check before the watchdog starts another one; the gap
     * must be strictly greater than this value.
     */
    private static final long CHECK_ENV_READY_STATE_VALUE_MS = 30 * 1000;
    private static final String TIME_SERVER = "http://updates.example";
    private static final String MEDIAAPP_TIMESTAMP_URL = "/timestamp";

    private Router router;
    private EnvCheck envCheck;
    private Updater mediaappUpdater;
    private Updater launcherUpdater;
    private FirmwareUpdater firmwareUpdater;
    private GSUpdater googleServiceUpdater;
    private AppManagerUpdater appManagerUpdater;
    private SharedPreferences preferences;
    private AppUpdateReceiver appUpdateReceiver;
    private LauncherApp launcherApp;
    private AskUpdateHelper askUpdateHelper;
    private UrlQueryParamHelper queryParamHelper;
    private BehaviorSubject<ViewState> viewSubj;
    private BehaviorSubject<Integer> loadingSubj;
    private Disposable timerDisp;
    private Disposable envCheckDisp;
    private Disposable mediaappUpdaterDisp;
    private Disposable launcherUpdaterDisp;
    private Disposable firmwareUpdaterDisp;
    private Disposable googleServiceUpdaterDisp;
    private Disposable appManagerUpdaterDisp;
    private Disposable appLoadingDisp;
    private Disposable loadingProgressDisp;
    private Disposable mediaappDisp;
    /**
     * Wall-clock time of the last environment check; 0 until the first check, so the first
     * watchdog tick always triggers a check.
     */
    private long lastCheckTime;
    /**
     * Count of consecutive failed checks; mediaappCheckHandler resets it to 0 on a successful
     * check.
     */
    private int envCheckErrorCount = 0;

    public TitleController(Context context, AskUpdateHelper askUpdateHelper) {
        launcherApp = (LauncherApp) context.getApplicationContext();
        this.askUpdateHelper = askUpdateHelper;
        queryParamHelper = launcherApp.getQueryParamHelper();
        viewSubj = BehaviorSubject.create();
        loadingSubj = BehaviorSubject.create();
        router = launcherApp.getRouter();
        envCheck = new EnvCheck(context, TIME_SERVER + MEDIAAPP_TIMESTAMP_URL);
        mediaappUpdater = launcherApp.getMediaappUpdater();
        launcherUpdater = launcherApp.getLauncherUpdater();
        firmwareUpdater = launcherApp.getFirmwareUpdater();
        googleServiceUpdater = launcherApp.getGoogleServiceUpdater();
        appManagerUpdater = launcherApp.getAppManagerUpdater();
        preferences = launcherApp.getPreferences();
        appUpdateReceiver = launcherApp.getAppUpdateReceiver();
        lastCheckTime = 0;
        // The transition table is filled before the current state is set, so the machine starts in
        // IDLE with every transition already known.
        initStateMachineWithServer();
        setCurrentState(State.IDLE);
    }

    @Override
    public void start() {
        super.start();
        // START moves IDLE to CHECK_ENV, and startControllerHandler schedules the first check
        // after the 5 s delay.
        postEvent(Event.START);
        // result 1 means the environment check passed
        envCheckDisp = envCheck.getResult()
                .map(result -> (result == EnvCheck.RESULT_OK ? Event.ENV_CHECK_OK : Event.ENV_CHECK_ERROR))
                .subscribe(this::handleEvent, t -> {}, () -> {});
        // Emits one event every 15 s; the empty error handler means an error ends the stream
        // without being reported.
        timerDisp = Observable.interval(WD_TIMER_PERIOD_MS, TimeUnit.MILLISECONDS)
                .map(l -> Event.WD_TIMER)
                .subscribe(this::postEvent, t -> {}, () -> {});
        // Each notice from the receiver becomes MEDIAAPP_CHANGED, whatever its value; only INSTALL
        // and READY have transitions for it.
        mediaappDisp = appUpdateReceiver.getChanges()
                .subscribe(s -> postEvent(Event.MEDIAAPP_CHANGED), t -> {}, () -> {});
    }

    @Override
    public void stop() {
        // STOP is posted after super.stop(), and then the three subscriptions from start() are
        // disposed; updater subscriptions are disposed when stateChanged leaves READY.
        super.stop();
        postEvent(Event.STOP);
        unsubscribe(envCheckDisp);
        unsubscribe(timerDisp);
        unsubscribe(mediaappDisp);
    }

    @Override
    public void stateChanged(State oldState, State newState) {
        // Updater results matter only in READY, so entering READY opens the five updater
        // subscriptions and moving to any other state disposes them.
        if (newState == State.READY) {
            subscribeToUpdaters();
        } else {
            unsubscribeFromUpdaters();
        }
    }

    public Observable<ViewState> getViewState() {
        // A BehaviorSubject replays the latest view state, so a view that subscribes late still
        // sees the current screen.
        return viewSubj;
    }

    public Observable<Integer> getLoadingProgress() {
        // Only the subject current at call time is returned; finishLoadingHandler completes it and
        // replaces it, so a caller must call this again to see progress from a later download.
        return loadingSubj;
    }

    public void pressSubTitle() {
        postEvent(Event.PRESS_SUBTITLE);
    }

    public void pressAllApplications() {
        postEvent(Event.PRESS_ALL_APPLICATIONS);
    }

    public void viewDidShow() {
        postEvent(Event.VIEW_DID_SHOW);
    }

    private boolean isMediaappInstalled() {
        // The app counts as installed when the installed list returns a non-null entry for this
        // package.
        return InstalledApplicationsList.app(launcherApp, "kz.telecom.tv_stb") != null;
    }

    private void unsubscribeFromUpdaters() {
        unsubscribe(mediaappUpdaterDisp);
        unsubscribe(launcherUpdaterDisp);
        unsubscribe(firmwareUpdaterDisp);
        unsubscribe(googleServiceUpdaterDisp);
        unsubscribe(appManagerUpdaterDisp);
    }

    private void subscribeToUpdaters() {
        mediaappUpdaterDisp = mediaappUpdater.getResult()
                .subscribe(ok -> postEvent(Event.MEDIAAPP_UPDATER), t -> {}, () -> {});
        launcherUpdaterDisp = launcherUpdater.getResult()
                .subscribe(ok -> postEvent(Event.LAUNCHER_UPDATER), t -> {}, () -> {});
        firmwareUpdaterDisp = firmwareUpdater.getResult()
                .subscribe(ok -> postEvent(Event.FIRMWARE_UPDATER), t -> {}, () -> {});
        googleServiceUpdaterDisp = googleServiceUpdater.isReadyToUpdate()
                .subscribe(ok -> postEvent(Event.GOOGLE_SERVICE_UPDATER), t -> {}, () -> {});
        appManagerUpdaterDisp = appManagerUpdater.isReadyToUpdate()
                .subscribe(ok -> postEvent(Event.APP_MANAGER_UPDATER), t -> {}, () -> {});
    }

    private void unsubscribe(Disposable disp) {
        // Every Disposable field stays null until its first subscription, so null is accepted and
        // skipped, as are already disposed ones.
        if (disp != null && !disp.isDisposed()) {
            disp.dispose();
        }
    }

    private void initStateMachineWithoutServer() {
        addState(State.IDLE, Event.START, State.READY, readyStateWithoutServerHandler);
        addState(State.READY, Event.PRESS_SUBTITLE, State.READY, showMediaappHandler);
        addState(State.READY, Event.PRESS_ALL_APPLICATIONS, State.READY, allApplicationsHandler);
        addState(State.READY, Event.STOP, State.IDLE, null);
    }

    private void initStateMachineWithServer() {
        // Summary of the main path: IDLE to CHECK_ENV on START; from CHECK_ENV a good check leads
        // to READY, INSTALL or LOADING; LOADING leads to INSTALL or LOADING_ERROR; INSTALL leads
        // to READY once the app is present; READY falls back to CHECK_ENV on a failed recheck or
        // when the app disappears.
        addState(State.IDLE, Event.START, State.CHECK_ENV, startControllerHandler);
        addState(State.CHECK_ENV, Event.START_CHECK_ENV, State.CHECK_ENV, envCheckHandler);
        addState(State.CHECK_ENV, Event.ENV_CHECK_OK, State.CHECK_ENV, mediaappCheckHandler);
        addState(State.CHECK_ENV, Event.ENV_CHECK_ERROR, State.CHECK_ENV, errorHandler);
        addState(State.CHECK_ENV, Event.WD_TIMER, State.CHECK_ENV, wdTimerHandler);
        addState(State.CHECK_ENV, Event.PRESS_SUBTITLE, State.CHECK_ENV, fixErrorHandler);
        addState(State.CHECK_ENV, Event.PRESS_ALL_APPLICATIONS, State.CHECK_ENV, allApplicationsHandler);
        addState(State.CHECK_ENV, Event.TO_READY_STATE, State.READY, null);
        addState(State.CHECK_ENV, Event.TO_INSTALL_STATE, State.INSTALL, null);
        addState(State.CHECK_ENV, Event.TO_LOADING_STATE, State.LOADING, startLoadingHandler);
        addState(State.LOADING, Event.WD_TIMER, State.LOADING, loadingTimerHandler);
        addState(State.LOADING, Event.MEDIAAPP_UPDATER_OK, State.LOADING, loadingProgressHandler);
        addState(State.LOADING, Event.MEDIAAPP_UPDATER_ERROR, State.LOADING_ERROR, loadingErrorHandler);
        addState(State.LOADING, Event.TO_INSTALL_STATE, State.INSTALL, finishLoadingHandler);
        // Pressing the subtitle on the loading error screen restarts the whole flow from the start
        // screen and a fresh delayed check.
        addState(State.LOADING_ERROR, Event.PRESS_SUBTITLE, State.CHECK_ENV, startControllerHandler);
        addState(State.LOADING_ERROR, Event.PRESS_ALL_APPLICATIONS, State.LOADING_ERROR, allApplicationsHandler);
        addState(State.INSTALL, Event.PRESS_SUBTITLE, State.INSTALL, startInstallingHandler);
        addState(State.INSTALL, Event.PRESS_ALL_APPLICATIONS, State.INSTALL, allApplicationsHandler);
        addState(State.INSTALL, Event.WD_TIMER, State.INSTALL, installTimerHandler);
        addState(State.INSTALL, Event.MEDIAAPP_CHANGED, State.INSTALL, checkMediaappHandler);
        addState(State.INSTALL, Event.TO_READY_STATE, State.READY, null);
        addState(State.READY, Event.PRESS_SUBTITLE, State.READY, showMediaappHandler);
        addState(State.READY, Event.PRESS_ALL_APPLICATIONS, State.READY, allApplicationsHandler);
        addState(State.READY, Event.WD_TIMER, State.READY, wdTimerHandler);
        addState(State.READY, Event.MEDIAAPP_UPDATER, State.READY, mediaappUpdaterHandler);
        addState(State.READY, Event.LAUNCHER_UPDATER, State.READY, launcherUpdaterHandler);
        addState(State.READY, Event.FIRMWARE_UPDATER, State.READY, firmwareUpdaterHandler);
        addState(State.READY, Event.GOOGLE_SERVICE_UPDATER, State.READY, googleServiceUpdaterHandler);
        addState(State.READY, Event.APP_MANAGER_UPDATER, State.READY, appManagerUpdaterHandler);
        // A failed background check in READY leaves READY, which also disposes the updater
        // subscriptions through stateChanged.
        addState(State.READY, Event.ENV_CHECK_ERROR, State.CHECK_ENV, errorHandler);
        addState(State.READY, Event.MEDIAAPP_CHANGED, State.READY, recheckMediaappHandler);
        addState(State.READY, Event.TO_CHECK_ENV_STATE, State.CHECK_ENV, startControllerHandler);
        addState(State.READY, Event.VIEW_DID_SHOW, State.READY, viewDidShowHandler);
    }

    private final IEventHandler<Event> readyStateWithoutServerHandler = ev -> {
            viewSubj.onNext(ViewState.READY);
    };

    private final IEventHandler<Event> startControllerHandler = ev -> {
        // Shows the start screen and waits 5 s before the first check; START_CHECK_ENV is then
        // handled by envCheckHandler.
        viewSubj.onNext(ViewState.LAUNCHER_START);
        postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
    };

    private final IEventHandler<Event> envCheckHandler = ev -> {
        checkEnvironment();
    };

    private final IEventHandler<Event> mediaappCheckHandler = ev -> {
        // A successful check clears the error count, so a later error begins a new run of silent
        // retries.
        envCheckErrorCount = 0;
        queryParamHelper.updateFirstLaunchTime(preferences, envCheck.timestamp());
        // Branch order matters: an installed app goes straight to READY, a downloaded current
        // version goes to INSTALL, and anything else starts the download in LOADING.
        if (isMediaappInstalled()) {
            viewSubj.onNext(ViewState.READY);
            postEvent(Event.TO_READY_STATE);
        } else if (mediaappUpdater.hasCurrentVersion()) {
            viewSubj.onNext(ViewState.INSTALL);
            postEvent(Event.TO_INSTALL_STATE);
        } else {
            viewSubj.onNext(ViewState.LOADING);
            postEvent(Event.TO_LOADING_STATE);
        }
    };

    private final IEventHandler<Event> showMediaappHandler = ev -> {
        router.putCommand(Command.MEDIAAPP);
    };

    private final IEventHandler<Event> allApplicationsHandler = ev -> {
        router.putCommand(Command.ALL_APPLICATIONS);
    };

    private final IEventHandler<Event> errorHandler = ev -> {
        // A retry is scheduled on every error, including the ones that show an error screen, so
        // checking keeps going until one passes.
        postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
        // With a limit of 3 the count goes 0→1, 1→2 and 2→3 on the first three errors with no view
        // change; the fourth consecutive error finds 3 and shows the matching error view.
        if (envCheckErrorCount < CHECK_ENV_ATTEMPTS) {
            envCheckErrorCount += 1;
            return;
        }
        // env check result codes: 2 - wrong time, 3 - no internet, 4 - no service
        switch (envCheck.result()) {
            case EnvCheck.RESULT_WRONG_TIME:
                viewSubj.onNext(ViewState.WRONG_TIME);
                break;
            case EnvCheck.RESULT_NO_INTERNET:
                viewSubj.onNext(ViewState.NO_INTERNET);
                break;
            case EnvCheck.RESULT_NO_SERVICE:
                viewSubj.onNext(ViewState.NO_SERVICE);
                break;
            default:
                break;
        }
    };

    private final IEventHandler<Event> fixErrorHandler = ev -> {
        // Reacts to the last check result: the first two cases open the matching system settings,
        // and the no-service case restarts the countdown.
        switch (envCheck.result()) {
            case EnvCheck.RESULT_WRONG_TIME:
                router.putCommand(Command.TIME_SETTINGS);
                break;
            case EnvCheck.RESULT_NO_INTERNET:
                router.putCommand(Command.NETWORK_SETTINGS);
                break;
            case EnvCheck.RESULT_NO_SERVICE:
                viewSubj.onNext(ViewState.LAUNCHER_START);
                // Pending START_CHECK_ENV events are removed first, so repeated presses leave only
                // one check queued, 5 s after the latest press.
                removeEvents(Event.START_CHECK_ENV);
                postEventDelayed(Event.START_CHECK_ENV, CHECK_ENV_STARTED_VALUE_MS);
                break;
            default:
                break;
        }
    };

    private final IEventHandler<Event> mediaappUpdaterHandler = ev -> {
        // Each updater handler asks askUpdateHelper first, so an updater result alone does not
        // open a prompt.
        if (askUpdateHelper.needUpdateMediaapp()) {
            queryParamHelper.updateMediaappParameters(launcherApp);
            router.putCommand(Command.ASK_UPDATE_MEDIAAPP);
        }
    };

    private final IEventHandler<Event> launcherUpdaterHandler = ev -> {
        if (askUpdateHelper.needUpdateLauncher()) {
            queryParamHelper.updateMediaappParameters(launcherApp);
            router.putCommand(Command.ASK_UPDATE_LAUNCHER);
        }
    };

    private final IEventHandler<Event> firmwareUpdaterHandler = ev -> {
        if (askUpdateHelper.needUpdateFirmware()) {
            queryParamHelper.updateFirmwareParameters(launcherApp);
            router.putCommand(Command.ASK_UPDATE_FIRMWARE);
        }
    };

    private final IEventHandler<Event> googleServiceUpdaterHandler = ev -> {
        // This handler and the next one query readiness directly and return early when it is
        // false, so the emission that posted the event is not relied on.
        if (!googleServiceUpdater.isReadyToUpdateBlocking()) { return; }
        if (askUpdateHelper.needUpdateGoogleServices()) {
            router.putCommand(Command.ASK_UPDATE_GOOGLE_SERVICES);
        }
    };

    private final IEventHandler<Event> appManagerUpdaterHandler = ev -> {
        if (!appManagerUpdater.isReadyToUpdateBlocking()) { return; }
        router.putCommand(Command.UPDATE_APP_MANAGER);
    };

    private final IEventHandler<Event> wdTimerHandler = ev -> {
        // Ticks come every 15 s but the gap must exceed 30 s: with a check at 100000 ms, ticks at
        // 115000 (gap 15000) and 130000 (gap 30000) do nothing, and the tick at 145000 (gap 45000)
        // checks again.
        long difMs = System.currentTimeMillis() - lastCheckTime;
        // A zero or negative gap means the clock went back or has not moved, so the reference time
        // is reset rather than checking at once.
        if (difMs <= 0) {
            lastCheckTime = System.currentTimeMillis();
        } else if (difMs > CHECK_ENV_READY_STATE_VALUE_MS) {
            checkEnvironment();
        }
    };

    private final IEventHandler<Event> startLoadingHandler = ev -> {
        // Entering LOADING can happen again after a retry from LOADING_ERROR, so the old result
        // subscription is disposed before a new one is made.
        viewSubj.onNext(ViewState.LOADING);
        mediaappUpdater.resetResult();
        unsubscribe(appLoadingDisp);
        // updater result codes: 2 - done, 3 and 5 - failed, others - still in progress
        appLoadingDisp = mediaappUpdater.getResult()
                .map(result -> {
                    switch (result.intValue()) {
                        case Updater.UPDATE_RESULT_NEW_VERSION: return Event.MEDIAAPP_UPDATER_OK;
                        case Updater.UPDATE_RESULT_INTERNET_FAILURE:
                        case Updater.UPDATE_RESULT_SIGNATURE_FAILURE: return Event.MEDIAAPP_UPDATER_ERROR;
                        default: return Event.MEDIAAPP_UPDATER_UNCHECKED;
                    }
                })
                .subscribe(this::postEvent, t -> {}, () -> {});

        // Progress is sampled every 500 ms on the computation scheduler, and only the latest value
        // of each window is forwarded to loadingSubj on the main thread.
        unsubscribe(loadingProgressDisp);
        loadingProgressDisp = mediaappUpdater.getProgress()
                .sample(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(progress -> loadingSubj.onNext(progress));

        // The download check starts only after both subscriptions exist, so results and progress
        // from it reach the subscribers.
        mediaappUpdater.checkUpdate();
    };

    private final IEventHandler<Event> finishLoadingHandler = ev -> {
        // Runs on LOADING → INSTALL and stops forwarding download results and progress.
        unsubscribe(appLoadingDisp);
        unsubscribe(loadingProgressDisp);
        // A new subject replaces the completed one, so LOADING entered again gets its progress.
        loadingSubj.onComplete();
        loadingSubj = BehaviorSubject.create();
    };

    private final IEventHandler<Event> loadingProgressHandler = ev -> {
        // MEDIAAPP_UPDATER_OK alone does not change the state; the move to INSTALL waits until the
        // updater reports a current version.
        if (mediaappUpdater.hasCurrentVersion()) {
            viewSubj.onNext(ViewState.INSTALL);
            postEvent(Event.TO_INSTALL_STATE);
        }
    };

    private final IEventHandler<Event> loadingErrorHandler = ev -> {
        viewSubj.onNext(ViewState.LOADING_ERROR);
    };

    private final IEventHandler<Event> startInstallingHandler = ev -> {
        // A press does nothing until a current version exists to install.
        if (mediaappUpdater.hasCurrentVersion()) {
            router.putCommand(Command.INSTALL_MEDIAAPP);
        }
    };

    private final IEventHandler<Event> checkMediaappHandler = ev -> {
        // Called when the receiver reports a change while in INSTALL, so the screen turns to READY
        // as soon as installation completes.
        if (isMediaappInstalled()) {
            viewSubj.onNext(ViewState.READY);
            postEvent(Event.TO_READY_STATE);
        }
    };

    private final IEventHandler<Event> loadingTimerHandler = ev -> { };

    private final IEventHandler<Event> installTimerHandler = ev -> {
        // The watchdog repeats the installed check every 15 s while in INSTALL, so READY is
        // reached even without a change notice.
        if (isMediaappInstalled()) {
            viewSubj.onNext(ViewState.READY);
            postEvent(Event.TO_READY_STATE);
        }
    };

    private final IEventHandler<Event> recheckMediaappHandler = ev -> {
        // If the app disappears while in READY, the flow goes back to the start screen and a new
        // environment check.
        if (!isMediaappInstalled()) {
            postEvent(Event.TO_CHECK_ENV_STATE);
        }
    };

    private final IEventHandler<Event> viewDidShowHandler = ev -> {
        // Runs the five update checks in a fixed order each time the view reports it is shown,
        // each still gated by its own conditions, so pending prompts are offered without waiting
        // for a new updater emission.
        mediaappUpdaterHandler.handleEvent(ev);
        launcherUpdaterHandler.handleEvent(ev);
        firmwareUpdaterHandler.handleEvent(ev);
        googleServiceUpdaterHandler.handleEvent(ev);
        appManagerUpdaterHandler.handleEvent(ev);
    };

    private void checkEnvironment() {
        // The time is recorded before the check begins, so the watchdog counts its gap from the
        // start of this check, not from its result.
        lastCheckTime = System.currentTimeMillis();
        envCheck.check();
    }

}
