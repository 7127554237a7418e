/*
 * Decides whether a newer Google Play services APK should be fetched, then downloads or reuses it
 * and checks its MD5, publishing each outcome as a Result on a BehaviorSubject. checkUpdate claims
 * the state field under the object lock and pushes NOT_READY. It then runs updateTask on a
 * background AsyncTask, and onPostExecute emits the final Result and frees the state. updateTask
 * verifies the signed version file, parses its items and reads the installed Play services
 * version. GSUpdateInspector then picks a verdict, and loadGoogleServices handles the APK in
 * rootFolder. prepareData gives an installer the APK name and install method.
 */
package tv.sybedor.mediaapp_launcher.googleserv_updater;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.common.BaseSignatureChecker;
import tv.sybedor.mediaapp_launcher.common.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class GSUpdater {

    private static final String TAG = GSUpdater.class.getName();

    private static final int STATE_IDLE = 1;
    private static final int STATE_CHECKING = 2;

    private final Context context;
    private final IAssetLoader assetLoader;
    private final IBaseLoader loader;
    private final GSUpdaterSettings settings;
    private final LogCallback logger;

    /**
     * A BehaviorSubject replays its latest value, so every new subscriber of getResult first
     * receives the current Result and then later ones.
     */
    private BehaviorSubject<Result> resultSubj;
    /**
     * Guarded by this object's lock. checkUpdate sets it to STATE_CHECKING and onPostExecute
     * resets it to STATE_IDLE, so at most one CheckUpdate task runs at a time.
     */
    private int state;

    public GSUpdater(
            final Context context,
            final IAssetLoader assetLoader,
            final IBaseLoader loader,
            final GSUpdaterSettings settings

    ) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.loader = loader;
        this.settings = settings;

        // The lambda discards every message, so the onLog calls below have no visible output.
        logger = message -> {
            // do nothing
        };

        resultSubj = BehaviorSubject.create();
        // Seeding the subject means getValue never returns null and isReadyToUpdateBlocking gives
        // false before any check has finished.
        resultSubj.onNext(Result.NOT_READY);
    }

    public boolean isReadyToUpdateBlocking() {
        // Reads the latest value without waiting, so while a check runs the value is NOT_READY and
        // this returns false. Every error result also gives false.
        Result result = resultSubj.getValue();
        return result == Result.READY_TO_UPDATE;
    }

    public Observable<Result> getResult() {
        return resultSubj;
    }

    public Observable<Result> isReadyToUpdate() {
        // Only READY_TO_UPDATE passes. Because the subject replays, a subscriber arriving after a
        // successful check gets the item at once.
        return getResult().filter(result -> result == Result.READY_TO_UPDATE);
    }

    public GSUpdateInfo getLastUpdateInfo() {
        File file = new File(settings.rootFolder, "google_service_update_info.json");
        return GSUpdateInfo.createFromFile(file);
    }

    public boolean isForcedUpdate() {
        GSUpdateInfo lastInfo = getLastUpdateInfo();
        // A null from createFromFile counts as not forced.
        return lastInfo != null && lastInfo.isForced();
    }

    public Intent prepareData() {
        Intent intent = new Intent();
        // This name matches the file that getGoogleServiceFile writes into rootFolder, so the
        // receiver of the intent can locate the downloaded APK.
        intent.putExtra("tv.sybedor.mediaapp_launcher.apk_file_name", "google_service.apk");
        intent.putExtra("tv.sybedor.mediaapp_launcher.install_method", KnownDevices.getAppInstallMethod().toString());
        return intent;
    }

    /**
     * The test and the set share the lock, so two callers cannot both start a task. A returned
     * false means a check is already running and no new task was started. The field starts at 0,
     * which is not STATE_CHECKING, so the first call always proceeds.
     */
    public boolean checkUpdate() {
        synchronized (this) {
            if (state == STATE_CHECKING) {
                return false;
            }
            state = STATE_CHECKING;
        }

        // Emitted after the state is claimed, so observers see the previous result replaced and
        // the blocking check returns false until this run ends.
        resultSubj.onNext(Result.NOT_READY);

        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        new CheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Blocking, and meant for a worker thread. Each step that fails returns its own Result at
     * once, so later steps only run on data that passed. Calling it directly does not touch the
     * state field or the subject.
     */
    public Result updateTask() {
        byte[] pubKey = assetLoader.getByteData(settings.publicKeyName);
        BaseSignatureChecker sign = new BaseSignatureChecker.Builder()
                .loader(loader)
                .signedFileUrl(settings.versionFileUrl)
                .publicKey(pubKey)
                .build();

        // The checker downloads the file at versionFileUrl and verifies it against the key read
        // from assets. Only data that passes reaches the parser below.
        boolean isOK = sign.isSignatureValid();
        logger.onLog("is signature valid: " + isOK);
        if (!isOK) {
            return Result.SIGNATURE_NOT_VALID;
        }

        logger.onLog("parse version file");
        List<GSUpdateItem> items = GSUpdateFileParser.createFromJson(sign.getDownloadedData());
        logger.onLog("version file content: " + items);
        if (items.isEmpty()) {
            return Result.EMPTY_VERSION_FILE;
        }

        int gsVersionCode;
        try {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // Only these four codes end the check here. Any other code, including SUCCESS, goes on
            // to read the installed package version.
            if (result == ConnectionResult.SERVICE_UPDATING) {
                return Result.SERVICE_UPDATING;
            } else if (result == ConnectionResult.SERVICE_MISSING
                    || result == ConnectionResult.SERVICE_DISABLED
                    || result == ConnectionResult.SERVICE_INVALID) {
                return Result.CANT_UPDATE_SERVICE;
            }

            logger.onLog("gs connection result: " + result);
            String googleServicePackage = "com.google.android.gms";
            PackageInfo info = context.getPackageManager().getPackageInfo(googleServicePackage, 0);

            gsVersionCode = info.versionCode;
            logger.onLog("gs package info: " + info.versionName);
        } catch (Exception e) {
            logger.onLog("can't get google service information: " + e.getMessage());
            return Result.NO_SERVICE_INFORMATION;
        }

        GSLocalInfo info = new GSLocalInfo.Builder()
                .model(KnownDevices.getModel().toString())
                .firmwareVersion(KnownDevices.getFirmwareVersion())
                .googleServiceVersion(gsVersionCode)
                .build();
        logger.onLog("stb info: " + info);

        GSUpdateInspector inspector = new GSUpdateInspector(info, items, settings);

        Result checkResult = inspector.check();
        logger.onLog("check version file: " + checkResult );

        // Only TRY_DOWNLOAD_APK and DOWNLOAD_AGAIN lead to a download. Any other verdict deletes a
        // previously stored APK and is returned unchanged.
        if (checkResult != Result.TRY_DOWNLOAD_APK && checkResult != Result.DOWNLOAD_AGAIN) {
            deleteGoogleServiceFile();
            return checkResult;
        }
        return loadGoogleServices(inspector.getSuitableItem(), checkResult);
    }

    private void deleteGoogleServiceFile() {
        File file = getGoogleServiceFile();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private File getGoogleServiceFile() {
        return new File(settings.rootFolder, "google_service.apk");
    }

    /**
     * A null item gives CANT_LOAD_GOOGLE_SERVICE. Otherwise the result is READY_TO_UPDATE only
     * when the stored file's MD5 equals the item's non-empty MD5, either before or after a
     * download.
     */
    private Result loadGoogleServices(GSUpdateItem item, Result checkResult) {
        if (item == null) {
            return Result.CANT_LOAD_GOOGLE_SERVICE;
        }

        File dstFile = null;
        try {
            // For example, a baseUrl of "B" and an item path of "p/x.apk" give "B/p/x.apk".
            String path = settings.baseUrl + "/" + item.getPathToNewServices();
            dstFile = getGoogleServiceFile();
            // Deleting first makes the exists-and-non-empty test below fail, which forces a fresh
            // download.
            if (checkResult == Result.DOWNLOAD_AGAIN) {
                boolean isDeleted = dstFile.delete();
                logger.onLog("delete dstFile and download apk again: " + isDeleted);
            }

            if (dstFile.exists() && dstFile.length() > 0) {
                logger.onLog("we have old apk file and we heed to check md5");
                String dstFileMd5 = loader.calculateMD5(dstFile);
                String apkMD5 = item.getMd5();

                // An empty or null hash on either side counts as a mismatch, so the file is
                // downloaded again instead of being trusted.
                if (dstFileMd5 != null && !dstFileMd5.isEmpty()
                        && apkMD5 != null && !apkMD5.isEmpty()
                        && dstFileMd5.equals(apkMD5)) {
                    logger.onLog("old file has the same md5. do not need to load anything");

                    setReadable(dstFile);
                    return Result.READY_TO_UPDATE;
                } else {
                    logger.onLog("old file has different md5, we have to load new file");
                    loader.loadDataToFile(path, dstFile);
                }
            } else {
                loader.loadDataToFile(path, dstFile);
            }


        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            logger.onLog("can't download google service apk file: " + e.getMessage());
            return Result.CANT_LOAD_GOOGLE_SERVICE;
        }

        String nameLogger = dstFile != null ? dstFile.getName() : "null";
        String lengthLogger = dstFile != null ? dstFile.length() + "" : "0";
        logger.onLog("dstFile: " + nameLogger + ", length: " + lengthLogger);
        String dstFileMd5 = loader.calculateMD5(dstFile);
        String apkMD5 = item.getMd5();
        if (dstFileMd5 != null && !dstFileMd5.isEmpty()
                && apkMD5 != null && !apkMD5.isEmpty() && apkMD5.equals(dstFileMd5)) {
            logger.onLog("md5 is correct");

            setReadable(dstFile);
            return Result.READY_TO_UPDATE;
        } else {
            // Removing a bad file means the next check finds no file and downloads again.
            boolean isDeleted = dstFile.delete();
            logger.onLog("md5 is not corrent. delete apk: " + isDeleted);
            return Result.MD5_ERROR;
        }
    }

    private void setReadable(File file) {
        if (file == null) {
            return;
        }

        // The second argument false grants read access to all users, not only the owner, so
        // another process can open the APK from this app's folder.
        boolean isReadable = file.setReadable(true, false);
        logger.onLog("dstFile is readable: " + isReadable);
    }

    /**
     * doInBackground runs updateTask on a worker thread. onPostExecute runs on the main thread, so
     * every final Result is emitted there.
     */
    private class CheckUpdate extends AsyncTask<String, String, Result> {
        @Override
        protected Result doInBackground(String... strings) {
            return updateTask();
        }

        @Override
        protected void onPostExecute(Result result) {
            logger.onLog("final result: " + result.toString());

            // The result is emitted before the state returns to idle. A checkUpdate call made by a
            // subscriber during this emission still sees STATE_CHECKING and returns false.
            resultSubj.onNext(result);
            synchronized (GSUpdater.this) {
                state = STATE_IDLE;
            }
        }
    }

}
