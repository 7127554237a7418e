/*
 * Shows a list screen of launchable apps under a leading About row, attached to and detached from
 * a caller-supplied root ViewGroup. show() inflates the layout once. prepare() rebuilds the rows
 * on every show: all listed apps, passed through InstalledApplicationsList.filter, then the
 * enabled-apps filter, then the application filter. A click, or A/thumb keys on the selected row,
 * either launches the app and sends BACK to the router, or sends ABOUT for the About row.
 * Back-like keys send BACK. The view, font, icon store and adapter are created lazily and reused
 * across shows.
 */
package tv.sybedor.mediaapp_launcher.applications;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.FontsProvider;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;

public class AllApplications implements
		AdapterView.OnItemClickListener, IFragmentView {

	/**
	 * The About row carries this option code. ListItem also defaults mOption to 1, so app rows
	 * carry the same value, which is why itemClick checks isApplication first.
	 */
	public static final int OPTION_ABOUT = 1;
	private Activity mActivity = null;
	/**
	 * Guards show() and hide() so the view is not added to mRoot twice or removed when absent.
	 * Adding a view that already has a parent throws.
	 */
	private boolean mIsShown = false;
	private ViewGroup mRoot = null;
	private View mMainView = null;
	private Typeface mFont = null;
	private ListView mList = null;
	private AllApplicationsAdapter mAdapter = null;
	private ApplicationIconStore mIconStore;
	private Router mRouter;
    private String mMediaAppPackageName;

    public AllApplications(Activity activity, String mediaAppPackageName, ViewGroup root) {
		mActivity = activity;
        mMediaAppPackageName = mediaAppPackageName;
		mRoot = root;
		// The activity's Application must be a LauncherApp, otherwise this cast throws
		// ClassCastException.
		mRouter = ((LauncherApp)mActivity.getApplication()).getRouter();
	}

	@Override
	public String getTag() {
		return getClass().getName();
	}

	@Override
	public void show() {
		if (mIsShown) {
			return;
		}
		LayoutInflater li = mActivity.getLayoutInflater();
		if (null == mMainView) {
			mMainView = li.inflate(
					R.layout.tv_sybedor_mediaapp_launcher_all_applications,
					null);
		}
		// prepare() fills the adapter and finds the list before the view is attached, so the list
		// appears populated.
		prepare();
		mRoot.addView(mMainView);
		mIsShown = true;
	}

	@Override
	public void hide() {
		if (!mIsShown) {
			return;
		}
		mRoot.removeView(mMainView);
		mIsShown = false;
	}

	@Override
	public boolean processKeyUp(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			// INVALID_POSITION is -1. This guard keeps itemClick from indexing the row list with
			// it.
			if (mList.getSelectedItemPosition() != AdapterView.INVALID_POSITION) {
				itemClick(mList.getSelectedItemPosition());
			}
			break;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_ESCAPE:
			mRouter.putCommand(Command.BACK);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		itemClick(position);
	}

	private void itemClick(int position) {
		// Position indexes the adapter's row list directly, and row 0 is always the About entry.
		ListItem pItem = mAdapter.mAllApplications.get(position);
		if (pItem.isApplication()) {
			InstalledApplicationsList.launch(mActivity, pItem.packageName());
			// After launching the app, BACK closes this screen.
			mRouter.putCommand(Command.BACK);
		}
		else {
			if (pItem.option() == OPTION_ABOUT) {
				mRouter.putCommand(Command.ABOUT);
			}
		}
	}

	private void prepare() {

		LauncherApp app = (LauncherApp) mActivity.getApplication();
		if (null == mFont) {
			mFont = app.getFontsProvider().getFont(FontsProvider.FontType.BASE);
		}
		if (null == mList) {
			mList = mMainView.findViewById(R.id.AllApplicationsList);
		}
		if (null == mIconStore) {
			mIconStore = app.getIconStore();
		}
		if (null == mAdapter) {
			mAdapter = new AllApplicationsAdapter(mActivity, mIconStore, mFont);
		}
		// The rows are rebuilt on each show, so apps installed or removed since the last show are
		// picked up.
		List<InstalledApplication> list = InstalledApplicationsList.listAll(
				mActivity, false);
		list = InstalledApplicationsList.filter(
				list,
				mActivity.getPackageName(),
                mMediaAppPackageName
		);
        EnabledApps enabledApps = app.getAppFilterController().getEnabledApps();
        // The enabled-apps filter runs first, and the application filter is applied to its result.
        list = app.getAppFilterController().getApplicationFilter().filter(enabledApps.filter(list));

		mAdapter.updateList(makeList(list));
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		// Row 1 is the first real app, because row 0 is About. It is placed 200 pixels below the
		// list top.
		mList.setSelectionFromTop(1, 200);
				
		mList.requestFocus();
	}

	/**
	 * About is always first, so the row count is apps + 1. For example, 3 apps give 4 rows, with
	 * About at 0 and the apps at 1–3.
	 */
	private List<ListItem> makeList(List<InstalledApplication> list) {
		List<ListItem> result = new ArrayList<ListItem>();
		ListItem aboutItem = makeAboutListItem();
		result.add(aboutItem);
		for (InstalledApplication ia : list) {
			result.add(ListItem.fromInstalledApplication(ia));
		}
		return result;
	}

	private ListItem makeAboutListItem() {
		ListItem result = new ListItem();
		result.setLabel(mActivity.getString(R.string.about_service));
		result.setIcon(mActivity.getResources().getDrawable(
				R.drawable.ic_launcher));
		result.setIsApplication(false);
		result.setOption(OPTION_ABOUT);
		// A fixed package name for the About row. getView passes it to the icon store as the key,
		// just like a real package.
		result.setPackageName("kz.telecom.tv_launcher.about_item");
		return result;
	}

	private static class AllApplicationsAdapter extends BaseAdapter {

		private final Context mContext;
		private final Typeface mTypeface;
		private final ApplicationIconStore iconStore;
		/**
		 * Replaced wholesale by updateList and read directly by the outer class's itemClick.
		 */
		private List<ListItem> mAllApplications = new ArrayList<ListItem>();

		public AllApplicationsAdapter(Context context, ApplicationIconStore iconStore, Typeface typeface) {
			this.iconStore = iconStore;
			mContext = context;
			mTypeface = typeface;
		}

		public void updateList(List<ListItem> apps) {
			mAllApplications = apps;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mAllApplications.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are reached by position through mAllApplications, not through getItem, which
			// returns null.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			// Inflates a cell only when there is no recycled view. A recycled view reuses its
			// ViewHolder from the tag.
			if (convertView == null) {
				vi = LayoutInflater.from(mContext).inflate(R.layout.tv_sybedor_mediaapp_launcher_application_cell, parent, false);
				IconSwitcher is = vi.findViewById(R.id.ApplicationIcon);
				TextView tv = vi.findViewById(R.id.ApplicationName);
				holder = new ViewHolder(is, tv, position);
				holder.name.setTypeface(mTypeface);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			// A recycled holder may have shown another row, so its position is overwritten before
			// the icon request receives both the holder and the position.
			holder.position = position;
			String packageName = mAllApplications.get(position).packageName();
			iconStore.getIcon(holder, position, packageName);
			holder.name.setText(mAllApplications.get(position).label());
			return vi;
		}
	}

	/**
	 * Adds two fields to InstalledApplication: whether the row launches an app, and an option
	 * code. The defaults mark a row as an application.
	 */
	private static class ListItem extends InstalledApplication {
		private boolean mIsApplication = true;
		private int mOption = 1;

		public boolean isApplication() {
			return mIsApplication;
		}

		public void setIsApplication(boolean isApplication) {
			mIsApplication = isApplication;
		}

		public int option() {
			return mOption;
		}

		public void setOption(int option) {
			mOption = option;
		}

		/**
		 * Copies the package, label, icon and version code. mIsApplication keeps its default true.
		 */
		public static ListItem fromInstalledApplication(
				InstalledApplication ia) {
			ListItem result = new ListItem();
			result.setPackageName(ia.packageName());
			result.setLabel(ia.label());
			result.setIcon(ia.icon());
			result.setVersionCode(ia.versionCode());
			return result;
		}
	}
}
