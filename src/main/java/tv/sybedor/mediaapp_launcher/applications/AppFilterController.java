/*
 * Keeps the device's signed application filter (a JSON document with a blacklist) and an
 * enabled-apps list, and removes blacklisted packages. The constructor loads the stored filter if
 * its signature checks out, or else the bundled asset, and reads enabled_apps.json.
 * updateAtFirstTime starts updateAppFilter on connection events until a verified filter is in
 * place. update runs on the io scheduler: it downloads and verifies the filter, stores it with its
 * signature, swaps the in-memory copy, refreshes the enabled apps and uninstalls blacklisted
 * packages. The synchronized getters share the filter and app list with that background thread.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.common.AssetLoader;
import tv.sybedor.mediaapp_launcher.common.IBaseLoader;
import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;
import tv.sybedor.signature_tool.SignatureChecker;

public class AppFilterController {

	private static final String TAG = AppFilterController.class.getName();

	private final Settings settings;
	private final AssetLoader assetLoader;
	private final IBaseLoader loader;
	private final SignatureChecker checker;
	private final LogCallback logger;

	/**
	 * Subscription made by updateAtFirstTime; it is cancelled by releaseResources, or by the
	 * observer itself once the filter is initialized.
	 */
	private Disposable appFilterDisp;

	private ApplicationsFilter currentApplicationFilter;
	private EnabledApps currentEnabledApps;

	/**
	 * True once the in-memory filter came from a verified file or a verified download. It stops
	 * updateAtFirstTime from updating and forces updateFilter to rewrite the file even when its
	 * content is unchanged.
	 */
	private boolean isInitialized;
	/**
	 * Volatile because it is written on the io thread and read by isUpdating() from other threads.
	 */
	private volatile boolean isUpdating;

	public AppFilterController(Settings settings, AssetLoader assetLoader,
			IBaseLoader loader, SignatureChecker checker) {
		this.assetLoader = assetLoader;
		this.loader = loader;
		this.checker = checker;
		this.settings = settings;
		// A no-op lambda, so every onLog message in this class and in the loader is discarded.
		this.logger = message -> {};

		this.loader.setLogger(logger);

		// These two paths must match the ones updateFilter writes, because the filter and its
		// signature are checked as a pair.
		File appFilterFile = new File(settings.rootFolder, "app_filter.json");
		File appFilterSigFile = new File(settings.rootFolder, "app_filter.json.sig");

		ApplicationsFilter appFilter;
		// The stored filter is used only while its signature still verifies against the bundled
		// public key. Otherwise the asset copy is used and isInitialized stays false, so
		// updateAtFirstTime keeps downloading on each reconnect until a download succeeds.
		if (verifyAppFilter(appFilterFile, appFilterSigFile)) {
			appFilter = ApplicationsFilter.createFromFile(appFilterFile);
			isInitialized = true;
		} else {
			appFilter = getFilterFromAssets(assetLoader);
		}
		currentApplicationFilter = appFilter;

		File enAppsFile = new File(settings.rootFolder, "enabled_apps.json");
		// The enabled-apps file is read without any signature check.
		currentEnabledApps = EnabledApps.createFromFile(enAppsFile);
	}

	public void updateAtFirstTime(final Context context,
			NetworkStateObserver networkStateObserver) {

		// The filter passes only true statuses, so onNext runs once for each change to connected.
		appFilterDisp = networkStateObserver.getConnectionStatus()
				.filter(status -> {
					return status;
				})
				.subscribeWith(new DisposableObserver<Boolean>() {
					@Override
					public void onNext(Boolean value) {
						if (isInitialized) {
							logger.onLog("updateAtFirstTime. dispose");
							// This is the observer's own dispose, so appFilterDisp ends up
							// disposed and releaseResources then skips it.
							dispose();
						} else {
							updateAppFilter(context);
						}
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onComplete() {
					}
				});
	}

	public void releaseResources() {
		if (appFilterDisp != null && !appFilterDisp.isDisposed()) {
			appFilterDisp.dispose();
		}
	}

	public synchronized void updateAppFilter(final Context context) {
		// isUpdating is set here, before the run goes to the io thread, and cleared in
		// doAfterTerminate, so a call made while a run is in flight is dropped. The empty error
		// handler swallows any failure of the run.
		if (isUpdating) {
			return;
		}
		isUpdating = true;

		// subscribeOn moves the whole callable, including up to 60 s of sleeps, off the caller's
		// thread. The synchronized method only guards the check-and-set of isUpdating.
		update(context).subscribeOn(Schedulers.io())
				.subscribe(() -> {}, e -> {});
	}

	/**
	 * Cold: nothing runs until subscribed. A caller that subscribes directly skips the isUpdating
	 * check in updateAppFilter, but it still sets and clears the flag.
	 */
	public Completable update(Context context) {
		return Completable
				.fromCallable(() -> {
					// store enabled apps on local file then update memory cache
					List<InstalledApplication> installedApps =
							InstalledApplicationsList.listAll(context, false);
					boolean updated = false;
					// up to three attempts, 30 seconds apart
					for (int i = 0; i < 3; i++) {
						updated = updateFilter();
						if (updated) {
							break;
						}

						// The sleep follows only the first two failures, so three failed attempts
						// cost 2 × 30 s of waiting plus the download time.
						if (i < 2) {
							Thread.sleep(30000L);
						}
					}

					File enAppsFile = new File(settings.rootFolder,
							"enabled_apps.json");
					// On success, the installed-app snapshot goes to enabled_apps.json and the
					// memory cache is handed a new EnabledApps(). On failure, the memory cache is
					// reloaded from the file.
					if (updated) {
						EnabledApps enabledApps = new EnabledApps(installedApps);
						saveStrToFile(enAppsFile, enabledApps.toString());
						updateEnabledApps(new EnabledApps());
					} else {
						EnabledApps enApps = EnabledApps.createFromFile(enAppsFile);
						updateEnabledApps(enApps);
					}

					// Read through the synchronized getter, so after a successful download the new
					// blacklist is used.
					List<String> uninstallApps = getInstalledAppsFromBlackList(context,
							getApplicationFilter().getBlackList());
					// Uninstalling happens only on recognised device models.
					if (KnownDevices.getModel() != KnownDevices.Model.UNKNOWN) {
						uninstallApps(context, uninstallApps);
					}

					// Completable.fromCallable ignores the returned value; only normal return or
					// an exception matters.
					return Completable.complete();
				})
				.doOnSubscribe(disposable -> isUpdating = true)
				.doAfterTerminate(() -> isUpdating = false);
	}

	public boolean isUpdating() {
		return isUpdating;
	}

	public synchronized ApplicationsFilter getApplicationFilter() {
		return currentApplicationFilter;
	}

	public synchronized EnabledApps getEnabledApps() {
		return currentEnabledApps;
	}

	public void uninstallAppsFromBlacklist(Context context) {
		if (KnownDevices.getModel() == KnownDevices.Model.UNKNOWN) {
			return;
		}
		// Reads the field directly rather than through the synchronized getter.
		List<String> blackList = getInstalledAppsFromBlackList(context, currentApplicationFilter.getBlackList());
		uninstallApps(context, blackList);
	}

	/**
	 * Returns true for any download that verifies and parses, even when nothing is written. The
	 * signature is fetched first, so a missing signature skips the filter download.
	 */
	private boolean updateFilter() {
		byte[] signature = loader.loadData(settings.signatureUrl);
		if (signature == null || signature.length == 0) {
			return false;
		}
		byte[] appFilterBytes = loader.loadData(settings.appFilterUrl);
		if (appFilterBytes == null || appFilterBytes.length == 0) {
			return false;
		}

		boolean isVerified = false;
		try {
			// The public key comes from the asset named by settings.publicKey, and it is re-read
			// on each attempt.
			byte[] publicKey = assetLoader.getByteData(settings.publicKey);
			isVerified = checker.verifySignature(appFilterBytes, publicKey, signature);
			logger.onLog("signature is verified: " + isVerified);
		} catch (NullPointerException | NoSuchProviderException e) {
			logger.onLog("can't verify signature: " + e);
		}

		if (!isVerified) {
			logger.onLog("signature is not valid");
			return false;
		}

		// Decoded with the platform default charset; saveStrToFile encodes the same way.
		String appFilterJson = new String(appFilterBytes);
		ApplicationsFilter filterFromServer;
		try {
			filterFromServer = ApplicationsFilter.createFromJson(appFilterJson);
			logger.onLog("filterFromServer: " + filterFromServer);
		} catch (JSONException e) {
			return false;
		}

		File appFilterFile = new File(settings.rootFolder, "app_filter.json");
		File appFilterSigFile = new File(settings.rootFolder, "app_filter.json.sig");
		// The filter and its signature are always written as a pair so the constructor can check
		// them together. If the stored filter was verified and equals the server one, nothing is
		// written and the attempt still counts as success.
		if (!appFilterFile.exists()) {
			saveStrToFile(appFilterFile, appFilterJson);
			saveBytesToFile(appFilterSigFile, signature);
			isInitialized = true;
			updateApplicationFilter(filterFromServer);
			logger.onLog("save appFilterJson");
		} else {
			ApplicationsFilter filterFromFile =
					ApplicationsFilter.createFromFile(appFilterFile);
			// While the asset filter is in use, the verified download is always stored, even if it
			// equals the file on disk.
			if (!isInitialized || !filterFromFile.equals(filterFromServer)) {
				saveStrToFile(appFilterFile, appFilterJson);
				saveBytesToFile(appFilterSigFile, signature);
				isInitialized = true;
				updateApplicationFilter(filterFromServer);
				logger.onLog("update appFilter file");
			}
		}
		return true;
	}

	private synchronized void updateApplicationFilter(ApplicationsFilter newFilter) {
		currentApplicationFilter = newFilter;
	}

	private synchronized void updateEnabledApps(EnabledApps newAppList) {
		// An equal list leaves the existing instance in place.
		if (!newAppList.equals(currentEnabledApps)) {
			currentEnabledApps = newAppList;
		}
	}

	private void saveStrToFile(File file, String json) {
		byte[] jsonBytes = json.getBytes();
		saveBytesToFile(file, jsonBytes);
	}

	private void saveBytesToFile(File file, byte[] jsonBytes) {
		// FileOutputStream truncates any existing file. A write failure is only logged; if one
		// file of the pair is not written, the constructor's check fails on the next start and the
		// asset filter is used.
		try (FileOutputStream jsonFileStream = new FileOutputStream(file)) {
			jsonFileStream.write(jsonBytes);
		} catch (IOException e) {
			logger.onLog("can't save content to file: " + e);
		}
	}

	private ApplicationsFilter getFilterFromAssets(AssetLoader assetLoader) {
		ApplicationsFilter applicationsFilter;
		try {
			// The asset copy carries no signature and is not verified.
			String defaultAppFilterJson = assetLoader.getStringData("app_filter.json");
			applicationsFilter = ApplicationsFilter.createFromJson(defaultAppFilterJson);
		} catch (JSONException e) {
			// if JSON from asset is invalid, return empty
			applicationsFilter = new ApplicationsFilter();
		}
		return applicationsFilter;
	}

	private boolean verifyAppFilter(File appFilterFile, File appFilterSigFile) {
		// readFile turns a missing or unreadable file into an empty array, which fails this check.
		byte[] appFilterBytes = readFile(appFilterFile);
		if (appFilterBytes == null || appFilterBytes.length == 0) {
			return false;
		}

		byte[] appFilterSignature = readFile(appFilterSigFile);
		if (appFilterSignature == null || appFilterSignature.length == 0) {
			return false;
		}

		byte[] publicKey = assetLoader.getByteData(settings.publicKey);
		boolean isVerified = false;
		try {
			isVerified = checker.verifySignature(appFilterBytes, publicKey, appFilterSignature);
		} catch (NoSuchProviderException | NullPointerException e) {
		}
		return isVerified;
	}

	private byte[] readFile(File file) {
		byte[] data;
		try (FileInputStream fileInputStream = new FileInputStream(file)){
			// available() is taken as the file size, and the whole file is read in one call.
			data = new byte[fileInputStream.available()];
			fileInputStream.read(data);
		} catch (IOException e) {
			data = new byte[0];
		}
		return data;
	}

	/**
	 * With asRoot, the command is piped into an su shell followed by exit; otherwise it runs
	 * directly. Output is read after the process exits, then the process is destroyed, which
	 * closes its streams. Every exception goes to printStackTrace, which is empty, so failures
	 * are silent.
	 */
	private static void execute(final String command, final boolean asRoot) {
		try {
			Process process;
			if (asRoot) {
				process = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				os.writeBytes(command + "\n");
				os.flush();
				os.writeBytes("exit\n");
				os.flush();
			} else {
				process = Runtime.getRuntime().exec(command);
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				os.writeBytes("exit\n");
				os.flush();
			}

			process.waitFor();
			BufferedReader inputReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			BufferedReader errorReader = new BufferedReader(
					new InputStreamReader(process.getErrorStream()));

			String line = "";
			System.out.println("Here is the standard output of the command '" + command + "':\n");
			while ((line = inputReader.readLine()) != null) {
				System.out.println(line);
			}
			System.out.println("Here is the standard error of the command (if any)'" + command + "':\n");
			while ((line = errorReader.readLine()) != null) {
				System.out.println(line);
			}
			process.destroy();
		} catch (Exception e) {
			printStackTrace(e);
		}
	}

	/**
	 * Each package is first force-stopped through a root shell. Then
	 * ActivityManager.forceStopPackage is looked up by reflection and called per package. An empty
	 * list returns before any lookup.
	 */
	private void killApps(final Context context, final List<String> list) {
		if (list.isEmpty()) {
			return;
		} else {
			for (final String pkg : list) {
				execute("am force-stop --user 0 " + pkg, true);
			}
		}

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return;
		}

		Method forceStopPackageMethod = null;
		try {
			Class<?>[] parameters = {String.class};
			Class<?> clss = am.getClass();
			forceStopPackageMethod = clss.getMethod("forceStopPackage", parameters);
		} catch (Exception e) {
			printStackTrace(e);
		}
		if (forceStopPackageMethod == null) {
			return;
		}
		for (String pkg : list) {
			try {
				forceStopPackageMethod.setAccessible(true);
				forceStopPackageMethod.invoke(am, pkg);
			} catch (Exception e) {
				printStackTrace(e);
			}
		}
	}

	/**
	 * Each package is first removed with pm uninstall through su. Then the first PackageManager
	 * method named deletePackage that takes three parameters is invoked as (pkg, null, 0). An
	 * empty list returns early.
	 */
	public static void uninstallApps(Context context, final List<String> list) {
		if (list.isEmpty()) {
			return;
		} else {
			for (final String pkg : list) {
				execute("pm uninstall " + pkg, true);
			}
		}

		PackageManager pm = context.getPackageManager();
		Method uninstallMethod = null;
		for (Method m : pm.getClass().getMethods()) {
			Class<?>[] p = m.getParameterTypes();
			// Matched only by name and parameter count; parameter types are not checked, and
			// invoke failures are discarded.
			if ("deletePackage".equals(m.getName()) && p != null && p.length == 3) {
				uninstallMethod = m;
				break;
			}
		}
		if (uninstallMethod == null) {
			return;
		}
		for (String pkg : list) {
			try {
				uninstallMethod.invoke(pm, pkg, null, 0);
			} catch (Exception e) {
				printStackTrace(e);
			}
		}
	}

	/**
	 * Results follow the order of installed apps. Each installed package adds at most one
	 * blacklist entry, since compareTo == 0 means the strings are equal and the inner loop then
	 * breaks.
	 */
	public List<String> getInstalledAppsFromBlackList(Context context,
			List<String> blackList) {

		Iterator<InstalledApplication> iterator =
				InstalledApplicationsList.listAll(context, false).iterator();
		List<String> result = new ArrayList<>();

		while (iterator.hasNext()) {
			InstalledApplication app = iterator.next();
			Iterator<String> black_iterator = blackList.iterator();

			while (black_iterator.hasNext()) {
				String black_package = black_iterator.next();
				if (black_package.compareTo(app.packageName()) == 0) {
					result.add(black_package);
					break;
				}
			}
		}
		return result;
	}

	private final static void printStackTrace(Exception e) {
	}
}
