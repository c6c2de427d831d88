/*
 * Reuses the code entry screen and its Enter-to-return behavior, changing only the title and info
 * texts to the device activation strings.
 */
package com.qualevik.identityx.sdk;

import android.os.Bundle;
import android.widget.TextView;

public class DeviceActivationCodeActivity extends ActivationCodeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super sets the layout, so the views looked up below exist only after this call.
        super.onCreate(savedInstanceState);

        TextView title = (TextView)findViewById(R.id.title);
        if (title != null) {
            title.setText(R.string.activation_devicecode_title);
        }
        TextView info = (TextView)findViewById(R.id.info);
        if (info != null) {
            info.setText(R.string.activation_devicecode_info);
        }
    }
}
