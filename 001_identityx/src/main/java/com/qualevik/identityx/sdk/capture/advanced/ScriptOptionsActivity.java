package com.qualevik.identityx.sdk.capture.advanced;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.script.IXScriptOption;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.capture.CaptureActivity;
import com.qualevik.identityx.sdk.capture.CaptureController;

import java.util.Vector;

/**
 * Lets the user pick verify and enroll options for the current transaction's script, then opens
 * ScriptCaptureActivity. When there is nothing to choose, it starts the capture at once and closes
 * this screen.
 */
public class ScriptOptionsActivity extends CaptureActivity implements View.OnClickListener {

    private int verifyOptionCount = 0;
    private int enrollOptionCount = 0;
    private IXTransaction transaction = null;
    private IXScriptRunner scriptRunner = null;
    private boolean optionalEnrollment = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.script_options);
		setTitle(R.string.script_options_title);
		Button button = (Button)findViewById(R.id.doneButton);
		button.setOnClickListener(this);
		
		// If there is no transaction, nothing below runs and both option counts stay 0.
		transaction = CaptureController.getInstance().getTransaction();
		if (transaction != null) {
		    scriptRunner = new IXScriptRunner(transaction);
            // Metadata is written only when absent. It gets the index of the saved preferred
            // verify option, or 0.
            if (transaction.getMetadata() == null) {
                transaction.setMetadata(getPreferredOption());
    		}
	        // The count covers only options that have a description, because addRadioOptions skips
	        // the others.
	        verifyOptionCount = addRadioOptions(scriptRunner.getVerifyOptions(), R.id.options_verify);
	        if (transaction.isEnrollment()) {
	            enrollOptionCount = addRadioOptions(scriptRunner.getEnrollOptions(), R.id.options_enroll);
	            // Show/Hide any text that is only valid if multiple options displayed.
	            if ((enrollOptionCount > 1) && (verifyOptionCount > 0)) {
	                TextView tv = (TextView)findViewById(R.id.options_enroll_info);
	                if (tv != null) {
	                    tv.setVisibility(View.VISIBLE);
	                }
	            }
    		// Need to check for optional enrollment during verify...
	        } else {
	            // During verify, enroll options are checkboxes, all checked by default. A
	            // description-less "skip" option sets optionalEnrollment here.
	            enrollOptionCount = addCheckboxOptions(scriptRunner.getEnrollOptions(), R.id.options_verify_enroll);
	        }

	        // Show/Hide any text that depends on the transaction type.
	        TextView info = (TextView)findViewById(R.id.info);
	        if (info != null) {
                // Verify transactions get the transaction text. Enrollment gets the enroll text
                // only when there are no verify options; otherwise the layout's text stays.
                if (!transaction.isEnrollment()) {
                    info.setText(R.string.script_options_info_transaction);
                } else if (verifyOptionCount == 0) {
         	       info.setText(R.string.script_options_info_enroll);
                }
	        }

		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume and may start the capture and finish this activity before the
		// user sees any choices. Without a transaction (a restored process) there is nothing to
		// choose or capture, so the screen closes.
		if (transaction == null) {
			finish();
		} else {
			initialize();
		}
	}

	protected void initialize() {
	    // Handle Enrollment and Add Device the same.
	    if (transaction.isEnrollment()) {
	        // Option to select verification/enrollment methods.
	        if ((verifyOptionCount > 1) || (enrollOptionCount > 1)) {
	        	// multiple verification and/or enrollment options to display
	        } else {
	            // Enrollment with at most one verify and one enroll option needs no choice, so no
	            // option extras are sent.
	            startScriptActivity();
	        }
	    } else {
	        // Map the verify option to an enrollment, when a single verify option exists.
	        if (verifyOptionCount > 1) {
	        	// multiple verification options to display
	        } else if (enrollOptionCount == 1 && !optionalEnrollment) {
	            // This runs with at most one verify option, exactly one enroll option and no
	            // "skip". It sends the preferred verify index and enroll index 0.
	            startScriptActivity(getPreferredOption(), 0);
	        } else if (enrollOptionCount == 0) {
	            // With several enroll options, or a single one plus "skip", nothing starts and the
	            // user must choose.
	            startScriptActivity();
	        }
        }
	}
	
	/**
	 * Process the state of the radio button options.
	 */
	public void onClick(View v) {
        // Radio button ids are verify option indices, so the checked id indexes getVerifyOptions()
        // directly. It is -1 when nothing is checked.
        RadioGroup verifyOpt = (RadioGroup)findViewById(R.id.options_verify);
        int verify_option = verifyOpt.getCheckedRadioButtonId();
        saveVerifyPreference(verify_option);
        // Support both Enrollment and Add Device.
        int enroll_option = -1;
        if (transaction.isEnrollment()) {
            RadioGroup enrollOpt = (RadioGroup)findViewById(R.id.options_enroll);
            enroll_option = enrollOpt.getCheckedRadioButtonId();
        } else {
            // Only the first checked checkbox counts. The result is -1 if the user unchecked all
            // of them.
            enroll_option = getCheckedOptionId(R.id.options_verify_enroll);
        }
	    startScriptActivity(verify_option, enroll_option);
	}
	
	/**
	 * Returns the first verify option whose activity names occur in the saved preference string,
	 * or 0 if none match. The index covers all options, including those without a description.
	 */
	protected int getPreferredOption() {
        Settings s = Settings.getInstance(this);
        String option = s.getString("device.verify.preference");
        Vector<IXScriptOption> options = scriptRunner.getVerifyOptions();
        for (int i=0; i < options.size(); i++) {
            IXScriptOption o = options.elementAt(i);
            if (option.contains(o.getActivityNames().toString())) {
                return i;
            }
        }
	    return 0;
	}
	
    /**
     * Writes the key that getPreferredOption reads. A bad index, such as -1, throws and is
     * swallowed, so the old preference is kept.
     */
    private void saveVerifyPreference(int option) {
        try {
            IXScriptOption o = (IXScriptOption) scriptRunner.getVerifyOptions().get(option);
            String activityNames = o.getActivityNames().toString();
            Settings.getInstance(this).setString("device.verify.preference", activityNames);
        } catch (Exception e) {
            // ignore exceptions when saving preferences
        }
    }

	/**
	 * Start the script activity
	 * @param verify_option
	 * @param enroll_option
	 */
    protected void startScriptActivity(int verify_option, int enroll_option) {
        Intent intent = new Intent(this, ScriptCaptureActivity.class);
        intent.putExtra("option", verify_option);
        intent.putExtra("option-enroll", enroll_option);
        startActivity(intent);
        // Finishing removes this screen so Back does not return to the option list.
        finish();
    }

    /**
     * Start the script activity with no options provided.
     */
    protected void startScriptActivity() {
        Intent intent = new Intent(this, ScriptCaptureActivity.class);
        startActivity(intent);
        finish();
    }

    protected boolean hasOptionalEnrollment() {
        return optionalEnrollment;
    }
    
	protected int getNumberOfEnrollOptions() {
		return enrollOptionCount;
	}
	
	protected int getNumberOfVerificationOptions() {
		return verifyOptionCount;
	}
	
	protected boolean isEnrollment() {
	    if (transaction == null) {
            return false;
        } else {
            return transaction.isEnrollment();
        }
	}
	
	/**
	 * True only for exactly two verify options and no enroll options.
	 */
	protected boolean isToggle() {
	    return ((verifyOptionCount == 2) && (enrollOptionCount == 0));
	}
	
    /**
     * Returns how many options have a description. Each button's id is its option index, so
     * skipped options leave gaps in the ids. A single option is still added and checked, but the
     * group is only made visible for more than one.
     */
    private int addRadioOptions(Vector<IXScriptOption> options, int id) {
        int num = options.size();
        if (num > 0) {
            RadioGroup group = (RadioGroup)findViewById(id);
            for (int i=0; i < options.size(); i++) {
                IXScriptOption o = options.elementAt(i);
                String desc = o.getDescription();
                // Ignore options that do not include a description.
                if (desc != null) {
                    WindowManager.LayoutParams layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    RadioButton button = new RadioButton(this);
                    button.setLayoutParams(layout);
                    button.setId(i);
                    button.setText(formatOptionLabel(desc));
                    group.addView(button);
                } else {
                    // Ignore options that do not include a description.
                    num--;
                }
            }
            // The verify group starts at the preferred option, the enroll group at the first.
            int option = (id == R.id.options_verify) ? getPreferredOption() : 0;
            group.check(option);
            if (num > 1) {
            	group.setVisibility(View.VISIBLE);
            }
        }
        return num;
    }

    /**
     * As addRadioOptions, but with checkboxes. Each description-less option overwrites
     * optionalEnrollment, so the last one decides. The group is shown if any option is described
     * or "skip" is present.
     */
    private int addCheckboxOptions(Vector<IXScriptOption> options, int id) {
        int num = options.size();
        if (num > 0) {
            ViewGroup group = (ViewGroup)findViewById(id);
            for (int i=0; i < options.size(); i++) {
                IXScriptOption o = options.elementAt(i);
                String desc = o.getDescription();
                // Ignore options that do not include a description.
                if (desc != null) {
                    WindowManager.LayoutParams layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT);
                    CheckBox button = new CheckBox(this);
                    button.setLayoutParams(layout);
                    button.setId(i);
                    button.setText(formatOptionLabel(desc));
                    button.setChecked(true);
                    group.addView(button);
                } else {
                    // Options that only include an id are actions like "skip".
                    optionalEnrollment = o.getId().equalsIgnoreCase("skip");
                    // Ignore options that do not include a description.
                    num--;
                }
            }
            // If groups have no content ensure they are hidden.
            if ((num > 0) || optionalEnrollment) {
                group.setVisibility(View.VISIBLE);
            }
        }
        return num;
    }

    /**
     * Returns the id, which is the option index, of the first checked CheckBox. Returns -1 if the
     * group is missing or nothing is checked.
     */
    private int getCheckedOptionId(int id) {
        int optionId = -1;
        ViewGroup group = (ViewGroup)findViewById(id);
        if (group != null) {
            int num = group.getChildCount();
            for (int i=0; i < num; i++) {
                View child = group.getChildAt(i);
                if ((child != null) && (child instanceof CheckBox)) {
                    if (((CheckBox)child).isChecked()) {
                        optionId = child.getId();
                        break;
                    }
                }
            }
        }
        return optionId;
    }
    
    /**
     * Example: "activeDirectory-rsaSecurID" becomes "Active Directory + RSA SecurID", and
     * "face-voice" becomes "Face + voice". Null gives "NA", and an empty string stays empty.
     */
    private String formatOptionLabel(String name) {
        String displayName = "NA";
        if (name != null) {
            // Trimming happens before "iOS" is removed, so a leading "iOS " leaves a leading
            // space, and the capitalisation below then hits that space.
            displayName = name.trim().replace("iOS", "");
            // Ensure each option is separated by a +.
            displayName = displayName.replace("-", " + ");
            // Ensure activeDirectory is displayed as Active Directory.
            displayName = displayName.replace("activeDirectory", "Active Directory");
            // Ensure rsaSecurID is displayed as RSA SecurID.
            displayName = displayName.replace("rsaSecurID", "RSA SecurID");
            StringBuffer buffer = new StringBuffer(displayName);
            if (buffer.length() > 0) {
                buffer.setCharAt(0, Character.toUpperCase(buffer.charAt(0)));
            }
            displayName = buffer.toString();
        }
        return displayName;
    }
    
}
