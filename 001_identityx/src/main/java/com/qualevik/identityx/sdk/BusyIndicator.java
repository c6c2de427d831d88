/*
 * Shows and hides one app-wide busy dialog. Every overload ends in the five-argument setBusy,
 * which posts the work to the activity's UI thread. There applyBusy either replaces, configures
 * and shows a CustomProgressDialog, or dismisses it. The static progressDialog is the shared
 * state: non-null means a dialog is up, and isBusy reports exactly that.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.content.DialogInterface;

public class BusyIndicator {

    /**
     * Static, so there is at most one dialog across all activities; it is written on the UI thread
     * in applyBusy and cleared there or by the cancel listener.
     */
    private static CustomProgressDialog progressDialog = null;

    public static void setBusy(final Activity activity, boolean busy) {
        setBusy(activity, busy, null, true);
    }

    /**
     * Shows a message without the spinner, and the user cannot dismiss it by cancelling.
     */
    public static void setBusyWithoutProgress(final Activity activity, String message) {
        setBusy(activity, true, message, false, false);
    }

    public static void setBusy(final Activity activity, boolean busy, String message) {
        setBusy(activity, busy, message, true);
    }

    public static void setBusy(final Activity activity, final boolean busy, final String message, final boolean progress) {
        setBusy(activity, busy, message, progress, true);
    }

    /**
     * A null activity is ignored, since both the UI thread and the dialog's context come from it.
     * Because the work is posted, isBusy called right after this can still report the old state.
     */
    public static void setBusy(final Activity activity, final boolean busy, final String message, final boolean progress, final boolean cancelable) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyBusy(activity, busy, message, progress, cancelable);
            }
        });
    }

    public static boolean isBusy() {
        return(progressDialog != null);
    }

    private static void applyBusy(Activity activity, boolean busy, String message, boolean progress, boolean cancelable) {
        try {
            if (busy) {
                // A new busy call replaces any dialog already showing instead of stacking, so the
                // latest message and options win.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new CustomProgressDialog(activity);
                if (!progress) {
                    progressDialog.hideProgress();
                }
                if (message != null) {
                    progressDialog.setMessage(message);
                }
                progressDialog.setCancelable(cancelable);
                // Cancelling, e.g. with the back key, also clears the shared field so isBusy turns
                // false.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
                progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            // Any failure while showing or dismissing drops the reference, so the next setBusy
            // starts from a clean state.
            progressDialog = null;
        }
    }
}
