/*
 * Untitled dialog with a transparent background that shows the busy layout's message text and
 * spinner; callers can hide the spinner or set the message.
 */
package com.qualevik.identityx.sdk;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CustomProgressDialog extends android.app.Dialog {

    TextView messageView = null;
    ProgressBar progressBar;

    public CustomProgressDialog(Context context) {
        super(context);

        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.busy);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        // Both views come from the busy layout; hideProgress and setMessage use them without null
        // checks.
        messageView = (TextView)findViewById(R.id.message);
        progressBar = (ProgressBar)findViewById(R.id.progress);
    }

    public void hideProgress() {
        // GONE rather than INVISIBLE, so the layout also drops the spinner's space.
        progressBar.setVisibility(View.GONE);
    }

    public void setMessage(CharSequence msg) {
        messageView.setText(msg);
    }
}
