package jp.dorrinia.jguidest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that does its subclass's onBoot when the device has booted.
 */
public abstract class BootReceiverBase extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            onBoot(context);
        }
    }

    protected abstract void onBoot(Context context);
}
