/*
 * Stand-in for ZBarScannerFragment of the ZBar Android scanner library (a camera QR scanner that
 * can't be had here). Instead of scanning, the user types the code's text into a field
 * (android.R.id.input) and presses the button (android.R.id.button1); the fragment then ends its
 * activity with RESULT_OK and the text in the String extra "SCAN_RESULT", as a scan does.
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ZBarScannerFragment extends Fragment {

    public ZBarScannerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText code = new EditText(getActivity());
        code.setId(android.R.id.input);
        code.setHint("Code text");
        layout.addView(code, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button scan = new Button(getActivity());
        scan.setId(android.R.id.button1);
        scan.setText(android.R.string.ok);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("SCAN_RESULT", code.getText().toString());
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
        layout.addView(scan, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }
}
