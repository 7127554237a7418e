/*
 * Decides whether ADB debugging on the device is switched on or off, based on a signed, downloaded
 * version file and MAC filter lists. checkUpdate runs updateTask on a background AsyncTask, and a
 * synchronized state flag keeps it to one run at a time. The outcome is published through a
 * BehaviorSubject that getResult exposes. updateTask verifies the file's signature, parses it with
 * ADBCheckFileParser, selects the entry for this model and firmware with ADBCheckerInspector, then
 * checks the device MACs with MacChecker. Each failing step disables ADB and returns its own
 * Result, and ADB is enabled only when every step passes.
 */
package tv.sybedor.mediaapp_launcher.adb_checker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.common.BaseSignatureChecker;
import tv.sybedor.mediaapp_launcher.common.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;

public class ADBChecker {

    public static final String COMPONENT = "ADB Checker";

    private final Context context;
    private final IBaseLoader loader;
    private final IAssetLoader assetLoader;
    private final ADBCheckerSettings settings;
    private final LogCallback logger;
    private final MacFilterLoader macFilterLoader;
    private BehaviorSubject<Result> resultSubj;
    /**
     * Starts at 0, which matches neither constant; checkUpdate only compares against
     * STATE_CHECKING, so 0 behaves like idle.
     */
    private int state;
    private final static int STATE_IDLE = 1;
    private final static int STATE_CHECKING = 2;

    public ADBChecker(final Context context, final IAssetLoader assetLoader,
                      final IBaseLoader loader, final ADBCheckerSettings settings,
                      OkHttpClient httpClient) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.loader = loader;
        this.settings = settings;

        // Messages sent to this logger are discarded; only the logger given to MacChecker below
        // writes to ScreenLog.
        this.logger = new LogCallback() {
            @Override
            public void onLog(String message) {
            }
        };

        // A BehaviorSubject replays its latest value, so a late subscriber still receives
        // NOT_READY or the last finished result.
        this.resultSubj = BehaviorSubject.create();
        this.resultSubj.onNext(Result.NOT_READY);

        this.macFilterLoader = new MacFilterLoader(
                httpClient,
                "lifestream:android_stb_launcher");

