/*
 * Dialog fragment that builds an alert with a fixed title and message, then tints the platform's
 * title divider with the app color when the dialog starts.
 */
package com.qualevik.identityx.sdk;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

public class CustomAlertDialog extends DialogFragment {

    public CustomAlertDialog() {
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

        return new AlertDialog.Builder(getActivity())
                .setTitle("Title")
                .setMessage("Message")
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The divider is looked up by name in the platform's resources; if no such view is found,
        // the null check below skips the tint.
        int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // The dialog exists once onCreateDialog has run, which is why this lookup happens in
        // onStart after super.
        View titleDivider = this.getDialog().findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getResources().getColor(
                    R.color.identityx));
        }
    }
}
