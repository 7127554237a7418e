/*
 * Shows an update screen with current and server-offered versions of three components: the media
 * player app, the launcher and the firmware. Each component has a label, a divider and an update
 * button. onCreateView binds the views and draws all three rows once. While the fragment is
 * resumed, it re-draws a row whenever its updater stream (or the app-update receiver) emits. After
 * changing visibility, each show method asks the inner focus controller to move focus away from a
 * button that was just hidden. The controller maps D-pad keys between the three buttons and turns
 * a confirm key into a router command.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.List;
import java.util.Map;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.focus.BaseFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.focus.IHasFocusController;
import tv.sybedor.mediaapp_launcher.about.domain.update.CurrentVersions;
import tv.sybedor.mediaapp_launcher.about.ui.customview.CustomVersionTextView;
import tv.sybedor.mediaapp_launcher.app_updater.Updater;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;
import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.Router;
import tv.sybedor.mediaapp_launcher.firmware_updater.FirmwareUpdater;

/**
 * Exposes its focus controller through IHasFocusController, so the host can route key events to
 * it.
 */
public class UpdatingFragment extends Fragment implements IHasFocusController {

    private static final String TAG = "tv.sybedor.mediaapp_launcher.about.ui.UpdatingFragment";

    /**
     * Set in onCreate, and read by every show method and subscription, so onCreate must run before
     * onCreateView and onResume.
     */
    private LauncherApp launcherApp;
    /**
     * Receives the update commands posted by the focus controller's key handlers.
     */
    private Router router;

    private TextView mCurrentApplicationVersionView;
    private TextView mCurrentLauncherVersionView;
    private TextView mCurrentFirmwareVersionView;
    private CustomVersionTextView mAvailableApplicationVersionView;
    private CustomVersionTextView mAvailableLauncherVersionView;
    private CustomVersionTextView mAvailableFirmwareVersionView;
    private View mApplicationDividerView;
    private View mLauncherDividerView;
    private View mFirmwareDividerView;
    private TextView mUpdateAppView;
    private TextView mUpdateLauncherView;
    private TextView mUpdateFirmwareView;
    /**
     * Created in onCreateView before the first show call, because every show method ends by
     * calling updateFocus on it.
     */
    private UpdateFocusController mFocusController;

    /**
     * Both texts are loaded in onCreateView, before any show method uses them to build a label.
     */
    private String newVersionIsAvailableText;
    private String itIsTheLastVersionText;
    private CurrentVersions currentVersions;

