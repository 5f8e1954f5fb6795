/*
 * On device boot, creates a BackgroundService and calls its start with the boot context.
 */
package jp.dorrinia.jguidest;

import android.content.Context;

public class OnBootReceiver extends BootReceiverBase{

    @Override
    protected void onBoot(Context context) {
        BackgroundService service = new BackgroundService();
        service.start(context);
    }
}
