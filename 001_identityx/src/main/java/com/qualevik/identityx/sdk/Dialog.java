package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Static helpers for a message dialog with one button and for toasts. Callers may be on any
 * thread, so the work is posted to the activity's UI thread, as BusyIndicator does. A null
 * activity is dropped silently.
 */
public class Dialog {

    public static void show(Activity activity, String message) {
        show(activity, null, message, null);
    }

    /**
     * A titleRes of 0 shows no title.
     */
    public static void show(Activity activity, int titleRes, int messageRes, DialogInterface.OnCancelListener listener) {
        if (activity == null) {
            return;
        }
        String title = (titleRes == 0 ? null : activity.getResources().getString(titleRes));
        show(activity, title, activity.getResources().getString(messageRes), listener);
    }

    /**
     * A null title shows none. The button and Back both cancel the dialog, so the listener runs
     * however the user closes it.
     */
    public static void show(final Activity activity, final String title, final String message, final DialogInterface.OnCancelListener listener) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity can no longer show a window.
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(listener);
                builder.show();
            }
        });
    }

    public static void toast(Activity activity, String message) {
        toast(activity, message, Toast.LENGTH_SHORT);
    }

    public static void toast(final Activity activity, final String message, final int duration) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }
}
