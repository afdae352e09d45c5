/*
 * A BroadcastReceiver that recomputes one static flag from the active network on each broadcast it
 * receives; isAvailable reads that flag from any thread.
 */
package cloud.torviria.abdulrahmansudais;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps whether the device has a network connection, as the last connectivity change told it.
 * Until told otherwise it answers true.
 */
public class ConnectionChecker extends BroadcastReceiver {

    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // No connectivity service and no active network both count as unavailable, and so does a
        // network that is still connecting.
        available = network != null && network.isConnected();
    }
}
