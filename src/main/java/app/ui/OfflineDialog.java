package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.callbacks.OfflineListener;
import jp.dorrinia.jguidest.R;

/**
 * Offline prompt; only offline_ok reaches OfflineListener, and the other button just calls dismiss().
 */
public class OfflineDialog extends DialogFragment {
    public OfflineListener listener;

    public OfflineDialog() {}

    // Attach: the target fragment receives the button callbacks.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment target = getTargetFragment();
        // If getTargetFragment() returns null, listener stays null; a non-null target that is not an
        // OfflineListener throws ClassCastException here.
        if (target != null) listener = (OfflineListener) target;
    }

    /**
     * Creates a dialog shown when the device is offline.
     * @param savedInstanceState Instance state.
     * @return Dialog for the offline state.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LowerCaseAllowedDialogStyle);
                builder.setMessage(getString(R.string.offline_message));
        builder.setIcon(R.mipmap.colored_icon);
        builder.setPositiveButton(getString(R.string.offline_ok),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Requires onAttach to have found a target implementing OfflineListener;
                                // otherwise listener is still null here.
                                listener.retry();
                            }
                        }
                );
        builder.setNegativeButton(getString(R.string.offline_ng),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                OfflineDialog.this.dismiss();
                            }
                        }
                );
        setCancelable(false);

        return builder.create();
    }
}
