package com.qualevik.identityx.sdk.capture;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.qualevik.identityx.sdk.R;

/**
 * Base of the capture screens. Its layout holds one container, fullscreen_content, which takes
 * either a screen's own layout (setContentLayout) or the script fragments.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
    }

    /**
     * Inflates the layout into fullscreen_content, in place of what the container held.
     */
    protected void setContentLayout(int layoutRes) {
        ViewGroup content = (ViewGroup) findViewById(R.id.fullscreen_content);
        content.removeAllViews();
        getLayoutInflater().inflate(layoutRes, content, true);
    }
}
