/*
 * Caches launcher icons in an LRU map keyed by package name and keeps that map in step with
 * package broadcasts once registerReceiver is called. loadIcons fills the map for every launcher
 * activity, preferring the custom icon bundle, and adds one entry under ABOUT_ITEM. getIcon serves
 * hits at once and loads misses on a background HandlerThread, delivering the result on the
 * constructing thread's handler. onReceive adds, drops or refreshes single entries.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplicationIconStore extends BroadcastReceiver{

	private final PackageManager packageManager;
	private final Context context;

	private final Handler handler;
	private final IconLoader iconLoader;

	private final LruCache<String, Drawable> icons;

	private final CustomIconsBundle customIconsBundle;

	public final static String ABOUT_ITEM = "kz.telecom.tv_launcher.about_item";

	public ApplicationIconStore(Context context) {
		// LruCache is created without a sizeOf override, so the limit counts entries, not bytes.
		// For example, 512 MB of max memory gives 536870912 / 1024 / 8 = 65536 entries.
		final int MAX_SIZE = (int)(Runtime.getRuntime().maxMemory() / 1024) / 8;

		icons = new LruCache<>(MAX_SIZE);

		this.context = context;
		this.packageManager = context.getPackageManager();
		// Handler() binds to the looper of the constructing thread, so the constructor must run on
		// a looper thread; loaded icons are delivered there.
		handler = new Handler();
		iconLoader = new IconLoader("icon_loader");
		// post() uses the handler created in onLooperPrepared, which runs on the new thread after
		// start(), or makes it itself if it comes first.
		iconLoader.start();

		customIconsBundle = new CustomIconsBundle(context);

	}

	public void registerReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry package: URIs, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");


		context.registerReceiver(this, filter);
	}

	public void unregisterReceiver(Context context){
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null || intent.getAction() == null){
			return;
		}

		String action = intent.getAction();
		String packageName = "";

		String data = intent.getDataString();

		if (data != null) {
			// For example, "package:com.example" becomes "com.example". With no data the name
			// stays empty, which addIcon and removeIcon resolve by comparing against the launcher
			// list.
			packageName = data.replace("package:", "").trim();
		}

		switch (action){
			case Intent.ACTION_PACKAGE_ADDED:
				addIcon(packageName);
				break;
			case Intent.ACTION_PACKAGE_REMOVED:
				removeIcon(packageName);
				break;
			case Intent.ACTION_PACKAGE_CHANGED:
			case Intent.ACTION_PACKAGE_REPLACED:
				updateIcon(packageName);
				break;
		}
	}


	/**
	 * Runs synchronously on the caller's thread and makes one PackageManager lookup per launcher
	 * activity.
	 */
	public void loadIcons(){
		// Получем список приложений
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);

		final List<ResolveInfo> ril = packageManager.queryIntentActivities(i, 0);

		for(ResolveInfo r: ril){
			String packageName = r.activityInfo.packageName;

			Drawable d;
			if(customIconsBundle.hasIcon(packageName)){
				d = customIconsBundle.getIcon(packageName);
			}
			else {
				d = getAppDrawable(packageName);
			}

			icons.put(packageName, d);
		}
		// ABOUT_ITEM is not a package name; it is a cache key that holds the icon of the fixed
		// package named here.
		Drawable aboutItemDrawable = getAppDrawable("kz.telecom.tv_launcher");
		icons.put(ABOUT_ITEM, aboutItemDrawable);
	}


	/**
	 * Cache hits are set at once. Misses load at 120 dpi on icon_loader and are then cached (unless
	 * the package is gone) and shown through the main handler.
	 */
	public void getIcon(final ViewHolder h, final int currentRequestPosition, final String packageName){
		if(packageName == null){
			h.icon.setIcon(null);
			return;
		}

		Drawable applicationDrawable = icons.get(packageName);

		if(applicationDrawable != null){
			h.icon.setIcon(applicationDrawable);
		} else {

			final IconLoaderListener loaderListener = new IconLoaderListener(h, currentRequestPosition);

			Runnable loadIconRunnable = () -> {
				Drawable d = getAppDrawable(packageName, DisplayMetrics.DENSITY_LOW);

				// Queued at the front so the result runs ahead of pending messages on that thread;
				// this path writes the cache only on the handler's thread.
				handler.postAtFrontOfQueue(() -> {
					if (d != null) {
						icons.put(packageName, d);
					}
					loaderListener.showIcon(d);
				});
			};

			iconLoader.post(loadIconRunnable);
		}
	}

	private Drawable getAppDrawable(String packageName){
		PackageInfo packageInfo;

		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		if(packageInfo == null){
			return null;
		}

		// The density follows the API level: 18 and up uses XXXHIGH (640 dpi), 16–17 uses XXHIGH
		// (480), and older levels use XHIGH (320). getDrawableForDensity is reached only from API
		// 15.
		int densityForLargeIcon = DisplayMetrics.DENSITY_XHIGH;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			densityForLargeIcon = DisplayMetrics.DENSITY_XXXHIGH;
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			densityForLargeIcon = DisplayMetrics.DENSITY_XXHIGH;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			try {
				Context applicationContext = context.createPackageContext(packageInfo.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					// The three-argument form is Lollipop's themed variant; null means no theme.
					return applicationContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, densityForLargeIcon, null);
				}
				else {
					return applicationContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, densityForLargeIcon);
				}
			} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
				// If the package's resources cannot be opened or lack the icon, PackageManager's
				// own icon is returned instead.
				return packageManager.getApplicationIcon(packageInfo.applicationInfo);
			}
		}else{
			return packageManager.getApplicationIcon(packageInfo.applicationInfo);
		}
	}

	private Drawable getAppDrawable(String packageName, int densityDpi){
		PackageInfo packageInfo;

		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		if(packageInfo == null){
			return null;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			try {
				Context applicationContext = context.createPackageContext(packageInfo.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					return applicationContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, densityDpi, null);
				}
				else {
					return applicationContext.getResources().getDrawableForDensity(packageInfo.applicationInfo.icon, densityDpi);
				}
			} catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
				return packageManager.getApplicationIcon(packageInfo.applicationInfo);
			}
		}else{
			return packageManager.getApplicationIcon(packageInfo.applicationInfo);
		}
	}

	private Drawable getDefaultAppDrawable(String packageName){

		try {
			return packageManager.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

	}


	/**
	 * Custom icons are not consulted here. With no usable name, or when no icon is found, the
	 * first launcher package missing from the cache is loaded instead.
	 */
	private void addIcon(String packageName){
		if(packageName != null && !packageName.isEmpty()){
			Drawable d = getAppDrawable(packageName);

			if(d != null){
				this.icons.put(packageName, d);
				return;
			}
		}

		List<String> packageList = getPackageList();
		if(packageList.isEmpty()){
			return;
		}

		String newPackageName = null;
		// snapshot() returns a copy, so the scan does not iterate the live cache.
		Map<String, Drawable> cachedIcons = this.icons.snapshot();
		for (String item : packageList) {
			if (!cachedIcons.containsKey(item)) {
				newPackageName = item;
				break;
			}
		}

		if (newPackageName != null) {
			Drawable drawable = getAppDrawable(newPackageName);
			this.icons.put(newPackageName, drawable);
		}
	}

	/**
	 * Needs a non-empty name and at least one launcher activity. A null drawable keeps the old
	 * cached entry.
	 */
	private void updateIcon(String packageName){
		if(packageName == null || packageName.isEmpty()){
			return;
		}else{
			List<String> packageList = getPackageList();
			if(packageList.isEmpty()){
				return;
			}
		}

		Drawable applicationDrawable;
		if(customIconsBundle.hasIcon(packageName)){
			applicationDrawable = customIconsBundle.getIcon(packageName);
		}
		else {
			applicationDrawable = getAppDrawable(packageName);
		}

		if(applicationDrawable == null){
			return;
		}

		this.icons.put(packageName, applicationDrawable);
	}

	private void removeIcon(String packageName){

		// With no name, the first cached key that is no longer among the launcher packages is
		// removed, and only that one.
		if(packageName == null || packageName.isEmpty()){
			List<String> packageList = getPackageList();

			if(packageList.isEmpty()){
				return;
			}

			String oldPackageName = null;
			Map<String, Drawable> cachedIcons = this.icons.snapshot();
			for (String item : cachedIcons.keySet()) {
				if (!packageList.contains(item)) {
					oldPackageName = item;
					break;
				}
			}

			if (oldPackageName != null) {
				this.icons.remove(oldPackageName);
			}
			return;
		}

		this.icons.remove(packageName);
	}

	private List<String> getPackageList() {
		Intent i = new Intent(Intent.ACTION_MAIN, null);
		i.addCategory(Intent.CATEGORY_LAUNCHER);

		final List<ResolveInfo> ril = packageManager.queryIntentActivities(i, 0);

		List<String> packageList = new ArrayList<>();
		for (ResolveInfo info : ril) {
			packageList.add(info.activityInfo.packageName);
		}
		return packageList;
	}


	/**
	 * Background looper for icon loads. Its handler field is volatile because onLooperPrepared
	 * writes it on the loader thread while post reads it on the caller's thread.
	 */
	private class IconLoader extends HandlerThread {

		private volatile Handler handler;

		public IconLoader(String name) {
			super(name);
		}

		@Override
		protected void onLooperPrepared() {
			handler = new Handler(getLooper());
		}

		public void post(Runnable r) {
			// Before onLooperPrepared has run, getLooper() waits for the looper.
			if (handler == null) {
				handler = new Handler(getLooper());
			}
			// Front-of-queue posting makes the most recent request load before older queued ones.
			handler.postAtFrontOfQueue(r);
		}

	}
}
