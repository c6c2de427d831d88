/*
 * Shows a code from the "code" extra in upper case with a QR image decoded from the "qr" byte
 * extra, plus a share button. Sharing writes the QR bytes to a PNG in the cache directory and
 * passes an email-type send intent, with the file attached and the code in the body text, to the
 * system chooser. With no extras or no code, the screen stays empty.
 */
package com.qualevik.identityx.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.identityx.api.platform.Files;

import java.io.File;

public class DisplayDeviceCodeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_code);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Everything below depends on code; without it none of the views are filled.
            final String code = extras.getString("code");
            if (code != null) {
                final byte[] qr = extras.getByteArray("qr");
                TextView codeView = (TextView)findViewById(R.id.code);
                if (codeView != null) {
                    codeView.setText(code.toUpperCase());
                }
                ImageView qrView = (ImageView)findViewById(R.id.qrcode);
                if (qrView != null) {
                    // decodeByteArray returns null for bytes it cannot decode, which leaves the
                    // image view empty.
                    qrView.setImageBitmap(BitmapFactory.decodeByteArray(qr, 0, qr.length));
                }
                Button shareButton = (Button)findViewById(R.id.share);
                if (shareButton != null) {
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // shareCode reports any failure as false, and this turns it into a
                            // dialog message.
                            if (!shareCode(code, qr)) {
                                Dialog.show(DisplayDeviceCodeActivity.this, "Unable to share device activation code");
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true once the chooser is started, not when the user actually sends anything.
     */
    private boolean shareCode(String code, byte[] qr) {
        if (code != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The "message/rfc822" type limits the chooser to apps that handle mail messages.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, "IdentityX Device Activation");
                if (qr != null) {
                    // The file name is fixed, so each share overwrites the previous image.
                    String qrFile = Files.getCacheDirectory(this) + "qrcode.png";
                    Files.write(qrFile, qr);
                    Uri uri = Uri.fromFile(new File(qrFile));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                // The device_add_share format string receives the code as its argument.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.device_add_share, code));
                startActivity(Intent.createChooser(intent, "Share"));
                return(true);
            } catch (Exception e) {
                // Any exception, such as a failed file write, is reported as a failed share.
                return(false);
            }
        }
        return(false);
    }
}
