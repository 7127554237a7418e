/*
 * Runs the launcher's self-update cycle and publishes its progress as a stream of Result values.
 * checkUpdate moves the state from IDLE to CHECKING and starts a background task running
 * updateTask. That task verifies the signed version file with a bundled public key, parses it,
 * inspects it against device info, uninstalls listed packages, and downloads the APK and checks
 * its MD5. The result is pushed to resultSubj on the main thread. READY_TO_UPDATE keeps the state
 * out of IDLE, so prepareData can build the install Intent (moving to UPDATING) and no new check
 * starts until resetUpdateState.
 */
package tv.sybedor.mediaapp_launcher.app_manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.mediaapp_launcher.applications.AppFilterController;
import tv.sybedor.mediaapp_launcher.common.BaseSignatureChecker;
import tv.sybedor.mediaapp_launcher.common.IAssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.common.MacFilterLoader;

public class AppManagerUpdater {
    public static final String COMPONENT = "AppManagerUpdater";
    private static final String TAG = AppManagerUpdater.class.getName();
    @NonNull
    private final IAssetLoader assetLoader;
    @NonNull
    private final IBaseLoader loader;
    @NonNull
    private final AppManagerUpdaterSettings settings;
    @NonNull
    private final LogCallback logger;
    private final Context context;
    private final MacFilterLoader macFilterLoader;
    /**
     * A BehaviorSubject replays its latest value to new subscribers; seeding it with NOT_READY
     * means getValue always has a value to read.
     */
    private BehaviorSubject<Result> resultSubj;
    /**
     * Read and written only under synchronized(this), because callers and onPostExecute change it
     * from different threads.
     */
    private State state = State.IDLE;

    public AppManagerUpdater(@NonNull Context context,
                             @NonNull IAssetLoader assetLoader,
                             @NonNull IBaseLoader loader,
                             @NonNull AppManagerUpdaterSettings settings,
                             @NonNull OkHttpClient httpClient
    ) {
        this.context = context;
        this.assetLoader = assetLoader;
        this.loader = loader;
        this.settings = settings;
        // A no-op lambda, so every onLog message in this class is discarded.
        this.logger = message -> {};
        this.resultSubj = BehaviorSubject.create();
        resultSubj.onNext(Result.NOT_READY);
        macFilterLoader = new MacFilterLoader(httpClient, "lifestream:android_stb_launcher");
        // The filter loader's URLs and free-space value go through UrlQueryParameters.
        macFilterLoader.setQueryDecorator(new MacFilterLoader.QueryDecorator() {
            @Override
            public String addParameters(String url) {
                return UrlQueryParameters.addQuery(url);
            }
            @Override
            public void setFreeSpace(String freeSpace) {
                UrlQueryParameters.setStorageFreeSpace(freeSpace);
            }
        });
    }

    /**
     * Reads the subject's current value without waiting for a check to finish.
     */
    public boolean isReadyToUpdateBlocking() {
        final Result result = resultSubj.getValue();
        return result == Result.READY_TO_UPDATE;
    }

    @NonNull
    public Observable<Result> getResult() {
        return resultSubj;
    }

    @NonNull
    public Observable<Result> isReadyToUpdate() {
        // Emits only READY_TO_UPDATE; a subscriber joining after readiness gets it at once through
        // the replayed value.
        return resultSubj.filter(result -> result == Result.READY_TO_UPDATE);
    }

    @Nullable
    public AppManagerUpdateInfo getLastUpdateInfo() {
        final File file = new File(settings.rootFolder, settings.updateInfoName);
        return AppManagerUpdateInfo.createFromFile(file);
    }

    @Nullable
    public Intent prepareData() {
        if (!isReadyToUpdateBlocking()) return null;

        synchronized (this) {
            state = State.UPDATING;
        }

        // Resetting to NOT_READY makes a second call return null until a new check succeeds.
        resultSubj.onNext(Result.NOT_READY);

        final Intent intent = new Intent();
        intent.putExtra("tv.sybedor.mediaapp_launcher.apk_file_name", settings.newApkName);
        intent.putExtra("tv.sybedor.mediaapp_launcher.install_method",
            KnownDevices.getAppInstallMethod().toString());
        return intent;
    }

    /**
     * The only path back to IDLE after a READY_TO_UPDATE result or prepareData.
     */
    public void resetUpdateState() {
        resultSubj.onNext(Result.NOT_READY);
        synchronized (this) {
            state = State.IDLE;
        }
    }

