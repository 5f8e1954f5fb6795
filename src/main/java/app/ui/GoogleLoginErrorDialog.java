package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import jp.dorrinia.jguidest.R;

/**
 * Informational only: one button, no listener, and nothing is reported back.
 */
public class GoogleLoginErrorDialog extends b.k.a.b_2 {
    public GoogleLoginErrorDialog() {}

    /**
     * Adds nothing to the superclass; unlike the other dialogs, it takes no listener from z().
     */
    @Override
    public void G(Context context) {
        super.G(context);
    }

    /**
     * Creates a dialog telling that the Google login failed.
     * @param savedInstanceState Instance state.
     * @return Dialog for the login error.
     */
    @Override
    public Dialog k0(Bundle savedInstanceState) {
        b.b.a.c_2.a_2 builder =  new b.b.a.c_2.a_2(l(), R.style.LowerCaseAllowedDialogStyle);
        builder.a.f = y(R.string.google_login_error_title);
        AlertController.b_2 params = builder.a;
        params.h = y(R.string.google_login_error_message);
        params.c = R.mipmap.colored_icon;
        builder.c(y(R.string.google_login_error_ok),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The only button calls j0(false, false), the same call the other
                                // dialogs use on their second button.
                                GoogleLoginErrorDialog.this.j0(false, false);
                            }
                        }
                );
        l0(false);

        return builder.a();
    }
}
