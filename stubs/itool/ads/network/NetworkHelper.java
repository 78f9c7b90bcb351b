package itool.ads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the itool.ads ad SDK, which no registry serves: tells whether the device has a
 * network connection, as ConnectivityManager reports it.
 */
public class NetworkHelper {
    private static NetworkHelper instance;
    private final ConnectivityManager connectivityManager;

    private NetworkHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static synchronized NetworkHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkHelper(context);
        }
        return instance;
    }

    public boolean isConnected() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