        // Both callbacks forward to the static UrlQueryParameters, so query decoration and the
        // reported free-space value are shared with every other user of that class.
        this.macFilterLoader.setQueryDecorator(new MacFilterLoader.QueryDecorator() {
            @Override
            public String addParameters(String string) {
                return UrlQueryParameters.addQuery(string);
            }

            @Override
            public void setFreeSpace(String freeSpace) {
                UrlQueryParameters.setStorageFreeSpace(freeSpace);
            }
        });
    }

    public Observable<Result> getResult() {
        return this.resultSubj;
    }

    /**
     * Returns true if a new check was started and false if one is already running.
     */
    public boolean checkUpdate() {
        boolean result = false;

        // The test and the set happen under one lock so two concurrent callers cannot both start a
        // task.
        synchronized (this) {
            if (this.state != STATE_CHECKING) {
                this.state = STATE_CHECKING;
                result = true;
            }
        }

        if (result) {
            // Emitted before launching, so observers see NOT_READY for the whole run.
            this.resultSubj.onNext(Result.NOT_READY);
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
            // waiting behind them on the serial default executor.
            new CheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return result;
    }

    private class CheckUpdate extends AsyncTask<String, String, Result> {
        @Override
        protected Result doInBackground(String... urls) {
            return updateTask();
        }

        @Override
        protected void onPostExecute(Result result) {
            // This runs on the main thread. The state is reset only after onNext, so an observer
            // that calls checkUpdate while handling this result gets false.
            logger.onLog(String.format("final result: %s", result.toString()));
            resultSubj.onNext(result);

            synchronized (ADBChecker.this) {
                ADBChecker.this.state = STATE_IDLE;
            }
        }
    }

    /**
     * Runs synchronously. Calling it directly bypasses the state flag and publishes nothing to the
     * result subject. A device whose model is UNKNOWN gets SUCCESS without ADB being touched.
     */
    public Result updateTask() {
        if (KnownDevices.getModel() == KnownDevices.Model.UNKNOWN) {
            return Result.SUCCESS;
        }

        final byte[] publicKey = this.assetLoader.getByteData(this.settings.publicKeyName);

        this.logger.onLog(String.format("download version file: %s", this.settings.versionFileUrl));

        final BaseSignatureChecker signatureChecker = new BaseSignatureChecker.Builder()
                .loader(this.loader)
                .signedFileUrl(this.settings.versionFileUrl)
                .publicKey(publicKey)
                .build();

        /* Try to load version file and check signature */
        {
            // isSignatureValid fetches the version file through the loader; getDownloadedData
            // below relies on this having run first.
            final boolean signatureIsValid = signatureChecker.isSignatureValid();
            this.logger.onLog(String.format("is signature valid: %s", signatureIsValid));

            if (!signatureIsValid) {
                disableADB();
                return Result.SIGNATURE_NOT_VALID;
            }
        }

        /* Parse version file */
        this.logger.onLog("parse version file");
        // The parser never throws and returns an empty list for malformed JSON, so bad content
        // ends on the EMPTY_VERSION_FILE branch.
        final List<ADBCheckItem> itemList = ADBCheckFileParser.createFromJson(
                signatureChecker.getDownloadedData());
        this.logger.onLog(String.format("version file content: %s", itemList));

        if (itemList.isEmpty()) {
            disableADB();
            return Result.EMPTY_VERSION_FILE;
        }

        /* Select item matching model and firmware */
        final ADBCheckerInspector inspector = new ADBCheckerInspector(
                itemList,
                this.settings,
                KnownDevices.getModel().toString(),
                KnownDevices.getFirmwareVersion());

        final Result inspectorResult = inspector.check();
        this.logger.onLog(String.format("check version file: %s", inspectorResult));

        // Any inspector outcome other than SUCCESS is reported as UPDATES_NOT_FOUND_IN_LIST.
        if (inspectorResult != Result.SUCCESS) {
            disableADB();
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        final ADBCheckItem item = inspector.getSuitableItem();

        if (item == null) {
            disableADB();
            return Result.UPDATES_NOT_FOUND_IN_LIST;
        }

        /* Check MAC for this Item */
        final MacChecker macChecker;
        {
            // MAC addresses are read afresh on each run, and the filter file names come from the
            // selected item and are combined with settings.baseUrl by MacChecker.
            final MacInfo macInfo = new MacInfo();
            macChecker = new MacChecker.Builder()
                    .loader(this.macFilterLoader)
                    .baseUrl(this.settings.baseUrl)
                    .ethMacFilterFile(item.getEthMacFilterFile())
                    .wifiMacFilterFile(item.getWifiMacFilterFile())
                    .ethMac(macInfo.getEthMacAddress())
                    .wifiMac(macInfo.getWifiMacAddress())
                    .logger(new LogCallback() {
                        @Override
                        public void onLog(String message) {
                            ScreenLog.message(COMPONENT, message);
                        }
                    })
                    .build();
        }

        if (!macChecker.check()) {
            disableADB();
            return Result.HAS_OTHER_MAC;
        }

        // everything is OK
        enableADB();

        return Result.SUCCESS;
    }

    private void enableADB() {
        boolean success = true;
        try {
            // Settings.Global exists from API 17, the first level above JELLY_BEAN (16); older
            // releases keep ADB_ENABLED in Settings.Secure.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                Settings.Global.putInt(this.context.getContentResolver(),
                        Settings.Global.ADB_ENABLED, 1);
            } else {
                Settings.Secure.putInt(this.context.getContentResolver(),
                        Settings.Secure.ADB_ENABLED, 1);
            }
        } catch (Exception e) {
            success = false;
        }

        // If writing the setting threw, for example because the app may not write secure settings,
        // adbd is started through su instead.
        if (!success) {
            execute("su -c start adbd");
        }
    }

    private void disableADB() {
        boolean success = true;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                Settings.Global.putInt(this.context.getContentResolver(),
                        Settings.Global.ADB_ENABLED, 0);
            } else {
                Settings.Secure.putInt(this.context.getContentResolver(),
                        Settings.Secure.ADB_ENABLED, 0);
            }
        } catch (Exception e) {
            success = false;
        }

        // Same fallback as enableADB, but stops adbd.
        if (!success) {
            execute("su -c stop adbd");
        }
    }

    /**
     * Starts the command without waiting for it or reading its exit status, and any exception,
     * such as su being absent, is swallowed, so a failure goes unreported.
     */
    void execute(String command) {
        try {
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            // ignore
        }
    }
}
