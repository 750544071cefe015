// Stand-in for Media3's NetworkTypeObserver: the current network type, read from the
// ConnectivityManager, and a, the minified lambda that tells a newly registered listener of it.
package androidx.media3.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkTypeObserver {
    // Media3's C.NETWORK_TYPE_* codes.
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final int NETWORK_TYPE_OFFLINE = 1;
    public static final int NETWORK_TYPE_WIFI = 2;
    public static final int NETWORK_TYPE_CELLULAR_UNKNOWN = 6;
    public static final int NETWORK_TYPE_ETHERNET = 7;

    public interface Listener {
        void onNetworkTypeChanged(int networkType);
    }

    private final Context context;

    public NetworkTypeObserver(Context context) {
        this.context = context;
    }

    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE_OFFLINE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // In this stub every mobile connection gives cellular-unknown, unlike Media3,
                // which maps the connection's subtype to a 2G, 3G, 4G or 5G code.
                return NETWORK_TYPE_CELLULAR_UNKNOWN;
            case ConnectivityManager.TYPE_ETHERNET:
                return NETWORK_TYPE_ETHERNET;
            default:
                return NETWORK_TYPE_UNKNOWN;
        }
    }

    public static void a(NetworkTypeObserver observer, Listener listener) {
        listener.onNetworkTypeChanged(observer.getNetworkType());
    }
}
