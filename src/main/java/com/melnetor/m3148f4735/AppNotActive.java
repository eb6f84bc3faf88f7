/*
 * Builds a non-cancelable alert telling the user the station's app is not active.
 */
package com.melnetor.m3148f4735;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AppNotActive extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set on the fragment rather than the built dialog, so back presses and outside taps
        // cannot dismiss it.
        setCancelable(false);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setTitle("App Not Active");
        adb.setMessage("This station's app is not active.");
        return adb.create();
    }
}
