package com.tallenex.pot.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.tallenex.pot.R;

public class AlertDialogManager {

    /**
     * Shows a dialog with an OK button. status null shows no icon, true the success icon and
     * false the failure icon.
     */
    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        createDialog(context, title, message, status).show();
    }

    /**
     * The same dialog with a second button that opens the device's network settings.
     */
    public void showInternetAlertDialog(final Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = createDialog(context, title, message, status);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });
        alertDialog.show();
    }

    private AlertDialog createDialog(Context context, String title, String message, Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        if (status != null)
            alertDialog.setIcon(status ? R.drawable.ic_check_white_24dp : android.R.drawable.ic_dialog_alert);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return alertDialog;
    }
}
