/*
 * Shows the transparent_progress_dialog layout with the TransparentProgressDialog style in a
 * dialog the user cannot cancel.
 */
package it.telvelia.promox.customer.dialog;

import android.app.Dialog;
import android.content.Context;

import it.telvelia.promox.customer.R;

public class TransparentProgressDialog extends Dialog {

    public TransparentProgressDialog(Context context) {
        super(context, R.style.TransparentProgressDialog);

        setContentView(R.layout.transparent_progress_dialog);
        setCancelable(false);
    }
}
