package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.callbacks.PushConfirmListener;
import jp.dorrinia.jguidest.R;

/**
 * Push permission prompt; both buttons report to PushConfirmListener, so every choice reaches the
 * listener.
 */
public class PushConfirmDialog extends DialogFragment {
    public PushConfirmListener listener;
    /**
     * Simple class name, computed once when the class loads.
     */
    public static final String TAG = PushConfirmDialog.class.getSimpleName();

    // Attach: the target fragment receives the button callbacks.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment target = getTargetFragment();
        // If getTargetFragment() returns null, listener stays null; a non-null target that is not a
        // PushConfirmListener throws ClassCastException here.
        if (target != null) listener = (PushConfirmListener) target;
    }

    /**
     * Creates a dialog for asking permission for push notifications.
     * @param savedInstanceState Instance state.
     * @return Dialog for push notification permission.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the other dialogs, this one uses no LowerCaseAllowedDialogStyle and sets no
        // title.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.push_confirm_message));
        builder.setIcon(R.mipmap.colored_icon);
        builder.setPositiveButton(getString(R.string.push_confirm_ok),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onConfirm();
                            }
                        }
                );
        builder.setNegativeButton(getString(R.string.push_confirm_ng),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Decline also goes through the listener, whereas
                                // ExitConfirmDialog's second button only calls dismiss().
                                listener.onDecline();
                            }
                        }
                );
        setCancelable(false);

        return builder.create();
    }
}
