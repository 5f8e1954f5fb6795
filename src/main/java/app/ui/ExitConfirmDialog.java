package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.callbacks.ExitConfirmListener;
import jp.dorrinia.jguidest.R;

/**
 * Exit confirmation; only the exit_confirm_ok button reaches ExitConfirmListener, and the other
 * button just calls dismiss().
 */
public class ExitConfirmDialog extends DialogFragment {
    public ExitConfirmListener listener;

    public ExitConfirmDialog() {}

    // Attach: the target fragment receives the button callbacks.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment target = getTargetFragment();
        // If getTargetFragment() returns null, listener stays null; a non-null target that is not an
        // ExitConfirmListener throws ClassCastException here.
        if (target != null) listener = (ExitConfirmListener) target;
    }

    /**
     * Creates a dialog for exiting the app.
     * @param savedInstanceState Instance state.
     * @return Dialog for exiting app.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LowerCaseAllowedDialogStyle);
        builder.setTitle(getString(R.string.exit_confirm_title));
                builder.setMessage(getString(R.string.exit_confirm_message));
        builder.setIcon(R.mipmap.colored_icon);
        builder.setPositiveButton(getString(R.string.exit_confirm_ok),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requires onAttach to have found a target implementing ExitConfirmListener;
                            // otherwise listener is still null here.
                            listener.confirm();
                        }
                    }
                );
        builder.setNegativeButton(getString(R.string.exit_confirm_ng),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ExitConfirmDialog.this.dismiss();
                        }
                    }
            );
        setCancelable(false);

        return builder.create();
    }
}
