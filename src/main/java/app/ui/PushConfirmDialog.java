package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.Fragment;

import app.callbacks.PushConfirmListener;
import jp.dorrinia.jguidest.R;

/**
 * Push permission prompt; both buttons report to PushConfirmListener, so every choice reaches the
 * listener.
 */
public class PushConfirmDialog extends b.k.a.b_2 {
    public PushConfirmListener listener;
    /**
     * Simple class name, computed once when the class loads.
     */
    public static final String TAG = PushConfirmDialog.class.getSimpleName();

    // Attach: the target fragment receives the button callbacks.
    @Override
    public void G(Context context) {
        super.G(context);
        Fragment target = z();
        // If z() returns null, listener stays null; a non-null target that is not a
        // PushConfirmListener throws ClassCastException here.
        if (target != null) listener = (PushConfirmListener) target;
    }

    /**
     * Creates a dialog for asking permission for push notifications.
     * @param savedInstanceState Instance state.
     * @return Dialog for push notification permission.
     */
    @Override
    public Dialog k0(Bundle savedInstanceState) {
        // Unlike the other dialogs, this one uses no LowerCaseAllowedDialogStyle and sets no
        // title.
        b.b.a.c_2.a_2 builder = new b.b.a.c_2.a_2(l());
        AlertController.b_2 params = builder.a;
        params.h = y(R.string.push_confirm_message);
        params.c = R.mipmap.colored_icon;
        builder.c(y(R.string.push_confirm_ok),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onConfirm();
                            }
                        }
                );
        builder.b(y(R.string.push_confirm_ng),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Decline also goes through the listener, whereas
                                // ExitConfirmDialog's second button only calls j0.
                                listener.onDecline();
                            }
                        }
                );
        l0(false);

        return builder.a();
    }
}
