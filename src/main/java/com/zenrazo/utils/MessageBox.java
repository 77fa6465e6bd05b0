package com.zenrazo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Simple message box
 */
public class MessageBox {

    /**
     * Show message box
     * @param context Context
     * @param title Title
     * @param message Message
     * @param icon Icon
     * @param feedback Feedback
     */
    public static void Show(Context context, String title, String message, Integer icon, Runnable feedback) {
        // Cancelable, so back or an outside touch also closes it. feedback still runs because it
        // hangs on dismiss, not on the button.
        final AlertDialog msgbox = new AlertDialog.Builder(context).create();
        msgbox.setCancelable(true);
        msgbox.setMessage(message);
        msgbox.setTitle(title);
        if (icon != null) {
            msgbox.setIcon(icon);
        }

        msgbox.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On close operation
                if (feedback != null) {
                    // new Handler() binds to the calling thread's Looper, so Show must be called
                    // on a Looper thread. Posting runs feedback after the dismiss finishes.
                    new Handler().post(feedback);
                }
            }
        });

        msgbox.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        msgbox.show();
    }

    /**
     * Show ask dialog
     * @param context Context
     * @param title Title
     * @param message Message
     * @param icon Icon
     * @param buttonOk Button OK label
     * @param buttonCancel Button cancel label
     * @param ok OK feedback
     * @param cancel Cancel feedback
     */
    public static void Ask(Context context, String title, String message, Integer icon, String buttonOk, String buttonCancel, final Runnable ok, final Runnable cancel) {
        // Not cancelable, so the dialog closes only through a button, and exactly one of ok or
        // cancel is posted.
        final AlertDialog msgbox = new AlertDialog.Builder(context).create();
        msgbox.setCancelable(false);
        msgbox.setMessage(message);
        msgbox.setTitle(title);
        if (icon != null) {
            msgbox.setIcon(icon);
        }

        msgbox.setButton(DialogInterface.BUTTON_NEGATIVE, buttonCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // On close operation
                if (cancel != null) {
                    // Posted, not run, so the callback runs after this click handler and the
                    // dismiss have returned.
                    new Handler().post(cancel);
                }
                dialog.dismiss();
            }
        });

        msgbox.setButton(DialogInterface.BUTTON_POSITIVE, buttonOk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // On close operation
                if (ok != null) {
                    new Handler().post(ok);
                }
                dialog.dismiss();
            }
        });
        msgbox.show();
    }
}
