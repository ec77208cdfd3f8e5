package com.talvaren.lib.activities;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the help dialog by cancelling it when its positive button is clicked.
 */
final class PayInfoCollectActivity$5 implements View.OnClickListener {
    private Dialog dialog;

    PayInfoCollectActivity$5(Dialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        dialog.cancel();
    }
}
