/*
 * Fills a launcher diagnostic screen with device, version, MAC, time, network, user and speed-test
 * rows. onCreateView binds the rows and gets the shared network observer and speed-test controller
 * from the application. onResume writes the fixed values and subscribes to the live streams.
 * onPause clears every subscription, so each resume starts over. Network updates refresh the
 * address and MAC rows, and the same stream restarts speed measurement. Per-group reports then
 * replace each row's progress bar with "OK" or a colored list of failed checks.
 */
package tv.sybedor.mediaapp_launcher.about.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.LauncherApp;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.TimeParameters;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.Check;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.SpeedTestController;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.speed_test.TestGroup;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.MediaAppData;
import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user.User;
import tv.sybedor.mediaapp_launcher.about.domain.update.CurrentVersions;
import tv.sybedor.mediaapp_launcher.about.domain.update.DeviceInfo;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DiagnosticItemView;
import tv.sybedor.mediaapp_launcher.about.ui.customview.DotsProgressBar;
import tv.sybedor.mediaapp_launcher.common.MacInfo;
import tv.sybedor.mediaapp_launcher.network.ConnectionType;
import tv.sybedor.mediaapp_launcher.network.NetworkParameters;
import tv.sybedor.mediaapp_launcher.network.NetworkStateObserver;

@SuppressWarnings("ConstantConditions")
public class DiagnosticFragment extends Fragment {
    private static final String TAG = "tv.sybedor.mediaapp_launcher.about.ui.DiagnosticFragment";

    private DiagnosticItemView stbModelView;
    private DiagnosticItemView androidVersionView;
    private DiagnosticItemView currentTimeView;
    private DiagnosticItemView timeZoneView;
    private DiagnosticItemView ipAddressView;
    private DiagnosticItemView gatewayAddressView;
    private DiagnosticItemView dns1AddressView;
    private DiagnosticItemView dns2AddressView;
    private DiagnosticItemView mediaAppVersionView;
    private DiagnosticItemView launcherVersionView;
    private DiagnosticItemView firmwareVersionView;
    private DiagnosticItemView ethernetMacView;
    private DiagnosticItemView wifiMacView;
    private DiagnosticItemView connectionTypeView;
    private DiagnosticItemView testGroup1View;
    private DiagnosticItemView testGroup2View;
    private DiagnosticItemView testGroup3View;
    private DiagnosticItemView userLoginView;
    private DiagnosticItemView userOperatorView;

    /**
     * Created once per fragment instance; onPause only clears it, so the same container takes the
     * next onResume's subscriptions.
     */
    private CompositeDisposable compositeDisposable;

