package jp.lordarex.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.callbacks.NetworkListener;
import app.ui.OfflineDialog;
import app.ui.WebViewFragment;

/**
 * Broadcast receiver which reacts on network state changed.
 */
public class NetworkStateReceiver extends BaseBroadcastReceiver {
    /**
     * Class name(log)
     */
    public static final String TAG = NetworkStateReceiver.class.getSimpleName();

    /**
     * Callback source
     */
    public NetworkListener presenter = null;

    /**
     * Constructor
     *
     * @param listener Callback source. It implements onReceive callback.
     */
    public NetworkStateReceiver(NetworkListener listener) {
        // The listener must be a WebViewFragment, because onReceive casts it when the network
        // drops.
        presenter = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no active network. That is the only case that does anything here.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            //  Connected wifi: nothing to do
        } else if (networkInfo != null) {
            //  Connected mobile: nothing to do
        } else {
            //  Not connected: show the offline dialog over the fragment
            WebViewFragment fragment = (WebViewFragment) presenter;
            // The dialog is only shown while the fragment is active, because showing it needs the
            // fragment's activity.
            if (fragment.isAdded()) {
                OfflineDialog dialog = new OfflineDialog();
                // The target fragment lets the dialog call back into the fragment that raised it;
                // request code 0.
                dialog.setTargetFragment(fragment, 0);
                dialog.show(fragment.getActivity().getSupportFragmentManager(),
                        OfflineDialog.class.getSimpleName());
            }
        }
    }
}
