package app.client.callbacks;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connection callbacks that record connection state changes on the owning {@link ConnectionManager}.
 */
public final class ConnectionCallbacksImpl implements ConnectionCallbacks {

    /**
     * The owner of this {@link ConnectionCallbacks}
     */
    public final ConnectionManager client;

    public ConnectionCallbacksImpl(ConnectionManager client, AccessMarker marker) {
        this.client = client;
    }

    @Override
    public final void onConnectionLost(int cause, boolean remote) {
        // All client fields touched here are guarded by client.lock. The unlock stays in finally
        // so a throwing listener cannot leave it held.
        client.lock.lock();

        try {
            // While the other result is still a success, only report a suspension once
            if(!client.resuming && client.currentConnection != null && client.currentConnection.isSuccess()) {
                client.resuming = true;

                client.retryHandler.onConnectionSuspended(cause);
            } else {
                // Clearing the flag lets the next loss after a fresh success count as a suspension
                // again.
                client.resuming = false;

                // Otherwise pass the loss on to the listeners
                client.listeners.notifyConnectionLost(cause, remote);

                // Reset both stored results
                client.currentConnection = null;

                client.connectionResult = null;
            }
        } finally {
            client.lock.unlock();
        }
    }

    @Override
    public final void onConnected(Bundle bundle) {
        client.lock.lock();

        try {
            // Store or merge the connection hint
            if(client.connectionHint == null) {
                // The caller's bundle is kept by reference, so later putAll merges change that
                // same object. A null bundle leaves the hint null until a non-null one arrives.
                client.connectionHint = bundle;
            } else {
                if(bundle != null) {
                    // Keys in the newer bundle overwrite equal keys already stored.
                    client.connectionHint.putAll(bundle);
                }
            }

            // Signalize that the connectionResult is a success
            client.connectionResult = ConnectionResult.RESULT_SUCCESS;

            // Let the owner react to the new result
            ConnectionManager.updateConnectionState(client);
        } finally {
            client.lock.unlock();
        }

    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        client.lock.lock();

        try {
            // A failure replaces any stored success before the owner re-evaluates its state.
            client.connectionResult = result;
            ConnectionManager.updateConnectionState(client);
        } finally {
            client.lock.unlock();
        }
    }

}