    private TimeParameters timeParameters;
    private NetworkStateObserver networkStateObserver;
    private SpeedTestController speedTestController;
    private MediaAppData mediaAppData;
    private DeviceInfo deviceInfo;
    private CurrentVersions currentVersions;
    private MacInfo macInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        compositeDisposable = new CompositeDisposable();
        timeParameters = new TimeParameters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_diagnostic, container, false);
        // The cast requires the host application to be LauncherApp; the network observer and
        // speed-test controller come from it and are shared beyond this fragment.
        LauncherApp app = (LauncherApp) getActivity().getApplication();
        mediaAppData = new MediaAppData(getActivity());
        deviceInfo = new DeviceInfo();
        macInfo = new MacInfo();
        networkStateObserver = app.getNetworkStateObserver();
        currentVersions = new CurrentVersions(getActivity());
        stbModelView = view.findViewById(R.id.DiagnosticStbModel);
        androidVersionView  = view.findViewById(R.id.DiagnosticAndroidVersion);
        currentTimeView  = view.findViewById(R.id.DiagnosticCurrentTime);
        timeZoneView  = view.findViewById(R.id.DiagnosticTimeZone);
        ipAddressView = view.findViewById(R.id.DiagnosticIpAddress);
        gatewayAddressView = view.findViewById(R.id.DiagnosticGatewayAddress);
        dns1AddressView  = view.findViewById(R.id.DiagnosticDns1Address);
        dns2AddressView = view.findViewById(R.id.DiagnosticDns2Address);
        mediaAppVersionView = view.findViewById(R.id.DiagnosticMediaAppVersion);
        launcherVersionView  = view.findViewById(R.id.DiagnosticLauncherVersion);
        firmwareVersionView = view.findViewById(R.id.DiagnosticFirmwareVersion);
        ethernetMacView  = view.findViewById(R.id.DiagnosticEthernetMac);
        wifiMacView  = view.findViewById(R.id.DiagnosticWifiMac);
        connectionTypeView = view.findViewById(R.id.DiagnosticConnectionType);
        testGroup1View = view.findViewById(R.id.DiagnosticDnsSpeed);
        testGroup2View = view.findViewById(R.id.DiagnosticConnectionTime);
        testGroup3View = view.findViewById(R.id.DiagnosticDownloadingSpeed);
        userLoginView  = view.findViewById(R.id.DiagnosticUserLogin);
        userOperatorView = view.findViewById(R.id.DiagnosticUserOperator);
        speedTestController = app.getSpeedTestController();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // MAC rows are filled at once and again on every network update, so a changed connection
        // shows current interface addresses.
        showMacAddresses();
        stbModelView.setValue(deviceInfo.getModel());
        androidVersionView.setValue(deviceInfo.getAndroidVersion());
        timeZoneView.setValue(timeParameters.getTimeZone());
        mediaAppVersionView.setValue(currentVersions.getMediaAppVersion());
        launcherVersionView.setValue(currentVersions.getLauncherVersion());
        firmwareVersionView.setValue(deviceInfo.getFirmwareVersion());

        // The error handlers here and below are empty, so a failing stream just stops updating its
        // row and the row keeps its last value.
        Disposable mediaAppDisposable = mediaAppData.checkUserData()
                .subscribe(this::showUserData, e -> {
                });

        Disposable currentTimeDisposable = timeParameters.getCurrentTime()
                .subscribe(currentTimeView::setValue, e -> {
                }, () -> {
                });

        Disposable networkDisposable = networkStateObserver.getNetworkParameters()
                .subscribe(networkParameters -> {
                    showNetworkParameters(networkParameters);
                    showMacAddresses();
                        }, e -> {
                }, () -> {
                });

        // Report rows are bound before the run chain below is subscribed. That chain maps every
        // network update to its connected flag, so a disconnect triggers a run too. debounce
        // passes only a value followed by 200 ms of quiet: updates at 0, 100 and 150 ms give one
        // run at about 350 ms. flatMap does not cancel an earlier measureAll, and every item it
        // emits calls showProgressBars.
        CompositeDisposable speedTestDisposable = initSpeedTestViews();
        // Re-run all speed tests whenever the network state settles
        Disposable speedTestRunDisposable = networkStateObserver.getNetworkParameters()
                .map(NetworkParameters::isConnected)
                .debounce(200, TimeUnit.MILLISECONDS)
                .flatMap(isConnected -> speedTestController.measureAll())
                .subscribe(isConnected -> showProgressBars(), e -> {
                }, () -> {
                });

        // All five disposables share one container so onPause stops them together;
        // speedTestDisposable itself holds one report subscription per shown group.
        compositeDisposable.addAll(mediaAppDisposable, currentTimeDisposable, networkDisposable, speedTestDisposable,
                speedTestRunDisposable);
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear disposes the time, network, user and speed-test subscriptions while the screen is
        // hidden, but unlike dispose it leaves the container usable.
        compositeDisposable.clear();
    }

    private void showNetworkParameters(NetworkParameters networkParameters) {
        ipAddressView.setValue(networkParameters.getIp());
        gatewayAddressView.setValue(networkParameters.getGateway());
        dns1AddressView.setValue(networkParameters.getDns1());
        dns2AddressView.setValue(networkParameters.getDns2());
        // The row shows the connection type's toString text as is.
        ConnectionType connectionType = networkParameters.getConnectionType();
        connectionTypeView.setValue(connectionType.toString());
    }

    /**
     * An empty login or operator hides its row; "-" is still written, so the hidden row never
     * keeps a stale value.
     */
    private void showUserData(User user) {
        String login = user.getLogin();
        boolean isLoginEmpty = login.isEmpty();
        userLoginView.setVisibility(isLoginEmpty? View.GONE : View.VISIBLE);
        userLoginView.setValue(isLoginEmpty? "-" : login);

        String operator = user.getOperator();
        boolean isOperatorEmpty = operator.isEmpty();
        userOperatorView.setVisibility(isOperatorEmpty ? View.GONE : View.VISIBLE);
        userOperatorView.setValue(isOperatorEmpty ? "-" : operator);
    }

    /**
     * A report either asks for the progress bar, meaning its group is still measuring, or carries
     * the finished result to render.
     */
    private void showReport(SpeedTestController.Report report, DiagnosticItemView testView) {
        if (report.showProgressBar) {
            testView.showProgressBar();
        } else {
            testView.setValue(createDiagnosticMsg(report.failedChecks), true);
        }
    }

    /**
     * Null and empty lists both mean no check failed and give "OK". Otherwise the titles are
     * joined with ", ". For example, an ERROR check "dns" and a WARNING check "ping" give "Edns,
     * Wping", with the first part in diagnostic_error and the second in diagnostic_warning.
     */
    private SpannableString createDiagnosticMsg(List<Check> failedChecks) {
        if (failedChecks == null || failedChecks.isEmpty()) {
            return new SpannableString("OK");
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < failedChecks.size(); i++) {
            Check check = failedChecks.get(i);
            // Any level other than ERROR gets the warning color.
            int color = Check.SeverityLevel.ERROR.equals(check.getLevel()) ?
                    R.color.diagnostic_error : R.color.diagnostic_warning;
            ssb.append(createDiagnosticMessage(check.getLevel().equals(Check.SeverityLevel.ERROR), check.getTitle(), color));
            // A separator goes only between items, never after the last.
            if (i != failedChecks.size() - 1) {
                ssb.append(", ");
            }
        }
        return SpannableString.valueOf(ssb);
    }

    /**
     * The E or W prefix marks severity even where colors are hard to tell apart. The color
     * argument is a resource id, resolved here to an ARGB value. The span covers the whole string.
     */
    private SpannableString createDiagnosticMessage(boolean isCriticalError, String msg, int color) {
        String verboseMsg = isCriticalError ? "E" + msg : "W" + msg;
        SpannableString result = new SpannableString(verboseMsg);
        int rgb = getResources().getColor(color);
        result.setSpan(new ForegroundColorSpan(rgb), 0, result.length(), 0);
        return result;
    }

    /**
     * Assigns the controller's test groups, sorted by their natural order, to the three rows in
     * sequence, and subscribes each row to its group's reports. Rows are blanked first so results
     * from a previous resume don't show. Groups beyond the third are ignored by the early return.
     * With two groups, rows one and two show them and row three becomes INVISIBLE, keeping its
     * layout space.
     */
    private CompositeDisposable initSpeedTestViews() {
        testGroup1View.setValue("");
        testGroup2View.setValue("");
        testGroup3View.setValue("");
        CompositeDisposable compositeDisposable = new CompositeDisposable();
        Queue<DiagnosticItemView> testViews = new ArrayDeque<>();
        testViews.add(testGroup1View);
        testViews.add(testGroup2View);
        testViews.add(testGroup3View);

        List<TestGroup> testGroupList = speedTestController.getTestGroup();
        // Sorting happens in place on the list the controller returned.
        Collections.sort(testGroupList);
        for (TestGroup testGroup : testGroupList) {
            if (testViews.isEmpty()) {
                // The queue is empty here, so skipping the hiding loop leaves no row unhandled.
                return compositeDisposable;
            }
            DiagnosticItemView testView = testViews.remove();
            testView.setVisibility(View.VISIBLE);
            testView.setTitle(testGroup.getTitle());
            // Each pass installs a fresh progress bar for the row.
            testView.setProgressBar(new DotsProgressBar(getActivity()));
            testView.showProgressBar();
            // testView is a new local each iteration, so every subscription updates only its own
            // row.
            Disposable speedCheckUpdate = speedTestController.getReportByGroup(testGroup.getId())
                    .subscribe(report -> showReport(report, testView), e -> {

                    }, () -> {

                    });
            compositeDisposable.add(speedCheckUpdate);
        }
        // Views left without a test group are hidden
        for (DiagnosticItemView testView : testViews) {
            testView.setVisibility(View.INVISIBLE);
        }
        return compositeDisposable;
    }

    /**
     * Only rows holding a test group are visible, so rows hidden by initSpeedTestViews stay hidden
     * while a new run starts.
     */
    private void showProgressBars() {
        if (testGroup1View.getVisibility() == View.VISIBLE) {
            testGroup1View.showProgressBar();
        }
        if (testGroup2View.getVisibility() == View.VISIBLE) {
            testGroup2View.showProgressBar();
        }
        if (testGroup3View.getVisibility() == View.VISIBLE) {
            testGroup3View.showProgressBar();
        }
    }

    private void showMacAddresses() {
        String ethMac = macInfo.getEthMacAddress();
        ethMac = formatMacAddr(ethMac);
        ethernetMacView.setValue(ethMac);
        String wifiMac = macInfo.getWifiMacAddress();
        wifiMac = formatMacAddr(wifiMac);
        wifiMacView.setValue(wifiMac);
    }

    /**
     * Null and empty addresses both show as "-"; any other value is shown unchanged.
     */
    private String formatMacAddr(String macAddr) {
        if (macAddr == null || macAddr.isEmpty()) {
            return "-";
        }
        return macAddr;
    }
}
