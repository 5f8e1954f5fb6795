package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.Fragment;

import app.callbacks.OfflineListener;
import jp.dorrinia.jguidest.R;

/**
 * Offline prompt; only offline_ok reaches OfflineListener, and the other button just calls j0.
 */
public class OfflineDialog extends b.k.a.b_2 {
    public OfflineListener listener;

    public OfflineDialog() {}

    // Attach: the target fragment receives the button callbacks.
    @Override
    public void G(Context context) {
        super.G(context);
        Fragment target = z();
        // If z() returns null, listener stays null; a non-null target that is not an
        // OfflineListener throws ClassCastException here.
        if (target != null) listener = (OfflineListener) target;
    }

    /**
     * Creates a dialog shown when the device is offline.
     * @param savedInstanceState Instance state.
     * @return Dialog for the offline state.
     */
    @Override
    public Dialog k0(Bundle savedInstanceState) {
        b.b.a.c_2.a_2 builder =  new b.b.a.c_2.a_2(l(), R.style.LowerCaseAllowedDialogStyle);
        AlertController.b_2 params = builder.a;
        params.h = y(R.string.offline_message);
        params.c = R.mipmap.colored_icon;
        builder.c(y(R.string.offline_ok),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Requires G to have found a target implementing OfflineListener;
                                // otherwise listener is still null here.
                                listener.retry();
                            }
                        }
                );
        builder.b(y(R.string.offline_ng),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                OfflineDialog.this.j0(false, false);
                            }
                        }
                );
        l0(false);

        return builder.a();
    }
}
