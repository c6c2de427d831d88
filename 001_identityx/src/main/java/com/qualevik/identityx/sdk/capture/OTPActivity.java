/*
 * Shows the code passed in the "otp" intent extra with its digits marked in black, and copies it
 * to the clipboard when the copy button is tapped. Pressing back sends a TRANSACTION OK event
 * before the superclass handles the key.
 */
package com.qualevik.identityx.sdk.capture;

import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualevik.identityx.sdk.Dialog;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.capture.standard.StandardCaptureActivity;
import com.qualevik.identityx.sdk.internal.common.Events;

/** Activity that displays a token (such as an OTP) passed in the "otp" extra
 * and lets the user copy it to the clipboard.
 */
public class OTPActivity extends StandardCaptureActivity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentLayout(R.layout.activity_otp);
        setTitle(R.string.otp_title);
        
        final String otp = getIntent().getStringExtra("otp");
        TextView view = (TextView)findViewById(R.id.otp);
        // The text view is skipped if the layout lacks it, while the copy button below is used
        // without such a check.
        if ( view != null ) {
            view.setText(highlightDigits(otp));
        }

        Button button = (Button)findViewById(R.id.copyButton);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyToClipBoard(otp);
			}
        });
    }
    
    /**
     * Wraps each digit in a black font tag and copies every other character unchanged, then parses
     * the whole string as HTML. For example, "A1" becomes an A followed by a black 1.
     */
    private Spanned highlightDigits(String value) {
        StringBuffer buffer = new StringBuffer();
        for ( int i = 0 ; i < value.length() ; ++i ) {
            char ch = value.charAt(i);
            if ( Character.isDigit(ch) ) {
                buffer.append("<font color=\"black\">");
                buffer.append(ch);
                buffer.append("</font>");
            } else {
                buffer.append(ch);
            }
        }
        return Html.fromHtml(buffer.toString());
    }
    
    /**
     * Uses the older android.text.ClipboardManager, whose setText stores plain text, and then
     * confirms the copy with a toast.
     */
    @SuppressWarnings("deprecation")
	protected void copyToClipBoard(String text) {
    	ClipboardManager manager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    	manager.setText(text);
    	Dialog.toast(this, "Copied to clipboard");
    }

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            Events.send(this, Events.Action.TRANSACTION, Events.State.OK);
        }
        return super.onKeyDown(keyCode, event);  
    } 
}
