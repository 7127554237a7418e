/*
 * Checks a remote update list for new firmware for this set-top box, downloads the chosen image
 * and hands it to a platform-specific updater. The constructor reads the installed version, builds
 * the update-list URLs and two loaders whose request URLs are decorated by UrlQueryParameters, and
 * then calls prepare() to clean up after an update that has already been applied. checkUpdate()
 * runs the whole check on a background AsyncTask in this order: verify the list's signature, parse
 * it, match this device, pick a BoxUpdater, filter by MAC address, and download. The outcome is
 * stored in mLastState and pushed through resultSubj. startUpdate() can only act once a check has
 * set mBoxUpdater, and mState, guarded by this object's monitor, allows one check at a time.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.common.MacChecker;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.common.Result;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareLoader;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareSignatureChecker;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesInspector;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.FirmwareUpdatesParser;
import tv.sybedor.mediaapp_launcher.firmware_updater.helper.Loader;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.Firmware;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareUpdateItem;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box213Updater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.Box313MAUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.BoxUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.ShinyweUpdater;
import tv.sybedor.mediaapp_launcher.firmware_updater.platform_updater.TTK213L20170605Updater;
import tv.sybedor.signature_tool.SignatureChecker;

public class FirmwareUpdater {
    public final static String COMPONENT = "FirmwareUpdater";
    /**
     * Asset name read by getPublicKey(); the key it holds verifies the signature of the update
     * list.
     */
    private final static String PUBLIC_KEY = "kaztelekom_public.der";
    /**
     * Each METHOD_* value is compared with FirmwareInfo.method() from the update list to choose
     * which BoxUpdater subclass performs the update.
     */
    private final static String METHOD_TTKBOX213L_20170605_HACK = "ttkbox213L-20170605-hack";
    private final static String METHOD_BOX213 = "box213";
    private final static String METHOD_BOX313MA = "box313ma";
    private final static String METHOD_SHINYWE = "shinywe";

    private String mName = "";
    private String mUpdateUrl = "";
    private String mFirmwareUpdatesUrl = "";
    private String mFirmwareSignatureUrl = "";
    /**
     * File in the app's private files directory that holds the firmware entry selected from the
     * list; every reader re-parses it on each call.
     */
    public String mFirmwareInfoFilePath;

    /**
     * Stays -1 when the box is not a recognised family or its build string carries no numeric
     * version; deleteFirmwareFileAfterUpdating() then skips the version comparison.
     */
    private int mInstalledVersion = -1;
    /**
     * Takes only STATE_IDLE or STATE_CHECKING; each read and write holds this object's monitor
     * because the check finishes on another thread.
     */
    private int mState = STATE_IDLE;
    private float mPrevPrintedPercent = 0;
    private Context mContext = null;

    /**
     * Starts as NOT_READY and is replaced only when a check completes, so isReadyToUpdate()
     * reflects the most recent finished check.
     */
    private Result mLastState;
    /**
     * Assigned on the background thread during a check and left null when the saved method is
     * missing or unknown.
     */
    private BoxUpdater mBoxUpdater;
    private final Loader mLoader;
    private final MacFilterLoader mMacFilterLoader;
    /**
     * A BehaviorSubject replays the latest result, so a subscriber that arrives after a check
     * still receives its outcome.
     */
    private BehaviorSubject<Result> resultSubj = BehaviorSubject.create();

    private final static int STATE_IDLE = 1;
    private final static int STATE_CHECKING = 2;

    public FirmwareUpdater(Context context, OkHttpClient client) {
        mContext = context;
        mName = "FIRMWARE UPDATER";
        // Must run before prepare(), because the cleanup compares the saved firmware version with
        // this value.
        mInstalledVersion = getInstalledFirmwareVersion();
        mUpdateUrl = "http://firmware-updates.example/firmware";
        mFirmwareUpdatesUrl = mUpdateUrl + "/firmware_updates_2.json";
        // With the values above this becomes ".../firmware/firmware_updates_2.json.sig", a
        // detached signature for the list file.
        mFirmwareSignatureUrl = mFirmwareUpdatesUrl + ".sig";
        mFirmwareInfoFilePath = mContext.getFilesDir().getPath() + "/firmware_info.json";

        mLoader = new Loader(client, "lifestream:android_stb_launcher");
        mLoader.setFirmwareLoaderListener(
                percent -> ScreenLog.message(COMPONENT, String.format("progress: %d", percent)));
        // Every request URL passes through addParameters, and the loader reports storage free
        // space back so that later queries can include it.
        mLoader.setQueryDecorator(new Loader.QueryDecorator() {
            @Override
            public String addParameters(String url) {
                return UrlQueryParameters.addQuery(url);
            }

            @Override
            public void setFreeSpace(String freeSpace) {
                UrlQueryParameters.setStorageFreeSpace(freeSpace);
            }
        });

        mMacFilterLoader = new MacFilterLoader(client, "lifestream:android_stb_launcher");
        mMacFilterLoader.setQueryDecorator(new MacFilterLoader.QueryDecorator() {
            @Override
            public String addParameters(String url) {
                return UrlQueryParameters.addQuery(url);
            }

            @Override
            public void setFreeSpace(String freeSpace) {
                UrlQueryParameters.setStorageFreeSpace(freeSpace);
            }
        });

        mLastState = Result.NOT_READY;
        // Called last because the cleanup needs mFirmwareInfoFilePath, mInstalledVersion and
        // mContext to be set already.
        prepare();
    }

    public Observable<Result> getResult() {
        return resultSubj;
    }

    /**
     * Returns null for a null, empty or unrecognised method, so every caller has to null-check the
     * result.
     */
    private BoxUpdater createBoxUpdater(Context context, String method) {
        if (method == null || method.isEmpty()) {
            return null;
        }

        switch (method) {
            case METHOD_TTKBOX213L_20170605_HACK:
                return new TTK213L20170605Updater(context);
            case METHOD_BOX213:
                return new Box213Updater(context);
            case METHOD_BOX313MA:
                return new Box313MAUpdater(context);
            case METHOD_SHINYWE:
                return new ShinyweUpdater(context);
            default:
                return null;
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public void prepare() {
        ScreenLog.message(COMPONENT, "prepare firmware updater");
        deleteFirmwareFileAfterUpdating();
    }

    public boolean checkUpdate() {
        // Test-and-set under the lock, so a second call made while a check is running returns
        // false instead of starting another task.
        synchronized (this) {
            if (mState == STATE_CHECKING) {
                return false;
            }
            mState = STATE_CHECKING;
        }

        CheckUpdate checkUpdate = new CheckUpdate(this);
        // THREAD_POOL_EXECUTOR keeps the check from waiting behind other AsyncTasks on the default
        // serial executor.
        checkUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    public boolean isChecking() {
        boolean result = false;
        synchronized (this) {
            result = mState == STATE_CHECKING;
        }

        return result;
    }

    /**
     * Does nothing unless an earlier check got as far as choosing an updater, because mBoxUpdater
     * is set only inside CheckUpdate.
     */
    public void startUpdate(Activity activity) {
        String name = mName.equals("") ? "" : mName + " ";
        ScreenLog.message(COMPONENT, name + "start update");
        if (mBoxUpdater != null) {
            mBoxUpdater.onUpdate();
        }
    }

    /**
     * Reads the saved firmware entry on every call; only the TTK 213L hack method reports that no
     * user dialog is needed.
     */
    public boolean hasUserDialog() {
        FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
        String method = info.method();
        switch (method) {
            case METHOD_TTKBOX213L_20170605_HACK:
                return false;
        }
        return true;
    }

    public boolean isReadyToUpdate() {
        return (mLastState == Result.READY_TO_UPDATE);
    }

    public boolean isForcedUpdate() {
        FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
        return info.isForced();
    }

    public long getFirmwareVersion() {
        FirmwareInfo info = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
        return info.firmwareVersion();
    }

    private class CheckUpdate extends AsyncTask<String, String, Result>
            implements FileUtilities.BytesLoadedListener {
        /**
         * The outer instance, used as the lock in onPostExecute so that it shares a monitor with
         * checkUpdate() and isChecking().
         */
        private FirmwareUpdater mUpdater = null;

        public CheckUpdate(FirmwareUpdater updater) {
            mUpdater = updater;
        }

        @Override
        protected Result doInBackground(String... params) {
            String name = mName.equals("") ? "" : mName + " ";
            // Seconds since the epoch, used only for the log line.
            long startTime = Calendar.getInstance().getTimeInMillis() / 1000;
            ScreenLog.message(COMPONENT, String.format(name + "Started update check at %d...", startTime));

            // The checker downloads both the list and its signature through mLoader and verifies
            // them with the bundled public key.
            FirmwareSignatureChecker signatureChecker = new FirmwareSignatureChecker.Builder()
                    .loader(mLoader)
                    .signatureChecker(new SignatureChecker(s -> {}))
                    .versionFileUrl(mFirmwareUpdatesUrl)
                    .signatureFileUrl(mFirmwareSignatureUrl)
                    .publicKey(getPublicKey())
                    .build();

            boolean isValid = signatureChecker.check();
            if (!isValid) {
                ScreenLog.message(COMPONENT, "firmware signature is not valid");
                return Result.SIGNATURE_NOT_VALID;
            }

            // Parses exactly the bytes whose signature was just verified, instead of fetching the
            // list a second time.
            String json = new String(signatureChecker.getDownloadedData());
            List<FirmwareUpdateItem> updateItems = FirmwareUpdatesParser.createFromJson(json);
            if (updateItems.isEmpty()) {
                return Result.FIRMWARE_UPDATES_EMPTY;
            }

            // Describes this device; the inspector looks for a list entry whose model and starting
            // firmware version match it.
            FirmwareUpdateItem currentItem = new FirmwareUpdateItem.Builder()
                    .brandedModel(KnownDevices.getBrandedModel())
                    .model(KnownDevices.getModel().toString())
                    .fromFirmwareVersion(KnownDevices.getFirmwareVersion())
                    .launcherKey("default")
                    .build();

            FirmwareUpdatesInspector inspector = new FirmwareUpdatesInspector(
                    updateItems, currentItem, mFirmwareInfoFilePath);
            // The inspector writes the matched entry to mFirmwareInfoFilePath; any result other
            // than the two checked below, DOWNLOAD_AGAIN included, continues the check.
            Result inspectorResult = inspector.check();
            if (inspectorResult == Result.FIRMWARE_NOT_FOUND_IN_LIST ||
                    inspectorResult == Result.FIRMWARE_INFO_NOT_VALID) {
                return inspectorResult;
            }

            // Re-reads the file that the inspector has just written, to get the update method and
            // the MAC filter file names.
            FirmwareInfo firmwareInfo = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
            mBoxUpdater = createBoxUpdater(mContext, firmwareInfo.method());
            if (mBoxUpdater == null) {
                return Result.UPDATE_METHOD_NOT_SUPPORTED;
            }

            MacInfo macInfo = new MacInfo();
            MacChecker macChecker = new MacChecker.Builder()
                    .loader(mMacFilterLoader)
                    .baseUrl(mUpdateUrl)
                    .ethMacFilterFile(firmwareInfo.getEthMacFilterFile())
                    .wifiMacFilterFile(firmwareInfo.getWifiMacFilterFile())
                    .ethMac(macInfo.getEthMacAddress())
                    .wifiMac(macInfo.getWifiMacAddress())
                    .logger(message -> ScreenLog.message(COMPONENT, message))
                    .build();
            // The MAC filter files are fetched relative to mUpdateUrl; a device whose MAC is not
            // allowed stops here, before anything is downloaded.
            boolean hasAllowedMac = macChecker.check();
            if (!hasAllowedMac) {
                return Result.HAS_OTHER_MAC;
            }

            // The updater decides where its firmware files are placed under the app files
            // directory.
            Firmware firmware = mBoxUpdater.onPreLoad(mContext.getFilesDir());
            ScreenLog.message(COMPONENT, firmware.toString());

            // DOWNLOAD_AGAIN discards any files left from an earlier download so the loader starts
            // from scratch.
            if (inspectorResult == Result.DOWNLOAD_AGAIN) {
                firmware.deleteAll();
            }

            FirmwareLoader firmwareLoader = new FirmwareLoader(mLoader, mUpdateUrl,
                    mFirmwareInfoFilePath, firmware,
                    message -> ScreenLog.message(COMPONENT, message));
            Result downloadResult = firmwareLoader.start();
            // On a checksum failure both the saved entry and the files are removed, so the next
            // check begins with no saved state.
            if (downloadResult == Result.FIRMWARE_MD5_ERROR) {
                FirmwareInfo.deleteSavedData(mFirmwareInfoFilePath);
                firmware.deleteAll();
            } else if (downloadResult == Result.READY_TO_UPDATE) {
                ScreenLog.message(COMPONENT, "prepare box updater");
                // The platform updater gets ready only after a complete and verified download.
                mBoxUpdater.onPreUpdate();
            }

            return downloadResult;
        }


        @Override
        protected void onPostExecute(Result result) {
            String name = mName.equals("") ? "" : mName + " ";
            ScreenLog.message(COMPONENT, name + String.format("Update check finished with the result: %s",
                    result.toString()));

            mLastState = result;
            synchronized (mUpdater) {
                mState = STATE_IDLE;
            }

            resultSubj.onNext(result);
        }

        @Override
        public void OnBytesLoaded(int percent) {
            float percentf = percent;
            if (percentf > mPrevPrintedPercent + 5) {
                String name = mName.equals("") ? "" : mName + " ";
                ScreenLog.message(COMPONENT, String.format(name + "Loading firmware: %d%%", percent));
                mPrevPrintedPercent = percentf;
            }
        }
    }

    /**
     * After a reboot into new firmware, removes files left by the update: when the saved entry is
     * invalid, each of the three listed updaters runs its cleanup. When the saved version equals
     * the installed one (for example saved 120, installed 120), that method's updater cleans up;
     * with installed 110 the files are kept.
     */
    private void deleteFirmwareFileAfterUpdating() {
        FirmwareInfo firmwareInfo = FirmwareInfo.createFromFile(mFirmwareInfoFilePath);
        // An unknown installed version (-1) with a valid entry returns here without any cleanup,
        // since completion can't be confirmed.
        if (!firmwareInfo.isValid() || mInstalledVersion == -1) {
            if (!firmwareInfo.isValid()) {
                BoxUpdater updater;
                String[] methods = {METHOD_TTKBOX213L_20170605_HACK, METHOD_BOX213, METHOD_BOX313MA};
                for (String method: methods) {
                    updater = createBoxUpdater(mContext, method);
                    if (updater != null) {
                        updater.onPostUpdate();
                    }
                }
            }
            return;
        }

        if (firmwareInfo.firmwareVersion() == mInstalledVersion) {
            BoxUpdater updater = createBoxUpdater(mContext, firmwareInfo.method());
            if (updater != null) {
                updater.onPostUpdate();
            }
        }
    }

    private int getInstalledFirmwareVersion() {
        // Only these box families carry a version in Build.DISPLAY; every other device reports -1.
        boolean isKnownBox = KnownDevices.isSmotreshkaBox() || KnownDevices.isMTSBox() ||
                KnownDevices.isOTVBox() || KnownDevices.isTTKBox() || KnownDevices.isVirginBox();
        if (!isKnownBox) {
            return -1;
        }

        // the third space-separated token of the build display id holds the firmware version
        int version = -1;
        // For example, "xx yy 123 zz" splits into four tokens and yields 123; fewer than three
        // tokens leaves -1, and a non-numeric third token returns -1.
        String[] parts = Build.DISPLAY.split(" ");
        if (parts.length >= 3) {
            String versionStr = parts[2].trim();
            try {
                version = Integer.parseInt(versionStr);
            } catch (Exception e) {
                return -1;
            }
        }

        return version;
    }

    /**
     * Returns null if the asset can't be opened or read, because the IOException is swallowed.
     */
    private byte[] getPublicKey() {
        byte[] publicKey = null;
        AssetManager am = mContext.getAssets();
        try (InputStream is = am.open(PUBLIC_KEY)) {
            publicKey = FileUtilities.inputStreamToBytes(is);
        } catch (IOException e) {
        }

        return publicKey;
    }
}
