/*
 * Screen that reads a code typed into a text field and returns it to the caller as the CODE_RESULT
 * extra with RESULT_OK once Enter is released; leaving another way returns the activity's default
 * result.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class ActivationCodeActivity extends Activity {

    public static final String CODE_RESULT = "code";

    private EditText codeInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        setTitle(R.string.activation_code_title);

        codeInput = (EditText)findViewById(R.id.code);
        if (codeInput != null) {
            codeInput.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Reacting only on ACTION_UP means one Enter press, which sends both down and
                    // up, submits once. Returning false leaves the key to the field's normal
                    // handling.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() ==  KeyEvent.ACTION_UP)) {
                        Intent intent = new Intent();
                        intent.putExtra(CODE_RESULT, codeInput.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    return(false);
                }
            });
        }
    }
}
