/*
 * Wraps an indeterminate ProgressDialog that back presses and outside touches can't dismiss;
 * showDialog and dissmissDia check isShowing first, so repeated calls of either do nothing.
 */
package com.elritia.vod.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal "please wait" dialog with a spinner and a message.
 */
public class DialogTip {
    private ProgressDialog dialog;

    public DialogTip(Context context, String msg) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dissmissDia() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
