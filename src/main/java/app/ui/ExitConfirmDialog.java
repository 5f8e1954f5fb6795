package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.fragment.app.Fragment;

import app.callbacks.ExitConfirmListener;
import jp.dorrinia.jguidest.R;

/**
 * Exit confirmation; only the exit_confirm_ok button reaches ExitConfirmListener, and the other
 * button just calls j0.
 */
public class ExitConfirmDialog extends b.k.a.b_2 {
    public ExitConfirmListener listener;

    public ExitConfirmDialog() {}

    // Attach: the target fragment receives the button callbacks.
    @Override
    public void G(Context context) {
        super.G(context);
        Fragment target = z();
        // If z() returns null, listener stays null; a non-null target that is not an
        // ExitConfirmListener throws ClassCastException here.
        if (target != null) listener = (ExitConfirmListener) target;
    }

    /**
     * Creates a dialog for exiting the app.
     * @param savedInstanceState Instance state.
     * @return Dialog for exiting app.
     */
    @Override
    public Dialog k0(Bundle savedInstanceState) {
        b.b.a.c_2.a_2 builder =  new b.b.a.c_2.a_2(l(), R.style.LowerCaseAllowedDialogStyle);
        builder.a.f = y(R.string.exit_confirm_title);
        AlertController.b_2 params = builder.a;
        params.h = y(R.string.exit_confirm_message);
        params.c = R.mipmap.colored_icon;
        builder.c(y(R.string.exit_confirm_ok),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Requires G to have found a target implementing ExitConfirmListener;
                            // otherwise listener is still null here.
                            listener.confirm();
                        }
                    }
                );
        builder.b(y(R.string.exit_confirm_ng),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ExitConfirmDialog.this.j0(false, false);
                        }
                    }
            );
        l0(false);

        return builder.a();
    }
}
