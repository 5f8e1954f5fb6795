/*
 * Reports whether the device has a connected active network, using ConnectivityManager obtained
 * from App.instance.
 */
package e.a.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.lordarex.App;

public final class NetworkUtil {

    public static Boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // When there is no active network, netInfo is null and the method returns false.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }

        return false;

    }
}
