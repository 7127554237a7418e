/*
 * Turns package-change broadcasts into AppUpdateReport events that subscribers read through
 * getChanges(). Only the removed, added, replaced and changed actions produce a report, and any
 * other action is logged and dropped. Because the subject is a BehaviorSubject, a new subscriber
 * first receives the latest report.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class AppUpdateReceiver extends BroadcastReceiver {
	private static final String TAG = AppUpdateReceiver.class.getName();
	private BehaviorSubject<AppUpdateReport> updateSubj = BehaviorSubject.create();

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((intent == null) || (intent.getAction() == null)) return;
		String action = intent.getAction();
		String dataString = intent.getDataString();
		Log.d(TAG, "action: " + action + ", packageId: " + ((dataString == null)?"null":dataString));
		// When the data URI is missing, packageId is an empty string rather than null. For
		// example, "package:a.b" yields "a.b".
		String packageId = (dataString != null)?dataString.replace("package:", "").trim():"";
		switch (action) {
			case Intent.ACTION_PACKAGE_REMOVED:
			case Intent.ACTION_PACKAGE_ADDED:
			case Intent.ACTION_PACKAGE_REPLACED:
			case Intent.ACTION_PACKAGE_CHANGED:
				updateSubj.onNext(new AppUpdateReport(action, packageId));
				break;
		}
	}

	public Observable<AppUpdateReport> getChanges() {
		return updateSubj;
	}

	public static class AppUpdateReport {
		final public String action;
		final public String packageId;

		public AppUpdateReport(String action, String packageId) {
			this.action = action;
			this.packageId = packageId;
		}
	}
}
