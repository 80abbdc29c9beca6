/*
 * Sorts the device's active network into three integer states, for callers that choose their
 * behaviour by connection kind.
 */
package de.tordevo.rocket.model.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * 0 no connection, 1 Wi-Fi (equal to ConnectivityManager.TYPE_WIFI), 2 any other connection
     * (mobile data).
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network and a network that exists but is not connected both count as no
        // connection.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return 0;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityManager.TYPE_WIFI;
        }
        return 2;
    }
}