    /**
     * These start as empty disposables so onPause can call dispose() without a null check. Each
     * onResume replaces them with live subscriptions.
     */
    private Disposable launcherDisp = Disposables.empty();
    private Disposable mediaappDisp = Disposables.empty();
    private Disposable firmwareDisp = Disposables.empty();
    private Disposable appReceiverDisp = Disposables.empty();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the application object is a LauncherApp. Any other class throws
        // ClassCastException here.
        launcherApp = (LauncherApp) getActivity().getApplication();
        router = launcherApp.getRouter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, because the fragment framework attaches the returned root
        // itself.
        View root = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_updating, container, false);
        mCurrentApplicationVersionView = root.findViewById(R.id.CurrentApplicationVersion);
        mCurrentLauncherVersionView = root.findViewById(R.id.CurrentLauncherVersion);
        mCurrentFirmwareVersionView = root.findViewById(R.id.CurrentFirmwareVersion);
        mAvailableApplicationVersionView = root.findViewById(R.id.AvailableApplicationVersion);
        mAvailableLauncherVersionView = root.findViewById(R.id.AvailableLauncherVersion);
        mAvailableFirmwareVersionView = root.findViewById(R.id.AvailableFirmwareVersion);
        mApplicationDividerView = root.findViewById(R.id.UpdateApplicationDivider);
        mLauncherDividerView = root.findViewById(R.id.UpdateLauncherDivider);
        mFirmwareDividerView = root.findViewById(R.id.UpdateFirmwareDivider);
        mUpdateLauncherView = root.findViewById(R.id.UpdateLauncher);
        mUpdateAppView = root.findViewById(R.id.UpdateApplication);
        mUpdateFirmwareView = root.findViewById(R.id.UpdateFirmware);
        // For an unrecognised device model, the whole firmware block is taken out of the layout
        // with GONE.
        if (KnownDevices.getModel() == KnownDevices.Model.UNKNOWN) {
            final FrameLayout updateFirmwareInfo = root.findViewById(R.id.UpdateFirmwareInfo);
            updateFirmwareInfo.setVisibility(View.GONE);
        }

        /*
        *  mUpdateAppView, mUpdateLauncherView, mUpdateFirmwareView - это 3 кнопки обновления
        * */

        mFocusController = new UpdateFocusController();
        // Loaded before showMediaAppVersions below, which concatenates them with version names.
        newVersionIsAvailableText = getString(R.string.update_has_new_version);
        itIsTheLastVersionText = getString(R.string.update_newest_version);
        currentVersions = new CurrentVersions(getActivity());

        /* Текущие версии (начало)*/
        mCurrentApplicationVersionView.setText(currentVersions.getMediaAppVersion());
        mCurrentLauncherVersionView.setText(currentVersions.getLauncherVersion());
        mCurrentFirmwareVersionView.setText(currentVersions.getFirmwareVersion());
        /* Текущие версии (конец)*/

        currentVersions = new CurrentVersions(getActivity());
        // Relies on the fields set above: the bound views, both texts, currentVersions and
        // mFocusController. Moving these calls earlier would hit null fields.
        showMediaAppVersions();

        showLauncherVersions();

        // Устанавливает вид отображения текста новой версии прошивки и
        // вид кнопки, по умолчанию
        showFirmwareVersions();

        // Переносит фокус, если текущая кнопка скрыта
        mFocusController.updateFocus();
        return root;
    }

    @Override
    public void onResume() {
        // Each stream's emitted value is ignored. An emission only triggers a fresh read of the
        // updater's state through the matching show method. Errors and completion are swallowed by
        // empty lambdas, so a failed stream just stops refreshing its row.
        super.onResume();

        /*Проверяет версии лаунчера*/
        launcherDisp = launcherApp.getLauncherUpdater().getResult().subscribe(
                resultCode -> showLauncherVersions(),
                error -> {},
                () -> {});

        /*Проверяет версии медиаплеера*/
        mediaappDisp = launcherApp.getMediaappUpdater().getResult().subscribe(
                resultCode -> showMediaAppVersions(),
                error -> {},
                () -> {});

        /*Проверяет версии прошивки*/
        firmwareDisp = launcherApp.getFirmwareUpdater().getResult().subscribe(
                result -> showFirmwareVersions(), // handler
                error -> {},                         // no errors
                () -> {});                           // no completion

        /*Проверяет версии медиаплеера*/
        appReceiverDisp = launcherApp.getAppUpdateReceiver().getChanges().subscribe(
                report -> showMediaAppVersions(), // handler
                error -> {},                         // no errors
                () -> {});                           // no completion
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposing here pairs with subscribing in onResume. Rows stop updating while the fragment
        // is paused, and the next onResume does not stack a second set of subscriptions.
        launcherDisp.dispose();
        mediaappDisp.dispose();
        firmwareDisp.dispose();
        appReceiverDisp.dispose();
    }

    @Override
    public BaseFocusController getFocusController() {
        // Returns null if called before onCreateView has created the controller.
        return mFocusController;
    }

    /**
     * Picks one of three looks for the media player row: install offer, latest version, or update
     * offer. The same button serves both install and update, so its text is reset in each visible
     * case.
     */
    private void showMediaAppVersions() {
        // Устанавливает текущую версию приложения
        mCurrentApplicationVersionView.setText(currentVersions.getMediaAppVersion());

        // Updater отвечает за обновление медиаплеера
        final Updater mediaappUpdater = launcherApp.getMediaappUpdater();

        // Информация об установленном приложении (медиаплеер)
        final InstalledApplication meta = InstalledApplicationsList.app(getActivity(), "kz.telecom.tv_stb");

        // A null meta means the media player package is not installed. A server version then turns
        // the button into an install button; without one, label, divider and button are all
        // hidden.
        if (meta == null) { // No mediaapp, probably you need to install it
            if (mediaappUpdater.hasCurrentVersion()) {
                final String newVersionText = mediaappUpdater.currentVersionName();
                mAvailableApplicationVersionView.setText(newVersionIsAvailableText + " " + newVersionText, true);
                mUpdateAppView.setText(R.string.about_install);
                mAvailableApplicationVersionView.setVisibility(View.VISIBLE);
                mApplicationDividerView.setVisibility(View.VISIBLE);
                mUpdateAppView.setVisibility(View.VISIBLE);
            } else {
                mAvailableApplicationVersionView.setVisibility(View.INVISIBLE);
                mApplicationDividerView.setVisibility(View.INVISIBLE);
                mUpdateAppView.setVisibility(View.INVISIBLE);
            }
        } else if (!mediaappUpdater.hasCurrentVersion() || meta.versionCode() >= mediaappUpdater.currentVersionCode()) {
            /**
             * Если версия медиаплеера на сервере отсутствует (mediaappUpdater.hasCurrentVersion() == false)
             * или установленная версия не меньше версии на сервере
             * (meta.versionCode() >= mediaappUpdater.currentVersionCode()),
             * то рядом с версией медиаплеера видим надпись "Версия вашей программы последняя".
             * Кнопки "Обновить" нет.
             */

            // Надпись "Версия вашей программы последняя"
            mAvailableApplicationVersionView.setText(itIsTheLastVersionText);

            // Надпись видна, разделитель и кнопка скрыты
            mAvailableApplicationVersionView.setVisibility(View.VISIBLE);
            // With no newer version there is nothing to act on, so only the "latest version" label
            // stays visible.
            mApplicationDividerView.setVisibility(View.INVISIBLE);
            mUpdateAppView.setVisibility(View.INVISIBLE);
        } else {
            /**
             * Иначе (с сервера пришла версия медиаплеера, и она больше нашей) показываем
             * новую версию и кнопку обновления.
             */

            final String newVersionText = mediaappUpdater.currentVersionName();

            // Надпись: "Есть новая версия ..."
            mAvailableApplicationVersionView.setText(newVersionIsAvailableText + " " + newVersionText, true);
            // Example: installed versionCode 40 and server versionCode 41. The check 40 >= 41
            // fails, so this branch shows "new version" plus the server name, with an Update
            // button. With 41 installed, the previous branch shows the latest-version label
            // instead.
            mUpdateAppView.setText(R.string.about_update);
            mAvailableApplicationVersionView.setVisibility(View.VISIBLE);
            mApplicationDividerView.setVisibility(View.VISIBLE);
            mUpdateAppView.setVisibility(View.VISIBLE);
        }

        // Переносит фокус, если текущая кнопка скрыта
        mFocusController.updateFocus();
    }

    /**
     * Unlike the media player row, the launcher row never offers an install. It only reports an
     * update when the launcher is installed and older than the server copy.
     */
    private void showLauncherVersions() {
        // Устанавливает текущую версию лаунчера
        mCurrentLauncherVersionView.setText(currentVersions.getLauncherVersion());

        // Updater отвечает за обновление лаунчера
        final Updater launcherUpdater = launcherApp.getLauncherUpdater();

        final boolean hasNewVersion;
        if (launcherUpdater.hasCurrentVersion()) {
            // Информация об установленном приложении (лаунчер)
            final InstalledApplication meta = InstalledApplicationsList.app(getActivity(), "kz.telecom.tv_launcher");

            // A missing package (null meta) counts as no new version. Example: installed 12,
            // server 13 gives true; installed 13, server 13 gives false.
            hasNewVersion = meta != null && meta.versionCode() < launcherUpdater.currentVersionCode();
        }
        else {
            // Если мы не имеем версию лаунчера скаченного из интернета, то считаем, что у нас
            // нет новой версии лаунчера, которая есть на сервере
            hasNewVersion = false;
        }

        // Записывает версию лаунчера
        availableNewVersion(mAvailableLauncherVersionView, mLauncherDividerView, mUpdateLauncherView, hasNewVersion, launcherUpdater.currentVersionName());

        mFocusController.updateFocus();
    }

    /**
     * Firmware availability comes only from the firmware updater's flags. The installed firmware
     * version is not compared here.
     */
    private void showFirmwareVersions() {
        // Устанавливает текущую версию прошивки
        mCurrentFirmwareVersionView.setText(currentVersions.getFirmwareVersion());

        // FirmwareUpdater отвечает за обновление фирмваре
        FirmwareUpdater firmwareUpdater = launcherApp.getFirmwareUpdater();
        // Both flags must be set; a firmware that is ready but has no user dialog still shows as
        // latest.
        boolean hasNewVersion = firmwareUpdater.isReadyToUpdate() && firmwareUpdater.hasUserDialog();
        // The numeric firmware version is turned into a string and passed through the same
        // formatter used for the current firmware version.
        String newVersionText = CurrentVersions.formatFirmwareVersion(String.valueOf(firmwareUpdater.getFirmwareVersion()));

        // Записывает версию фирмваре
        availableNewVersion(mAvailableFirmwareVersionView, mFirmwareDividerView, mUpdateFirmwareView, hasNewVersion, newVersionText);

        mFocusController.updateFocus();
    }

    /**
     * Если есть новая версия и её название не пустое, показываем надпись о новой версии,
     * разделитель и кнопку обновления; иначе надпись "Версия вашей программы последняя".
     */
    private void availableNewVersion(CustomVersionTextView versionTextView, View dividerView, View updateButton, boolean hasNewVersion, String currentVersion) {
        // An empty or null version name counts as no update even when hasNewVersion is true. This
        // keeps the screen from showing a bare "new version" text.
        if (hasNewVersion && !TextUtils.isEmpty(currentVersion)) {
            versionTextView.setText(newVersionIsAvailableText + " " + currentVersion, true);
            dividerView.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.VISIBLE);
        } else {
            // Надпись "Версия вашей программы последняя"
            versionTextView.setText(itIsTheLastVersionText, false);
            dividerView.setVisibility(View.INVISIBLE);
            updateButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes all three update buttons non-focusable. The NO_FOCUS handler calls this when focus
     * leaves the button row.
     */
    private void disableFocus() {
        mUpdateLauncherView.setFocusable(false);
        mUpdateAppView.setFocusable(false);
        mUpdateFirmwareView.setFocusable(false);
    }

    /**
     * Supplies the base controller with three things: the views per state, the key transition
     * table and a handler per state.
     */
    private class UpdateFocusController extends BaseFocusController {

        /**
         * Moves focus off the current button when that button is no longer visible. Example: focus
         * is on the launcher button, which gets hidden, and the application button is visible. The
         * scan finds the application button first and focuses it.
         */
        public void updateFocus() {
            // Does nothing when this controller does not hold focus, so background updates cannot
            // steal focus.
            if (!hasFocus()) return;
            // NO_FOCUS has no entry in the view map, so nothing moves while focus is outside the
            // buttons.
            if (!views.containsKey(currentState)) return;
            View stateView = views.get(currentState);
            if (stateView.getVisibility() == View.VISIBLE) return;

            boolean focused = false;
            // Scans in getInitialState order (application, launcher, firmware) and skips the
            // hidden current button. The first visible button wins.
            for (int state : getInitialState()) {
                if (!views.containsKey(state)) continue;
                View view = views.get(state);
                if (view.getVisibility() == View.VISIBLE && view != stateView) {
                    setFocus(state);
                    focused = true;
                    break;
                }
            }
            // When no other button is visible, focus is handed back through returnFocus.
            if (!focused) {
                returnFocus();
            }
        }

        @Override
        public int[] getInitialState() {
            // This order also decides which button updateFocus tries first when it has to move
            // focus.
            return new int[] {State.UPDATE_APPLICATION, State.UPDATE_LAUNCHER, State.UPDATE_FIRMWARE};
        }

        @Override
        public void initViewMap(Map<Integer, View> viewMap) {
            // Binds each button state to its view. updateFocus reads these visibilities to decide
            // where focus may go.
            viewMap.put(State.UPDATE_APPLICATION, mUpdateAppView);
            viewMap.put(State.UPDATE_LAUNCHER, mUpdateLauncherView);
            viewMap.put(State.UPDATE_FIRMWARE, mUpdateFirmwareView);
        }

        @Override
        public void initEventHandlers(Map<Integer, IEventHandler> handlerMap) {
            final IEventHandler updateLauncherClickHandler = keyCode -> {
                // Fires only on DPAD_CENTER or key code 1. These are the same two keys for which
                // the state table keeps the current state.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == 1) {
                    owner().router.putCommand(Command.UPDATE_LAUNCHER);
                }
            };
            final IEventHandler updateAppClickHandler = keyCode -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == 1) {
                    owner().router.putCommand(Command.UPDATE_MEDIAAPP);
                }
            };
            final IEventHandler updateFirmwareClickHandler = keyCode -> {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == 1) {
                    owner().router.putCommand(Command.UPDATE_FIRMWARE);
                }
            };
            // Registered for NO_FOCUS, which the table reaches by DPAD_UP from any button. It
            // ignores the key code, disables the buttons and gives focus back.
            final IEventHandler destroyFocusHandler = keyCode -> {
                owner().disableFocus();
                returnFocus();
            };

            handlerMap.put(State.UPDATE_LAUNCHER, updateLauncherClickHandler);
            handlerMap.put(State.UPDATE_APPLICATION, updateAppClickHandler);
            handlerMap.put(State.UPDATE_FIRMWARE, updateFirmwareClickHandler);

            handlerMap.put(State.NO_FOCUS, destroyFocusHandler);
        }

        @Override
        public void initStateTable(List<TableRow> table) {
            // Each row holds a source state, a key code and the candidate target states. Right
            // from the application button lists launcher before firmware.
            table.add(new TableRow(State.UPDATE_APPLICATION, KeyEvent.KEYCODE_DPAD_RIGHT, new int[] { State.UPDATE_LAUNCHER, State.UPDATE_FIRMWARE }));
            table.add(new TableRow(State.UPDATE_APPLICATION, KeyEvent.KEYCODE_DPAD_UP,    new int[] { State.NO_FOCUS }));
            table.add(new TableRow(State.UPDATE_APPLICATION, KeyEvent.KEYCODE_DPAD_CENTER,new int[] { State.UPDATE_APPLICATION }));
            table.add(new TableRow(State.UPDATE_APPLICATION, 1, new int[] { State.UPDATE_APPLICATION }));

            // The launcher sits between the other two buttons, so it has one left target and one
            // right target.
            table.add(new TableRow(State.UPDATE_LAUNCHER, KeyEvent.KEYCODE_DPAD_RIGHT,   new int[] { State.UPDATE_FIRMWARE }));
            table.add(new TableRow(State.UPDATE_LAUNCHER, KeyEvent.KEYCODE_DPAD_LEFT,    new int[] { State.UPDATE_APPLICATION }));
            table.add(new TableRow(State.UPDATE_LAUNCHER, KeyEvent.KEYCODE_DPAD_UP,      new int[] { State.NO_FOCUS }));
            table.add(new TableRow(State.UPDATE_LAUNCHER, KeyEvent.KEYCODE_DPAD_CENTER, new int[] { State.UPDATE_LAUNCHER }));
            table.add(new TableRow(State.UPDATE_LAUNCHER, 1, new int[] { State.UPDATE_LAUNCHER }));

            // Left from firmware lists launcher before application. No row handles right from
            // firmware or left from the application button.
            table.add(new TableRow(State.UPDATE_FIRMWARE, KeyEvent.KEYCODE_DPAD_LEFT, new int[] { State.UPDATE_LAUNCHER, State.UPDATE_APPLICATION }));
            table.add(new TableRow(State.UPDATE_FIRMWARE, KeyEvent.KEYCODE_DPAD_UP,   new int[] { State.NO_FOCUS }));
            table.add(new TableRow(State.UPDATE_FIRMWARE, KeyEvent.KEYCODE_DPAD_CENTER, new int[] { State.UPDATE_FIRMWARE }));
            table.add(new TableRow(State.UPDATE_FIRMWARE, 1, new int[] { State.UPDATE_FIRMWARE }));
        }

        /**
         * Gives the handler lambdas access to the outer fragment's router and disableFocus.
         */
        private UpdatingFragment owner() {
            return UpdatingFragment.this;
        }

        /**
         * Integer state IDs used as keys in the view map, the handler map and the state table.
         * NO_FOCUS is the only state without a button.
         */
        private abstract class State {
            static final int NO_FOCUS           = 0;
            static final int UPDATE_LAUNCHER    = 1;
            static final int UPDATE_APPLICATION = 2;
            static final int UPDATE_FIRMWARE    = 3;
        }
    }
}
