package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.dorrinia.jguidest.R;

/**
 * Informational only: one button, no listener, and nothing is reported back.
 */
public class GoogleLoginErrorDialog extends DialogFragment {
    public GoogleLoginErrorDialog() {}

    /**
     * Adds nothing to the superclass; unlike the other dialogs, it takes no listener from getTargetFragment().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Creates a dialog telling that the Google login failed.
     * @param savedInstanceState Instance state.
     * @return Dialog for the login error.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.LowerCaseAllowedDialogStyle);
        builder.setTitle(getString(R.string.google_login_error_title));
                builder.setMessage(getString(R.string.google_login_error_message));
        builder.setIcon(R.mipmap.colored_icon);
        builder.setPositiveButton(getString(R.string.google_login_error_ok),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The only button calls dismiss(), the same call the other
                                // dialogs use on their second button.
                                GoogleLoginErrorDialog.this.dismiss();
                            }
                        }
                );
        setCancelable(false);

        return builder.create();
    }
}
