package com.pridato.android.presentation;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DialogUtils {

    /**
     * cancelable is passed straight to setCancelable, so true lets Back or an outside tap dismiss
     * the dialog. A null title, negative name or neutral name leaves that part out; the positive
     * button is always added.
     */
    public static void showCustomAlertDialog(Activity activity, String title, String message, boolean cancelable, String PositiveButtonName, DialogInterface.OnClickListener PositiveButtonListener, String NegativeButtonName, DialogInterface.OnClickListener NegativeButtonListener, String NeutralButtonName, DialogInterface.OnClickListener NeutralButtonListener) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(PositiveButtonName, PositiveButtonListener);

        if (title != null) {
            dialog.setTitle(title);
        }
        if (NegativeButtonName != null) {
            dialog.setNegativeButton(NegativeButtonName, NegativeButtonListener);
        }
        if (NeutralButtonName != null) {
            dialog.setNeutralButton(NeutralButtonName, NeutralButtonListener);
        }

        AlertDialog alertDialog = dialog.create();
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // Only key-up is acted on, so each Enter press takes one step: the first focuses
                // the positive button, the next clicks it.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    Button confirmButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    if (!confirmButton.isFocused()) {
                        // If Confirm isn't focused, move focus to it and do nothing else
                        confirmButton.requestFocus();
                    } else {
                        // If Confirm is already focused, perform the click action
                        confirmButton.performClick();
                    }
                    return true;  // Event handled
                }
                return false;  // Event not handled
            }
        });

        alertDialog.show();

    }


}