    /**
     * Returns false if the device model is unknown or a check or update is in progress; the
     * test-and-set under the lock lets concurrent callers start at most one task.
     */
    public boolean checkUpdate() {
        if (KnownDevices.getModel() == KnownDevices.Model.UNKNOWN)
            return false;

        synchronized (this) {
            if (state != State.IDLE) return false;
            state = State.CHECKING;
        }
        resultSubj.onNext(Result.NOT_READY);
        new CheckUpdate().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * Blocking network and file work, run on the background thread. A failed signature stops
     * before parsing, and an empty list stops before any device inspection.
     */
    public Result updateTask() {
        final byte[] publicKeyData = assetLoader.getByteData(settings.publicKeyName);
        final BaseSignatureChecker baseChecker = new BaseSignatureChecker.Builder()
            .loader(loader)
            .signedFileUrl(settings.versionFileUrl)
            .publicKey(publicKeyData)
            .build();
        boolean isValid = baseChecker.isSignatureValid();
        logger.onLog("is signature valid: " + isValid);
        if (!isValid) return Result.SIGNATURE_NOT_VALID;

        logger.onLog("parse version file");
        final byte[] fileData = baseChecker.getDownloadedData();
        final List<AppManagerUpdateItem> itemList = AppManagerUpdateFileParser.createFromJson(fileData);
        logger.onLog("version file content: " + itemList);
        if (itemList.isEmpty()) {
            return Result.EMPTY_VERSION_FILE;
        }

        final AppManagerLocalInfo localInfo = new AppManagerLocalInfo.Builder()
            .context(context)
            .model(KnownDevices.getModel().toString())
            .firmwareVersion(KnownDevices.getFirmwareVersion())
            .build();
        logger.onLog("stb info: " + localInfo);

        final AppManagerUpdateInspector checker = new AppManagerUpdateInspector(localInfo, itemList, settings, macFilterLoader);
        final Result result = checker.check();
        logger.onLog("check version file: " + result);
        // Uninstalls run whatever the inspection result is, even when no update is found.
        final List<String> appsToDelete = checker.getApplicationsToDelete();
        if (appsToDelete != null && !appsToDelete.isEmpty()) {
            AppFilterController.uninstallApps(context, appsToDelete);
        }

        if (result == Result.TRY_DOWNLOAD_APK || result == Result.DOWNLOAD_AGAIN) {
            return loadUpdateFile(checker.getSuitableItem(), result);
        }

        // With no download to do, any leftover APK is removed so it cannot be installed later.
        deleteUpdateFile();
        return result;
    }

    private void deleteUpdateFile() {
        final File file = getUpdateFile();
        if (file == null) return;
        if (file.exists()) file.delete();
    }

    private File getUpdateFile() {
        return new File(settings.rootFolder, settings.newApkName);
    }

    /**
     * Returns UPDATE_ITEM_IS_NULL, CANT_LOAD_APK_FILE, MD5_ERROR or READY_TO_UPDATE.
     */
    private Result loadUpdateFile(AppManagerUpdateItem updateItem, Result lastresult) {
        if (updateItem == null) return Result.UPDATE_ITEM_IS_NULL;
        File dstFile = null;
        try {
            final String url = settings.baseUrl + "/" + updateItem.getPathToApk();
            dstFile = getUpdateFile();
            // An existing non-empty APK is deleted first, so the download normally starts from an
            // empty destination.
            if (dstFile.exists() && dstFile.length() > 0) {
                dstFile.delete();
                dstFile = getUpdateFile();
            }
            // DOWNLOAD_AGAIN always deletes the destination, because the saved record pointed at a
            // different entry.
            if (lastresult == Result.DOWNLOAD_AGAIN) {
                boolean isDeleted = dstFile.delete();
                logger.onLog("delete dstFile and download apk again: " + isDeleted);
            }
            // A non-empty file that is still present is reused only when its MD5 and the entry's
            // MD5 are both non-empty and equal.
            if (dstFile.exists() && dstFile.length() > 0) {
                logger.onLog("we have old apk file and we heed to check md5");
                final String oldFileMd5 = loader.calculateMD5(dstFile);
                final String newFileMd5 = updateItem.getMd5();
                if (oldFileMd5 == null || oldFileMd5.isEmpty()
                    || newFileMd5 == null || newFileMd5.isEmpty()
                    || !oldFileMd5.equals(newFileMd5))
                {
                    logger.onLog("old file has different md5, we have to load new file");
                    loader.loadDataToFile(url, dstFile);
                } else {
                    logger.onLog("old file has the same md5. do not need to load anything");
                    setReadable(dstFile);
                    return Result.READY_TO_UPDATE;
                }
            } else {
                loader.loadDataToFile(url, dstFile);
            }
        } catch (IOException | IllegalArgumentException | NullPointerException e) {
            logger.onLog("can't download apk file: " + e.getMessage());
            return Result.CANT_LOAD_APK_FILE;
        }

        final long fileLength = dstFile == null ? 0 : dstFile.length();
        logger.onLog("dstFile: " + (dstFile == null ? "null" : dstFile.getName())
            + ", length: " + (dstFile == null ? "0" : fileLength));
        final String dstMd5 = loader.calculateMD5(dstFile);
        final String md5 = updateItem.getMd5();
        // Both sums must be non-empty and equal; an entry without an md5 therefore always yields
        // MD5_ERROR and deletes the file.
        if (dstMd5 == null || dstMd5.isEmpty() || md5 == null || md5.isEmpty() || !md5.equals(dstMd5)) {
            boolean isDeleted = dstFile.delete();
            logger.onLog("md5 is not corrent. delete apk: " + isDeleted);
            return Result.MD5_ERROR;
        }

        logger.onLog("md5 is correct");
        setReadable(dstFile);
        return Result.READY_TO_UPDATE;
    }

    private void setReadable(File file) {
        if (file == null) return;
        // Passing false for ownerOnly grants read access to all users, not only this app's user.
        final boolean isReadable = file.setReadable(true, false);
        logger.onLog("dstFile is readable: " + isReadable);
    }

    private enum State {
        IDLE,
        CHECKING,
        UPDATING
    }

    /**
     * doInBackground runs on the thread pool and onPostExecute on the main thread, so resultSubj
     * receives the final result on the main thread.
     */
    private class CheckUpdate extends AsyncTask<String, String, Result> {
        @Override
        protected Result doInBackground(String... params) {
            return updateTask();
        }

        @Override
        protected void onPostExecute(Result result) {
            logger.onLog("final result: " + result.toString());
            resultSubj.onNext(result);

            // On READY_TO_UPDATE the state stays CHECKING, so checkUpdate refuses new checks until
            // prepareData or resetUpdateState is called.
            if (result == Result.READY_TO_UPDATE) return;
            synchronized (AppManagerUpdater.this) {
                state = State.IDLE;
            }
        }
    }
}
