/*
 * Runs the launcher's one screen. onCreate builds the background, registers app-wide receivers,
 * schedules nine periodic update and check tasks, attaches this activity to the shared Router and
 * then posts the TITLE command. handleCommand, the INavigator callback, turns each Command into a
 * push, hide or pop on the FragmentViewManager singleton, or into an install or a system settings
 * screen. The ask-update helpers open an AskUpdate dialog only when Title is on top and the
 * matching updater reports work to do. onDestroy undoes the registrations made in onCreate and
 * cancels the pending one-time run.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.ui.About;
import tv.sybedor.mediaapp_launcher.adb_checker.ADBChecker;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.AllApplications;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdate;
import tv.sybedor.mediaapp_launcher.ask_update.AskUpdateHelper;
import tv.sybedor.mediaapp_launcher.backgrounds.Background;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.common.INavigator;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.scheduler.IScheduler;
import tv.sybedor.mediaapp_launcher.scheduler.Task;
import tv.sybedor.mediaapp_launcher.title.Title;
import tv.sybedor.mediaapp_launcher.title.TitleController;

/**
 * Implements INavigator so the Router, once this activity is attached to it in onCreate, can hand
 * commands to handleCommand.
 */
public class MainActivity extends Activity
        implements INavigator {

    private static final String TAG = MainActivity.class.getName();

    /**
     * Top container that every view and dialog is drawn into; it also queues the delayed title
     * command and the delayed one-time run.
     */
    private ViewGroup root;
    /**
     * Process-wide singleton, cleared both in onCreate and in onDestroy so that this activity
     * starts and ends with an empty view stack.
     */
    private FragmentViewManager viewManager;
    private Router router;
    private Background background;
    private IScheduler scheduler;
    private ViewGroup screenLogPlace;
    private ScreenLog screenLog;
    /**
     * One helper shared by the title controller and by every AskUpdate dialog this activity opens.
     */
    private AskUpdateHelper askUpdateHelper;

    /**
     * Starts as an empty disposable so onDestroy has an object to dispose even if onCreate never
     * reached the subscription.
     */
    private Disposable appReceiverDisp = Disposables.empty();
    /**
     * Kept as a field because removeCallbacks in onDestroy only cancels the exact Runnable
     * instance that was posted.
     */
    private final Runnable startOneTimeAllTask = () -> scheduler.startOneTimeAll();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_sybedor_mediaapp_launcher_main);

        // The application object must be a LauncherApp, or this cast throws ClassCastException.
        LauncherApp app = (LauncherApp) getApplicationContext();
        // Both receivers are registered with this activity and unregistered with it again in
        // onDestroy.
        app.getIconStore().registerReceiver(this);
        app.getNetworkStateObserver().register(this);

        root = findViewById(R.id.Root);

        screenLogPlace = findViewById(R.id.ScreenLogPlace);
        ScreenLog.message("MainActivity", "Starting log...");

        // 2. Load background
        background = new Background(this);
        background.show(root);

        // 3. Init Ask Update
        askUpdateHelper = new AskUpdateHelper(app);

        // 4. Prepare Views
        viewManager = FragmentViewManager.getInstance();
        viewManager.clear();

        // 5. Prepare background tasks
        scheduler = app.getScheduler();
        // Registered before addTasksAndStartAll adds and starts the tasks; paired with unregister
        // in onDestroy.
        scheduler.register();
        addTasksAndStartAll();

        // 6. Init componenets
        NetworkStateObserver networkObserver = app.getNetworkStateObserver();
        AppFilterController appFilterController = app.getAppFilterController();
        // A first filter update runs here; the scheduled APP_FILTER task repeats it later.
        appFilterController.updateAtFirstTime(this, networkObserver);

        // 7. Prepare Router
        router = app.getRouter();
        // Attaches this activity as the navigator before any command is posted below.
        router.attach(this);

        // The TITLE command waits 200 ms on the root view's queue, so it runs after onCreate has
        // returned rather than inside it.
        root.postDelayed(() -> router.putCommand(Command.TITLE), 200);

        // Every change report triggers a blacklist uninstall pass, while errors and completion are
        // ignored. The subscription lives until onDestroy disposes it.
        appReceiverDisp = app.getAppUpdateReceiver().getChanges()
                .subscribe(report -> uninstallBlacklistApps(), e -> {}, () -> {});
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a MAIN intent, such as the one delivered when the running launcher is brought back
        // with Home, pops About; every other intent is ignored.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            // Pop About Activity on top
            if (viewManager.isItTop(About.class.getName())) {
                this.router.putCommand(tv.sybedor.mediaapp_launcher.common.Command.BACK);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LauncherApp app = (LauncherApp) getApplicationContext();
        app.getAppFilterController().releaseResources();
        app.getIconStore().unregisterReceiver(this);
        app.getNetworkStateObserver().unregister(this);
        viewManager.clear();
        scheduler.unregister();
        // Drops the 60-second one-time run if the activity is destroyed before it fires.
        root.removeCallbacks(startOneTimeAllTask);
        appReceiverDisp.dispose();
    }

    /**
     * Forwards every key release to the view manager and always returns true, so no key-up reaches
     * the default Activity handling.
     */
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        FragmentViewManager.getInstance().onKeyUp(keyCode, event);
        return true;
    }

    /**
     * The switch has no default branch, so any Command not listed here does nothing.
     */
    @Override
    public void handleCommand(tv.sybedor.mediaapp_launcher.common.Command command) {
        LauncherApp app = (LauncherApp) getApplicationContext();
        FragmentViewManager manager = FragmentViewManager.getInstance();
        switch (command) {
            // Each TITLE command adds a new Title with a fresh controller on top of the stack.
            case TITLE: {
                TitleController titleController = new TitleController(getApplicationContext(), askUpdateHelper);
                manager.add(new Title(this, root, titleController));
                break;
            }
            case MEDIAAPP: {
                // Starts the media app package directly; nothing is pushed on the view manager.
                InstalledApplicationsList.launch(this, MediaAppPackage.PACKAGE);
                break;
            }

            case ALL_APPLICATIONS: {
                manager.add(new AllApplications(this, MediaAppPackage.PACKAGE, root));
                break;
            }

            case ABOUT: {
                About about = new About(this, root);
                // Removes the current top view, then adds About through hideAndAdd. Opening About
                // also starts every scheduler task once, right away.
                manager.remove();
                manager.hideAndAdd(about);
                scheduler.startOneTimeAll();
                break;
            }

            case INSTALL_MEDIAAPP:
            case UPDATE_MEDIAAPP: {
                // Install and update of the media app share one path: the updater builds the
                // install intent and a SilentInstall view is pushed to carry it.
                Intent updateIntent = app.getMediaappUpdater().prepareData();
                manager.add(new SilentInstall(this, updateIntent, root));
                break;
            }

            case NETWORK_SETTINGS: {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                break;
            }

            case TIME_SETTINGS: {
                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                startActivity(intent);
                break;
            }
            case ASK_UPDATE_MEDIAAPP: {
                askUpdateMediaapp();
                break;
            }
            case ASK_UPDATE_LAUNCHER: {
                askUpdateLauncher();
                break;
            }
            case ASK_UPDATE_FIRMWARE: {
                askUpdateFirmware();
                break;
            }
            case ASK_UPDATE_GOOGLE_SERVICES: {
                askUpdateGoogleServices();
                break;
            }

            case UPDATE_LAUNCHER: {
                Intent updateIntent = app.getLauncherUpdater().prepareData();
                manager.add(new SilentInstall(this, updateIntent, root));
                break;
            }
            case UPDATE_FIRMWARE: {
                // Firmware gets no SilentInstall view; the activity is handed to the firmware
                // updater, which starts the update itself.
                app.getFirmwareUpdater().startUpdate(this);
                break;
            }
            case UPDATE_GOOGLE_SERVICES: {
                Intent updateIntent = app.getGoogleServiceUpdater().prepareData();
                manager.add(new SilentInstall(this, updateIntent, root));
                break;
            }

            case UPDATE_APP_MANAGER: {
                AppManagerUpdater updater = app.getAppManagerUpdater();
                Intent updateIntent = updater.prepareData();
                // If prepareData returns null, nothing is shown. Otherwise resetUpdateState is
                // handed to SilentInstall as its finish task.
                if (updateIntent != null) {
                    Runnable finishTask = () -> updater.resetUpdateState();
                    manager.add(new SilentInstall(this, updateIntent, root, finishTask));
                }
                break;
            }

            case BACK: {
                manager.remove();
                break;
            }
            case CLOSE_ASK_UPDATE: {
                // Checks the top first, so a dialog that has already closed does not cause some
                // other view to be popped.
                if (manager.isItTop(AskUpdate.class.getName())) {
                    router.putCommand(Command.BACK);
                }
                break;
            }
            case TO_ROOT: {
                manager.toRoot();
                break;
            }
        }
    }

    /**
     * Builds nine tasks with unique ids 1 to 9, registers them, starts their periodic runs, runs
     * APP_FILTER and ADB_CHECKER once at once, and posts a run of every task once after 60 * 1000
     * = 60000 ms.
     */
    private void addTasksAndStartAll() {
        LauncherApp launcherApp = (LauncherApp) getApplicationContext();

        // Update settings
        UpdateTaskSettings updateTaskSettings = new UpdateTaskSettings();

        // Launcher update task
        Updater launcherUpdater = launcherApp.getLauncherUpdater();
        // Periods and offsets are in minutes, read from UpdateTaskSettings; taskWork is the
        // callback the scheduler runs for the task.
        Task launcherUpdateTask = new Task.Builder()
                .id(1)
                .name("LAUNCHER_TASK")
                .period(updateTaskSettings.launcherUpdaterIntervalMinutes)
                .offset(updateTaskSettings.launcherUpdaterOffsetMinutes)
                .taskWork(launcherUpdater::checkUpdate)
                .build();

        // Mediaapp update task
        Updater mediaappUpdater = launcherApp.getMediaappUpdater();
        Task mediaappUpdateTask = new Task.Builder()
                .id(2)
                .name("MEDIAAPP_TASK")
                .period(updateTaskSettings.mediaappUpdaterIntervalMinutes)
                .offset(updateTaskSettings.mediaappUpdaterOffsetMinutes)
                .taskWork(mediaappUpdater::checkUpdate)
                .build();

        // Firmware update task
        FirmwareUpdater firmwareUpdater = launcherApp.getFirmwareUpdater();
        Task firmwareUpdateTask = new Task.Builder()
                .id(3)
                .name("FIRMWARE_TASK")
                .period(updateTaskSettings.firmwareUpdaterIntervalMinutes)
                .offset(updateTaskSettings.firmwareUpdaterOffsetMinutes)
                .taskWork(firmwareUpdater::checkUpdate)
                .build();

        // .. Background update task
        Task backgroundUpdateTask = new Task.Builder()
                .id(4)
                .name("BACKGROUNDS_TASK")
                .period(updateTaskSettings.backgroundUpdaterIntervalMinutes)
                .offset(updateTaskSettings.backgroundUpdaterOffsetMinutes)
                .taskWork(background::checkUpdate)
                .build();

        // Speed test task
        SpeedTestController speedTestController = launcherApp.getSpeedTestController();
        Task speedTestTask = new Task.Builder()
                .id(5)
                .name("SPEED_TESTS")
                .period(updateTaskSettings.speedTestUpdaterIntervalMinutes)
                .offset(updateTaskSettings.speedTestUpdaterOffsetMinutes)
                .taskWork(speedTestController::checkUpdate)
                .build();

        // .. Update App's filter
        AppFilterController appFilterController = launcherApp.getAppFilterController();
        Task updateAppFilterTask = new Task.Builder()
                .id(6)
                .name("APP_FILTER")
                .period(updateTaskSettings.appFilterUpdaterIntervalMinutes)
                .offset(updateTaskSettings.appFilterUpdaterOffsetMinutes)
                .taskWork(() -> {
                    // The context is fetched each time the task runs, not captured when the task
                    // is built.
                    Context context = this.getApplicationContext();
                    appFilterController.updateAppFilter(context);
                })
                .build();

        GSUpdater googleServiceUpdater = launcherApp.getGoogleServiceUpdater();
        Task googleServiceTask = new Task.Builder()
                .id(7)
                .name("GOOGLE_SERVICE_TASK")
                .period(updateTaskSettings.launcherUpdaterIntervalMinutes)
                .offset(updateTaskSettings.launcherUpdaterOffsetMinutes)
                .taskWork(googleServiceUpdater::checkUpdate)
                .build();

        AppManagerUpdater appManagerUpdater = launcherApp.getAppManagerUpdater();
        Task appManagerTask = new Task.Builder()
                .id(8)
                .name("APP_MANAGER_TASK")
                .period(updateTaskSettings.launcherUpdaterIntervalMinutes)
                .offset(updateTaskSettings.launcherUpdaterOffsetMinutes)
                .taskWork(appManagerUpdater::checkUpdate)
                .build();

        ADBChecker adbChecker = launcherApp.getAdbChecker();
        Task adbCheckerTask = new Task.Builder()
                .id(9)
                .name("ADB_CHECKER_TASK")
                .period(updateTaskSettings.launcherUpdaterIntervalMinutes)
                .offset(updateTaskSettings.launcherUpdaterOffsetMinutes)
                .taskWork(adbChecker::checkUpdate)
                .build();

        // Register tasks and run
        scheduler.addTask(updateAppFilterTask);
        scheduler.addTask(launcherUpdateTask);
        scheduler.addTask(mediaappUpdateTask);
        scheduler.addTask(firmwareUpdateTask);
        scheduler.addTask(backgroundUpdateTask);
        scheduler.addTask(speedTestTask);
        scheduler.addTask(googleServiceTask);
        scheduler.addTask(appManagerTask);
        scheduler.addTask(adbCheckerTask);

        // startAll begins the periodic runs; the two startOneTime calls then run the filter and
        // the ADB check right away as well.
        scheduler.startAll();
        scheduler.startOneTime(updateAppFilterTask);
        scheduler.startOneTime(adbCheckerTask);
        // Every task gets one more run 60 seconds later, through the Runnable field that onDestroy
        // can cancel.
        root.postDelayed(startOneTimeAllTask, 60 * 1000);
    }

    /**
     * Unlike the media app and launcher checks, no version comparison happens here; the Title
     * check and isForcedUpdate alone decide the dialog.
     */
    private void askUpdateGoogleServices() {
        // Each ask-update method returns silently unless Title is on top, so no update dialog
        // opens over About, an install view or another dialog.
        if (!viewManager.isItTop(Title.class.getName())) {
            return;
        }

        LauncherApp app = (LauncherApp) getApplication();
        GSUpdater googleServiceUpdater = app.getGoogleServiceUpdater();
        // Dialog id: 8 for a forced update, 7 otherwise
        int id = googleServiceUpdater.isForcedUpdate() ? AskUpdate.MODE_GOOGLE_SERVICE_FORCED : AskUpdate.MODE_GOOGLE_SERVICE_DELAY;
        AskUpdate askUpdate = new AskUpdate(this, id, root, askUpdateHelper);
        viewManager.hideAndAdd(askUpdate);
    }

    /**
     * Opens the dialog only when the updater knows both a minimum supported version and a current
     * version, and the installed media app is older than current. Example: installed 120 and
     * current 125 gives a dialog; installed 125, or no installed app, returns.
     */
    private void askUpdateMediaapp() {
        if (!viewManager.isItTop(Title.class.getName())) {
            return;
        }

        LauncherApp app = (LauncherApp) getApplication();
        Updater mediaappUpdater = app.getMediaappUpdater();

        if (!mediaappUpdater.hasMinSupportedVersionCode()) {
            return;
        }

        if (!mediaappUpdater.hasCurrentVersion()) {
            return;
        }

        InstalledApplication installedMediaapp =
                InstalledApplicationsList.app(this, MediaAppPackage.PACKAGE);
        if (installedMediaapp == null) {
            return;
        }

        if (installedMediaapp.versionCode() >= mediaappUpdater.currentVersionCode()) {
            return;
        }

        // The forced flag chooses between the forced and delay modes of AskUpdate.
        int id = mediaappUpdater.isForcedUpdate() ? AskUpdate.MODE_FORCED : AskUpdate.MODE_DELAY;
        AskUpdate askUpdate = new AskUpdate(this, id, root, askUpdateHelper);
        viewManager.hideAndAdd(askUpdate);
    }

    /**
     * Same checks as askUpdateMediaapp, but the installed version is read for this launcher's own
     * package.
     */
    private void askUpdateLauncher() {
        if (!viewManager.isItTop(Title.class.getName())) {
            return;
        }

        LauncherApp app = (LauncherApp) getApplication();
        Updater launcherUpdater = app.getLauncherUpdater();

        if (!launcherUpdater.hasMinSupportedVersionCode()) {
            return;
        }

        if (!launcherUpdater.hasCurrentVersion()) {
            return;
        }

        InstalledApplication installedLauncher =
                InstalledApplicationsList.app(this, getPackageName());
        if (installedLauncher == null) {
            return;
        }

        if (installedLauncher.versionCode() >= launcherUpdater.currentVersionCode()) {
            return;
        }

        int id = launcherUpdater.isForcedUpdate() ? AskUpdate.MODE_LAUNCHER_FORCED : AskUpdate.MODE_LAUNCHER_DELAY;
        AskUpdate askUpdate = new AskUpdate(this, id, root, askUpdateHelper);
        viewManager.hideAndAdd(askUpdate);
    }

    /**
     * Firmware has no version comparison here: the updater must report that it is ready and that a
     * user dialog is wanted.
     */
    private void askUpdateFirmware() {
        if (!viewManager.isItTop(Title.class.getName())) {
            return;
        }

        LauncherApp app = (LauncherApp) getApplication();
        FirmwareUpdater firmwareUpdater = app.getFirmwareUpdater();

        if (!firmwareUpdater.isReadyToUpdate()) {
            return;
        }

        if (!firmwareUpdater.hasUserDialog()) {
            return;
        }

        int id = firmwareUpdater.isForcedUpdate() ? AskUpdate.MODE_FIRMWARE_FORCED : AskUpdate.MODE_FIRMWARE_DELAY;
        AskUpdate askUpdate = new AskUpdate(this, id, root, askUpdateHelper);
        viewManager.hideAndAdd(askUpdate);
    }

    /**
     * Runs for each app update report and passes the application object as the context for the
     * uninstall pass.
     */
    private void uninstallBlacklistApps() {
        LauncherApp app = (LauncherApp) getApplicationContext();
        AppFilterController appFilterController = app.getAppFilterController();
        appFilterController.uninstallAppsFromBlacklist(app);
    }
}
