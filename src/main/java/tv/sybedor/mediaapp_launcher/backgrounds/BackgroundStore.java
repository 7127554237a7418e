/*
 * Picks a random background drawable, preferring images in the downloaded-backgrounds folder and
 * falling back to bundled assets under "backgrounds". The constructor reads the switch period from
 * the local properties file and builds both path lists. checkUpdate asks the updater to download
 * into a temporary folder. When the updater reports completion, the store moves the files into
 * place under lockObj, rereads the period and rebuilds the downloaded list. getRandomImgAsync
 * builds the drawable on a computation thread under the same lock and delivers it on the main
 * thread, so an async pick and a list swap do not overlap.
 */
package tv.sybedor.mediaapp_launcher.backgrounds;

import android.graphics.drawable.Drawable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class BackgroundStore implements IBackgroundStore {

    /**
     * Floor and fallback for the switch period: getSwitchPeriod returns at least this, and
     * readSwitchPeriod falls back to it when the key is missing or unparsable.
     */
    private static final float DEF_SWITCH_PERIOD = 10f;

    private final BackgroundUpdater updater;
    private final AssetLoader assetLoader;
    private final Random random;
    private final LogCallback logger;
    private final Object lockObj;

    /**
     * Raw value from the properties file, which may be below the floor; it is clamped only when
     * read, and it is rewritten inside the locked update callback.
     */
    private float switchPeriod;
    private float seconds;
    /**
     * Index of the last picked image, shared by both lists; getRandomImageName uses it to avoid
     * picking the same index twice in a row.
     */
    private int currentImageIndex;

    private Settings settings;

    private List<String> downloadedBackgroundsList;
    private List<String> assetBackgroundList;

    public BackgroundStore(BackgroundUpdater updater, AssetLoader assetLoader, Settings settings,
                           LogCallback logger) {
        this.updater = updater;
        this.assetLoader = assetLoader;
        this.settings = settings;
        // A null logger becomes a no-op, so every later onLog call needs no null check.
        this.logger = logger == null ? (s) -> {} : logger;
        lockObj = new Object();
        random = new Random();
        seconds = 0f;
        currentImageIndex = 0;
        // Runs after settings is assigned, because the period reader and both list builders read
        // paths from settings.
        switchPeriod = readSwitchPeriod();
        assetBackgroundList = createAssetBackgroundsList();
        downloadedBackgroundsList = createDownloadedBackgroundsList();
    }

    @Override
    public float getSwitchPeriod() {
        // For example, a stored 5 yields 10 and a stored 30 yields 30.
        return switchPeriod < DEF_SWITCH_PERIOD ? DEF_SWITCH_PERIOD : switchPeriod;
    }

    @Override
    public void checkUpdate() {
        // Returns at once; the download and the list swap happen later on the updater's io thread.
        updateStore();
    }

    @Override
    public Drawable getRandomImg() {
        Drawable downloaded = getDownloadedBackground();
        // Assets are used when the downloaded folder has no images or when Drawable.createFromPath
        // cannot decode the chosen file and returns null.
        return downloaded == null ? getAssetBackground() : downloaded;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void getRandomImgAsync(IDrawableListener listener) {
        // With a null listener, nothing is scheduled and no image is built.
        if (listener == null) return;
        Single.fromCallable(() -> {
            // Same lock as the update callback, so downloadedBackgroundsList and currentImageIndex
            // are not swapped mid-pick.
            synchronized (lockObj) {
                logger.onLog("create drawable in thread: " + Thread.currentThread());
                return getRandomImg();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::onDrawableCreated, e -> {});
    }

    private float readSwitchPeriod() {
        Properties properties = new Properties();
        // A missing or unreadable file leaves properties empty, which leads to the default below.
        try (FileInputStream stream = new FileInputStream(new File(settings.propertiesFilePath))) {
            properties.load(stream);
        } catch (IOException ignored) {}

        String prop = properties.getProperty("switch_period", null);
        if (prop == null) return DEF_SWITCH_PERIOD;

        float result;
        try {
            // For example, "15" gives 15f, while "abc" falls back to the default.
            result = Float.parseFloat(prop);
        } catch (NumberFormatException e) {
            result = DEF_SWITCH_PERIOD;
        }
        return result;
    }

    private void updateStore() {
        // The updater invokes this only when the download status is DONE, and it runs on the
        // updater's io thread.
        updater.downloadToTempFolder(() -> {
            synchronized (lockObj) {
                logger.onLog("update downloaded backgrounds list");
                // Files and properties are moved first, so the reread period and the rebuilt list
                // reflect the new set.
                updater.moveToRightFolder();
                switchPeriod = readSwitchPeriod();
                downloadedBackgroundsList = createDownloadedBackgroundsList();
            }
        });
    }

    private Drawable getDownloadedBackground() {
        if (downloadedBackgroundsList == null) {
            downloadedBackgroundsList = createDownloadedBackgroundsList();
        }
        // Null tells getRandomImg to fall back to assets.
        if (downloadedBackgroundsList.isEmpty()) return null;
        String rndImageName = getRandomImageName(downloadedBackgroundsList);
        logger.onLog("downloaded image: " + rndImageName);
        return Drawable.createFromPath(rndImageName);
    }

    private List<String> createDownloadedBackgroundsList() {
        List<String> result = new ArrayList<>();
        File folder = new File(settings.downloadedBackgroundsPath);
        // A missing folder gives an empty list, which makes every pick come from assets.
        if (!folder.exists()) return result;

        String[] names = folder.list();
        if (names == null || names.length == 0) return result;

        for (String name : names) {
            if (isImage(name)) {
                // Full file paths are stored because Drawable.createFromPath takes a filesystem
                // path.
                result.add(settings.downloadedBackgroundsPath + "/" + name);
            }
        }
        return result;
    }

    private Drawable getAssetBackground() {
        if (assetBackgroundList == null) {
            assetBackgroundList = createAssetBackgroundsList();
        }
        String rndImageName = getRandomImageName(assetBackgroundList);
        logger.onLog("asset image: " + rndImageName);
        return assetLoader.createDrawable(rndImageName);
    }

    private List<String> createAssetBackgroundsList() {
        String[] assetUnits = assetLoader.getListAssets("backgrounds");
        List<String> result = new ArrayList<>();
        if (assetUnits.length == 0) return result;
        for (String unit : assetUnits) {
            // Asset entries are relative to the asset root, so the folder prefix is added back.
            if (isImage(unit)) result.add("backgrounds/" + unit);
        }
        return result;
    }

    private String getRandomImageName(List<String> list) {
        // An empty or null list gives "" and leaves currentImageIndex unchanged.
        if (list == null || list.size() == 0) return "";
        int index, max = list.size();
        index = random.nextInt(max);
        // This steps past a repeat. With max 3, current 1 and a roll of 1, the index becomes 2;
        // with max 1, it is always 0.
        if (index == currentImageIndex) {
            index = (index + 1) % max;
        }
        logger.onLog(String.format(Locale.getDefault(), "switch image %d -> %d", currentImageIndex, index));
        currentImageIndex = index;
        return list.get(index);
    }

    private boolean isImage(String name) {
        if (name == null || "".equals(name)) return false;
        boolean result = false;
        // The suffix match is case-sensitive, so "a.PNG" is not treated as an image.
        if (name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".jpg")) {
            result = true;
        }
        return result;
    }


    /**
     * getRandomImgAsync calls this on the main thread.
     */
    public interface IDrawableListener {
        void onDrawableCreated(Drawable image);
    }

}
