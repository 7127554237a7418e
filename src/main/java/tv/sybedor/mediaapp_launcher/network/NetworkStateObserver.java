/*
 * Turns connectivity broadcasts into UPDATE events on a BehaviorSubject. From those events it
 * derives observables for connection status, the Wi-Fi MAC and IP settings. The subject is seeded
 * with one UPDATE, so each subscriber gets a value straight away, and after register each
 * CONNECTIVITY_ACTION broadcast recomputes every stream. Ethernet settings come from
 * LinkProperties on Android M and later, and from dhcp.eth0 system properties before that. Wi-Fi
 * settings come from WifiManager DHCP info.
 */
package tv.sybedor.mediaapp_launcher.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.sybedor.mediaapp_launcher.about.domain.diagnostic.SystemProperties;

public class NetworkStateObserver extends BroadcastReceiver {

    private enum Event {
        UPDATE,
    }

    private final String TAG = getClass().getName();
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private final BehaviorSubject<Event> subj;

    public NetworkStateObserver(Context context) {
        // Using the application context keeps the system services from holding on to a
        // shorter-lived context.
        Context appcontext = context.getApplicationContext();

        connectivityManager = (ConnectivityManager) appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) appcontext.getSystemService(Context.WIFI_SERVICE);

        subj = BehaviorSubject.create();
        // The initial event makes each derived stream compute once on subscribe, even before any
        // broadcast arrives.
        subj.onNext(Event.UPDATE);
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Broadcasts reach this object only after registration. unregister must use a context on
        // which this receiver was registered, or Android throws IllegalArgumentException.
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action == null || action.isEmpty()) {
            return;
        }

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            subj.onNext(Event.UPDATE);
        }
    }

    public Observable<NetworkParameters> getNetworkParameters() {
        // flatMap starts a new delayed lookup for each event and does not cancel earlier ones, so
        // quick successive broadcasts yield one emission each.
        return subj.flatMap(event -> getWifiOrEthernetParameters());
    }

    public Observable<Boolean> getConnectionStatus() {
        return subj.map(event -> {
            // Evaluated on the thread that emits the event: the main thread for broadcasts, or the
            // subscriber's thread for the replayed seed.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        });
    }

    /**
     * get mac address of the wifi device, emitted only while wifi is connected.
     * @return mac address as reported by WifiManager
     */
    public Observable<String> getWifiMac() {
        return subj.map(event -> isWifiConnected()).filter(it -> it)
                .map(it -> wifiManager.getConnectionInfo().getMacAddress());
    }

    private Observable<NetworkParameters> getWifiOrEthernetParameters() {
        // Ethernet is checked before Wi-Fi. With neither connected, the no-argument
        // NetworkParameters is emitted.
        return Observable.fromCallable(() ->  {
            NetworkParameters result = new NetworkParameters();
            if (isEthernetConnected()) {
                result = getEthernetParameters();
            } else if (isWifiConnected()) {
                result = getWifiParameters();
            }

            // The callable runs on the io scheduler when subscribed. Its value is emitted one
            // second later and delivered on the main thread.
            return result;
        }).delay(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private NetworkParameters getEthernetParameters() {
        NetworkParameters result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            List<LinkAddress> addresses = linkProperties.getLinkAddresses();
            List<RouteInfo> routes = linkProperties.getRoutes();
            List<InetAddress> dnses = linkProperties.getDnsServers();

            String ip = null;
            String gateway = null;
            String dns1 = null;
            String dns2 = null;

            // Only the first link address is used, whatever its address family.
            if (addresses.size() >= 1) {
                ip = addresses.get(0).getAddress().getHostAddress();
            }

            // The loop does not stop at the first match, so if several default routes exist, the
            // last one's gateway is kept.
            for (int i = 0; i < routes.size(); i++) {
                RouteInfo route = routes.get(i);
                if (route.isDefaultRoute()) {
                    gateway = route.getGateway().getHostAddress();
                }
            }

            // DNS servers beyond the second are ignored. Values not found stay null here, while
            // the branch for older versions uses "-".
            for (int i = 0; i < dnses.size(); i++) {
                if (i == 0) dns1 = dnses.get(i).getHostAddress();
                else if (i == 1) dns2 = dnses.get(i).getHostAddress();
            }

            result = new NetworkParameters(ConnectionType.ETHERNET, ip, gateway, dns1, dns2);
        } else {
            String ip = SystemProperties.read("dhcp.eth0.ipaddress", "-");
            String gateway = SystemProperties.read("dhcp.eth0.gateway", "-");
            String dns1 = SystemProperties.read("dhcp.eth0.dns1", "-");
            String dns2 = SystemProperties.read("dhcp.eth0.dns2", "-");
            result = new NetworkParameters(ConnectionType.ETHERNET, ip, gateway, dns1, dns2);
        }

        return result;
    }

    private NetworkParameters getWifiParameters() {
        DhcpInfo rawInfo = wifiManager.getDhcpInfo();

        String ip = rawIpToStr(rawInfo.ipAddress);
        String gateway = rawIpToStr(rawInfo.gateway);
        String dns1 = rawIpToStr(rawInfo.dns1);
        String dns2 = rawIpToStr(rawInfo.dns2);

        return new NetworkParameters(ConnectionType.WIFI, ip, gateway, dns1, dns2);
    }

    private String rawIpToStr(int rawIp) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (rawIp & 0xFF);
        bytes[1] = (byte) ((rawIp >> 8) & 0xFF);
        bytes[2] = (byte) ((rawIp >> 16) & 0xFF);
        bytes[3] = (byte) ((rawIp >> 24) & 0xFF);

        // Returned unchanged only if getByAddress rejects the array.
        String ip = "-";

        try {
            InetAddress inetAddress = InetAddress.getByAddress(bytes);
            ip = inetAddress.getHostAddress();
        } catch (UnknownHostException ignore) {
        }

        return ip;
    }

    private boolean isEthernetConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Only the active network is examined, so a connected Wi-Fi link is not reported while
        // Ethernet is the active one.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    private boolean isWifiConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
