/*
 * Outside toggle mode, skips the option list and starts the script with the preferred verify
 * option when there are zero or one enrollment options.
 */
package com.qualevik.identityx.sdk.capture.advanced;

public class ScriptInitActivity extends ScriptOptionsActivity {

	@Override
	protected void initialize() {
		
		if (isToggle())
		{
			super.initialize();
		}
		else
		{
			if (getNumberOfEnrollOptions() == 0)
			{
				startScriptActivity(getPreferredOption(), -1);
			}
			else if (getNumberOfEnrollOptions() == 1)
			{
				startScriptActivity(getPreferredOption(), 0);
			}
		}
	}

}
