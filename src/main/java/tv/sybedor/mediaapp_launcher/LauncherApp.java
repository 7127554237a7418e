/*
 * Application subclass that builds one shared instance of each launcher service in onCreate and
 * hands it out through a getter, so other components reach the services through the Application
 * object. One OkHttpClient is created first and passed to the firmware updater, the BaseLoader,
 * the app manager updater, the ADB checker and later the speed-test loader. One AssetLoader and
 * one BaseLoader are shared by the four components that take a settings object, each with its own
 * base URL, the files directory and a .der file name. Only the speed-test controller is built
 * lazily, on first request.
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTester;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsCache;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestsLoader;
import tv.sybedor.mediaapp_launcher.adb_checker.ADBChecker;
import tv.sybedor.mediaapp_launcher.adb_checker.ADBCheckerSettings;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdater;
import tv.sybedor.mediaapp_launcher.app_manager.AppManagerUpdaterSettings;
import tv.sybedor.mediaapp_launcher.app_updater.LauncherUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.MediaappUpdaterHelper;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.applications.ApplicationIconStore;
import tv.sybedor.mediaapp_launcher.applications.Settings;
import tv.sybedor.mediaapp_launcher.common.AppUpdateReceiver;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.BaseLoader;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdater;
import tv.sybedor.mediaapp_launcher.googleserv_updater.GSUpdaterSettings;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.mediaapp_launcher.scheduler.IScheduler;
import tv.sybedor.mediaapp_launcher.scheduler.Scheduler;
import tv.sybedor.signature_tool.SignatureChecker;

public class LauncherApp extends Application {

    /**
     * Name of the private SharedPreferences file that getPreferences opens and UrlQueryParamHelper
     * is given.
     */
    private static final String LAUNCHER_APP_PREF = "kz.telecom.tv_launcher_global_pref";

    private FontsProvider fontsProvider;
    private ApplicationIconStore iconStore;
    private SpeedTestController speedTestController;
    private OkHttpClient httpClient;
    private Router router;
    private IScheduler scheduler;
    private AppFilterController appFilterController;
    private Updater launcherUpdater;
    private Updater mediaappUpdater;
    private FirmwareUpdater firmwareUpdater;
    private GSUpdater googleServiceUpdater;
    private AppManagerUpdater appManagerUpdater;
    private ADBChecker adbChecker;
    private AppUpdateReceiver appUpdateReceiver;
    private AssetLoader assetLoader;
    private NetworkStateObserver networkStateObserver;
    private UrlQueryParamHelper queryParamHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before everything else because several constructors below take this client;
        // every component built here shares this one instance.
        httpClient = new OkHttpClient();

        launcherUpdater = LauncherUpdaterHelper.create(this);
        mediaappUpdater = MediaappUpdaterHelper.create(this);
        firmwareUpdater = new FirmwareUpdater(this, httpClient);

        // getPreferences already works here because the base Context is attached before onCreate
        // runs.
        queryParamHelper = new UrlQueryParamHelper(this, getPreferences());

        appUpdateReceiver = new AppUpdateReceiver();

        // Registered during start-up, so package added, removed, changed and replaced broadcasts
        // reach this receiver, which getAppUpdateReceiver also hands out.
        registerAppReceiver(appUpdateReceiver);

        router = new Router();
        fontsProvider = new FontsProvider(this);
        scheduler = new Scheduler(this);

        iconStore = new ApplicationIconStore(this);
        // Icons are loaded during start-up, before any getIconStore caller uses the store.
        iconStore.loadIcons();

        assetLoader = new AssetLoader(getAssets());

        networkStateObserver = new NetworkStateObserver(this);

        // One BaseLoader, with the shared client and null as its second argument, serves all four
        // blocks below.
        BaseLoader baseLoader = new BaseLoader(httpClient, null);

        {
            // Each block is scoped so that its local settings variable can reuse the same name.
            // The three settings arguments are a base URL, the app's files directory and a .der
            // file name. The app filter and app manager blocks share one base URL, and GSUpdater
            // and the ADB checker share another.
            SignatureChecker signatureChecker = new SignatureChecker(null);
            Settings settings = new Settings(
                    "http://launcher-updates.example/launcher",
                    getFilesDir(),
                    "kaztelekom_public.der"
            );
            appFilterController = new AppFilterController(
                    settings,
                    assetLoader,
                    baseLoader,
                    signatureChecker
            );
        }

        {
            GSUpdaterSettings settings = new GSUpdaterSettings(
                    "http://fw-updates.example/firmware",
                    getFilesDir(),
                    "kaztelekom_public.der"
            );
            googleServiceUpdater = new GSUpdater(
                    this,
                    assetLoader,
                    baseLoader,
                    settings
            );
        }

        {
            AppManagerUpdaterSettings settings = new AppManagerUpdaterSettings(
                    "http://launcher-updates.example/launcher",
                    getFilesDir(),
                    "kaztelekom_public.der"
            );
            // Unlike the first two, this component and the ADB checker also receive the shared
            // client directly.
            appManagerUpdater = new AppManagerUpdater(
                    this,
                    assetLoader,
                    baseLoader,
                    settings,
                    httpClient
            );
        }

        {
            ADBCheckerSettings settings = new ADBCheckerSettings(
                    "http://fw-updates.example/firmware",
                    getFilesDir(),
                    "kaztelekom_public.der"
            );
            adbChecker = new ADBChecker(
                    this,
                    assetLoader,
                    baseLoader,
                    settings,
                    httpClient
            );
        }
    }

    public FontsProvider getFontsProvider() {
        return fontsProvider;
    }

    public ApplicationIconStore getIconStore() {
        return iconStore;
    }

    /**
     * Built on the first call from a TestsLoader on the shared client, a TestsCache created from
     * this context and a SpeedTester, then returned unchanged on later calls.
     */
    public SpeedTestController getSpeedTestController() {
        if (speedTestController == null) {
            TestsLoader loader = new TestsLoader(httpClient);
            TestsCache cache = TestsCache.create(this);
            SpeedTester tester = new SpeedTester();
            speedTestController = new SpeedTestController(
                    loader,
                    cache,
                    tester
            );
        }

        return speedTestController;
    }

    public AppFilterController getAppFilterController() {
        return appFilterController;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public Router getRouter() {
        return router;
    }

    public IScheduler getScheduler() {
        return scheduler;
    }

    public Updater getLauncherUpdater() {
        return launcherUpdater;
    }

    public Updater getMediaappUpdater() {
        return mediaappUpdater;
    }

    public GSUpdater getGoogleServiceUpdater() {
        return googleServiceUpdater;
    }

    public AppManagerUpdater getAppManagerUpdater() {
        return appManagerUpdater;
    }

    public FirmwareUpdater getFirmwareUpdater() {
        return firmwareUpdater;
    }

    public ADBChecker getAdbChecker() {
        return adbChecker;
    }

    /**
     * Looks the file up by name on each call; Android hands back the same SharedPreferences object
     * for a given name within one process, so all callers see the same stored values.
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences(LAUNCHER_APP_PREF, MODE_PRIVATE);
    }

    public AppUpdateReceiver getAppUpdateReceiver() {
        return appUpdateReceiver;
    }

    public UrlQueryParamHelper getQueryParamHelper() {
        return queryParamHelper;
    }

    /**
     * Public so other receivers can be registered with the same filter. Package broadcasts carry a
     * package: data URI, and an IntentFilter with actions but no data scheme matches only intents
     * without data, so addDataScheme is what lets these broadcasts through.
     */
    public void registerAppReceiver(BroadcastReceiver appUpdateReceiver) {
        // params - Intent action and required URL scheme
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");

        registerReceiver(appUpdateReceiver, filter);
    }

    public AssetLoader getAssetLoader() {
        return assetLoader;
    }

    public NetworkStateObserver getNetworkStateObserver() {
        return networkStateObserver;
    }
}
