/*
 * Runs a capture script for the current CaptureController transaction through a ScriptRunner and
 * lets the user pick among verification options. onCreate picks the active option from the intent
 * or the saved preference. onResume and onPause start and stop the runner, and the popup menu
 * restarts this activity with another option through switchOption. The chosen option is stored in
 * the device.verify.preference setting as the string form of the option's activity-name list, and
 * getPreferredOption matches it back.
 */
package com.qualevik.identityx.sdk.capture.advanced;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.api.script.IXScriptOption;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.capture.CaptureActivity;
import com.qualevik.identityx.sdk.capture.CaptureController;

import java.util.Vector;

public class ScriptCaptureActivity extends CaptureActivity {
	// --------------------------------------------------------------------- Constants
	public final static int MENU_OPTIONS = Menu.FIRST;

	// --------------------------------------------------------------------- Member Variables
	private ScriptRunner runner;
	private IXTransaction transaction;
	/**
	 * Index into runner.getOptions() of the verification option in use; enrollOption is the
	 * matching enrollment index.
	 */
	private int currentOption;
	private int enrollOption;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start the script runner
		transaction = CaptureController.getInstance().getTransaction();
		if (transaction != null) {
			runner = new ScriptRunner(this, transaction) {
				@Override
				public void onCaptureFinished() {
					// Each finished capture saves again whichever option currently matches the
					// stored preference.
					savePreferredOption(getPreferredOption());
				}
				
				@Override
				public void onScriptCompleted(CaptureController controller, boolean cancelled) {
					// A cancelled script skips the controller's next step, but the activity still
					// finishes.
					if (!cancelled) {
						controller.next(ScriptCaptureActivity.this);
					}
					finish();
				}
			};

			enrollOption = 0;
			currentOption = getPreferredOption();
			
			// Get options from the intent
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Once extras exist they override the preference, so an intent with extras but no
				// "option" key gives option 0.
				enrollOption = extras.getInt("option-enroll", 0);
				currentOption = extras.getInt("option", 0);
			}
			
			// Set currently active options
			runner.setOptions(enrollOption, currentOption);
			
			String name = getOptionName(currentOption);
			if (name != null) {
				setTitle(name);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Enable options menu only if several verification options are available
		if (!transaction.isEnrollment() && (runner.getOptions().size() > 1)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.options_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_options) {
			showOptionsMenu(item);
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		runner.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		runner.stop();
	}

	private void showOptionsMenu(MenuItem item) {
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu_options));
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switchOption(item.getItemId(), 0);
				return true;
			}
		});
		addOptionItems(runner.getOptions(), popup.getMenu());
		popup.show();
	}
	
	private void addOptionItems(Vector<IXScriptOption> options, Menu menu) {
		int numberOfOptions = options.size();
		if (numberOfOptions > 1) {
			for (int index = 0; index < numberOfOptions; index++) {
				// The current option is left out. With three options and current 1, the popup
				// lists items 0 and 2, each using its option index as the item id that
				// switchOption receives.
				if (currentOption != index) {
					MenuItem mi = menu.add(Menu.NONE/* groupId */, index/* itemId */, Menu.NONE/* order */, options.elementAt(index).getDescription());
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
		}
	}
	
	/**
	 * Restarts this activity with the new indices instead of switching in place, after saving the
	 * verify choice as the preferred option.
	 */
	protected void switchOption(int verify_option, int enroll_option) {
		Intent intent = new Intent(this, ScriptCaptureActivity.class);
		intent.putExtra("option", verify_option);
		intent.putExtra("option-enroll", enroll_option);
		savePreferredOption(verify_option);
		startActivity(intent);
		finish();
	}

	protected String getOptionName(int option) {
		String name = null;
		Vector<IXScriptOption> options = runner.getOptions();
		// Out-of-range indices give null, and onCreate then keeps the default title.
		if ((option >= 0) && (option < options.size())) {
			name = options.elementAt(option).getDescription();
		}
		return name;
	}
	
	protected int getPreferredOption() {
		int value = 0;
		
		String preference = Settings.getInstance(this).getString("device.verify.preference");
		
		Vector<IXScriptOption> options = runner.getOptions();
		
		for (int i=0; i<options.size(); i++) {
			// The first option whose activity-name string occurs inside the stored preference
			// wins; with no match the result is 0.
			if (preference.contains(options.elementAt(i).getActivityNames().toString())) {
				value = i;
				break;
			}
		}
		
		return value;
	}
	
	private void savePreferredOption(int index) {
		try {
			// Any failure, such as an index past the end of the option list, is swallowed and
			// leaves the preference unchanged.
			IXScriptOption scriptOption = runner.getOptions().get(index);
			String preference = scriptOption.getActivityNames().toString();
			Settings.getInstance(this).setString("device.verify.preference", preference);
		}
		catch (Exception ex) {
		}
	}
}
