/*
 * Fetches a signed properties file that lists background images, checks it, downloads the images
 * into a temporary folder and later promotes them. downloadToTempFolder runs the
 * check-and-download on an io thread, with isDownloading keeping a second call from starting
 * another run. It calls the listener's onComplete on that thread only for status DONE, and the
 * listener is expected to call moveToRightFolder next. Download and move share state only through
 * the tmp folder and the tmp properties file. The tmp properties file is written only after the
 * file-count check passes, and moveToRightFolder repeats that check before replacing the live
 * folder and properties.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import android.support.annotation.NonNull;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.signature_tool.SignatureChecker;

public class BackgroundUpdater {

    private final IBackgroundLoader loader;
    private final Settings settings;
    private final LogCallback logger;
    private final AssetLoader assetLoader;
    private final SignatureChecker checker;
    /**
     * Last list handed to the loader. It persists across runs, so a retry with an unchanged list
     * keeps files already in the tmp folder.
     */
    private List<ImgForDownloading> imagesForDownloading;
    /**
     * Set before scheduling and cleared after termination on the main thread.
     */
    private boolean isDownloading;


    public BackgroundUpdater(IBackgroundLoader loader, Settings settings,
                             AssetLoader assetLoader, LogCallback logger,
                             SignatureChecker checker) {
        this.loader = loader;
        this.settings = settings;
        this.assetLoader = assetLoader;
        this.checker = checker;
        this.logger = logger == null ? (s) -> {} : logger;
        imagesForDownloading = new ArrayList<>();
    }

    public void downloadToTempFolder(IUpdaterListener listener) {
        // A call made while a run is in flight is dropped, and its listener is never invoked.
        if (isDownloading) {
            logger.onLog("it is downloading now");
            return;
        }
        isDownloading = true;
        Single.fromCallable(() -> {
            UpdaterStatus status = downloadToTmpFolder();
            if (status == UpdaterStatus.DONE) {
                // onComplete runs here on the io thread, before the status reaches the main-thread
                // logger.
                listener.onComplete();
            }
            return status;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> isDownloading = false)
                .subscribe(status -> logger.onLog("status: " + status), e -> logger.onLog("update error: " + e));
    }

    @SuppressWarnings("UnusedAssignment")
    private UpdaterStatus downloadToTmpFolder() {

        // The signature is fetched first, so a missing or empty signature ends the run before the
        // properties download.
        byte[] signatureFileData = loader.loadData(settings.signatureFileUrl);
        if (signatureFileData == null || signatureFileData.length == 0) {
            return UpdaterStatus.SIGNATURE_NOT_FOUND;
        }

        byte[] propertiesFileData = loader.loadData(settings.propertiesFileUrl);
        if (propertiesFileData == null || propertiesFileData.length == 0) {
            return UpdaterStatus.EMPTY_PROPERTIES_FILE;
        }

        // The public key comes from bundled assets, not from the network.
        byte[] publicKey = assetLoader.getByteData(settings.publicKeyName);

        boolean isSignValid = false;
        try {
            // Verification uses the exact downloaded bytes, and those same bytes are parsed below,
            // so the parsed properties are the signed ones.
            isSignValid = checker.verifySignature(propertiesFileData, publicKey, signatureFileData);
        } catch (NullPointerException | NoSuchProviderException e) {
            logger.onLog("can't verify signature: " + e);
        }

        if (!isSignValid) return UpdaterStatus.SIGNATURE_NOT_VALID;

        Properties downloadedProperties = bytesToProperties(propertiesFileData);
        if (downloadedProperties.isEmpty()) return UpdaterStatus.EMPTY_PROPERTIES_FILE;

        Properties localProperties = new Properties();
        // On a first run there is no local file, so localProperties is empty and cannot equal the
        // non-empty downloaded set.
        try (FileInputStream stream = new FileInputStream(new File(settings.propertiesFilePath))){
            localProperties.load(stream);
        } catch (IOException ignored) {}

        // Properties compares every key-value pair, so a change to switch_period alone also
        // triggers a download.
        if (localProperties.equals(downloadedProperties)) {
            return UpdaterStatus.DO_NOT_NEED_TO_UPDATE;
        }

        List<ImgForDownloading> newDownloadingImgs = getImagesFromProperties(downloadedProperties);
        if (newDownloadingImgs.isEmpty()) {
            return UpdaterStatus.DOWNLOADED_LIST_IS_EMPTY;
        }

        // When the list changes, old temp files and the tmp properties file are removed, so stale
        // files do not count toward the file-count check.
        if (!imagesForDownloading.equals(newDownloadingImgs)) {
            imagesForDownloading = newDownloadingImgs;
            deleteTmpFiles();
        }

        boolean isSuccess = loader.downloadBackgrounds(settings.tmpFolderPath, settings.baseUrl,
                imagesForDownloading);

        // Stays NOT_COMPLETED if the loader reports failure, the tmp file count differs from the
        // list size, or saving the properties fails.
        UpdaterStatus status = UpdaterStatus.NOT_COMPLETED;
        String[] tmpFilesArray = new File(settings.tmpFolderPath).list();
        // тут проверяется не полное соответствие списков бекграундов, возможны ситуации когда
        // один или несколько файлов не загрузились и при этом возвращается успех
        // при след вызов метода начнется загрузка файлов которые еще не были скачаны
        // надо бы придумать как с этим бороться
        if (tmpFilesArray != null && newDownloadingImgs.size() == tmpFilesArray.length && isSuccess) {
            logger.onLog("backgrounds were downloaded successfully");
            File propertiesFile = new File(settings.tmpPropertiesFilePath);
            try (FileOutputStream stream = new FileOutputStream(propertiesFile)) {
                // Writing the tmp properties file marks the tmp folder as ready for
                // moveToRightFolder.
                downloadedProperties.store(stream, "");
                status = UpdaterStatus.DONE;
            } catch (IOException e) {
                logger.onLog("can't save downloaded properties: " + e);
            }
        }
        return status;
    }

    public void moveToRightFolder() {
        // A missing tmp properties file loads as empty Properties, which yields an empty list and
        // an early return.
        List<ImgForDownloading> imgsForTransfer = getImagesFromProperties(getPropertiesFile(settings.tmpPropertiesFilePath));
        if (imgsForTransfer.isEmpty()) {
            return;
        }
        File tmpFolder = new File(settings.tmpFolderPath);
        String[] tmpFilesArray = tmpFolder.list();
        if (tmpFilesArray == null || tmpFilesArray.length == 0) return;
        if (imgsForTransfer.size() != tmpFilesArray.length) return;
        File downloadedBackgroundsFolder = new File(settings.downloadedBackgroundsPath);
        // The old folder is emptied and removed first, so the rename targets a path that no longer
        // exists.
        if (downloadedBackgroundsFolder.exists()) {
            File[] forDeletion = downloadedBackgroundsFolder.listFiles();
            for (File f : forDeletion) {
                f.delete();
            }
            boolean result = downloadedBackgroundsFolder.delete();
            logger.onLog("delete old backgrounds: " + result);
        }
        boolean result = tmpFolder.renameTo(downloadedBackgroundsFolder);
        logger.onLog("rename background folder: " + result);
        File oldProperties = new File(settings.propertiesFilePath);
        // The old properties file is deleted before the rename for the same reason. Afterwards,
        // readSwitchPeriod reads the new file.
        result = oldProperties.delete();
        logger.onLog("delete old properties: " + result);
        File tmpProperties = new File(settings.tmpPropertiesFilePath);
        result = tmpProperties.renameTo(oldProperties);
        logger.onLog("rename tmp properties: " + result);
    }

    private void deleteTmpFiles() {
        File[] forDeletion;

        File tmpBackgroundFolder = new File(settings.tmpFolderPath);
        if (tmpBackgroundFolder.exists()) {
            forDeletion = tmpBackgroundFolder.listFiles();
            // Only files directly inside the folder are deleted; the folder itself stays.
            if (forDeletion != null && forDeletion.length > 0) {
                for (File f: forDeletion) {
                    f.delete();
                }
            }
        }

        File tmpProperties = new File(settings.tmpPropertiesFilePath);
        if (tmpProperties.exists()) {
            // Removing this file keeps moveToRightFolder from promoting a set that was meant to be
            // replaced.
            tmpProperties.delete();
        }
    }

    /**
     * "backgrounds" and "checksums" are comma-separated lists paired by position. For example,
     * "a.png, b.jpg" with "11,22" gives (a.png, 11) and (b.jpg, 22). Both keys are required, and
     * pairs that are blank after trimming, or names without a checksum, are skipped.
     */
    private List<ImgForDownloading> getImagesFromProperties(@NonNull Properties properties) {
        List<ImgForDownloading> result = new ArrayList<>();

        String list = properties.getProperty("backgrounds");
        if (list == null || list.isEmpty()) return result;

        String sums = properties.getProperty("checksums");
        if (sums == null || sums.isEmpty()) {
            return result;
        }
        // String.split drops trailing empty strings, so "a.png,b.png," yields two names.
        String[] names = list.split(",");
        String[] checksums = sums.split(",");
        for (int i = 0; i < names.length && i < checksums.length; i++) {
            String name = names[i];
            String sum = checksums[i];
            if (name == null || sum == null) continue;
            name = name.trim();
            sum = sum.trim();
            if (name.isEmpty() || sum.isEmpty()) continue;

            ImgForDownloading imageForDownloading = new ImgForDownloading(name, sum, false);
            result.add(imageForDownloading);
        }
        return result;
    }

    private Properties getPropertiesFile(String path) {
        Properties properties = new Properties();
        try (FileInputStream stream = new FileInputStream(new File(path))) {
            properties.load(stream);
        } catch (IOException ignored) {}

        return properties;
    }

    private Properties bytesToProperties(byte[] data) {
        Properties properties = new Properties();
        if (data == null || data.length == 0) {
            return properties;
        }

        // Properties.load on an InputStream decodes the bytes as ISO 8859-1.
        try (ByteArrayInputStream stream = new ByteArrayInputStream(data)) {
            properties.load(stream);
        } catch (IOException ignored) {}

        return properties;
    }

    /**
     * downloadToTempFolder calls this on its io thread, and only when the status is DONE.
     */
    public interface IUpdaterListener {
        void onComplete();
    }

}
