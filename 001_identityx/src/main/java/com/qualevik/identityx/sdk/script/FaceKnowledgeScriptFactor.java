/*
 * Builds a knowledge-entry form from a factor layout and submits the typed values to be checked by
 * the server. updateLayout hands the layout to createLayout on the UI thread. createLayout adds a
 * label, a text field tagged with the item key and a blank spacer for each item in the knowledge
 * container, then wires the Done action of the last field to checkAndSubmit. checkAndSubmit reads
 * each tagged child back, stores its value as a factor result under the key and calls submitData.
 * The request callbacks send events and show messages; on success they mark the password step
 * accepted and advance the script only if the face step is already accepted.
 */
package com.qualevik.identityx.sdk.script;

import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.qualevik.identityx.api.IXResponse;
import com.qualevik.identityx.api.network.RequestAdapter;
import com.qualevik.identityx.api.network.Response;
import com.qualevik.identityx.api.script.IXFactor;
import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorLayoutItem;
import com.qualevik.identityx.api.script.IXFactorProperties;
import com.qualevik.identityx.api.script.IXScriptRunner;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.common.Events;
import com.qualevik.identityx.sdk.internal.common.KeyPad;

import java.util.Vector;

/**
 * Face and knowledge script factor. It builds an input field for each layout item and submits
 * the entered values, keyed by the item key, for verification.
 */
public class FaceKnowledgeScriptFactor extends UAPScriptFactor {

	public void create(final Activity activity) {
		super.create(activity);
	}

	public boolean initialize(final IXScriptRunner script, final IXFactor factor, final IXFactorProperties parameters, final byte[] image) {
		return super.initialize(script, factor, parameters, image);
	}

	@Override
	public void updateLayout(final IXFactorLayout layout)
	{
		// View creation has to happen on the UI thread, so the work is posted rather than run
		// directly in the caller's thread.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				createLayout(layout);
			}
		});
	}

	protected void createLayout(final IXFactorLayout layout)
	{
		if(layout == null)
		{
			return;
		}

		if(layout.getTitle() != null)
		{
			activity.setTitle(layout.getTitle());
		}
		Vector<IXFactorLayoutItem> items = layout.getItems();
		if(items != null)
		{
			ViewGroup parent = (ViewGroup)activity.findViewById(R.id.identityx_script_knowledge);
			if(parent != null)
			{
				// counter only picks out the first item's field, which later gets focus and the
				// keypad; field ends up holding the last field created.
				int counter = 0;
				EditText firstField = null;
				EditText field = null;
				for (IXFactorLayoutItem item : items)
				{
					// One params object is shared by the label, the field and the spacer: full
					// width, with height wrapping the content.
					WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
					
					TextView label = new TextView(activity);
					label.setLayoutParams(parameters);
					label.setText(item.getLabel());
					label.setPadding(0,5,0,5);
					parent.addView(label);

					field = new EditText(activity);
					field.setLayoutParams(parameters);
					// The key is used both as the view id, through its hash, and as the tag.
					// checkAndSubmit relies on the tag, which only fields carry, to tell inputs
					// apart from labels and spacers.
					field.setId(item.getKey().hashCode());
					field.setTag(item.getKey());
					field.setSingleLine(true);
					if(item.isSecure())
					{
						// Secure items keyed PIN or PASSCODE, in any case, or flagged as numeric
						// get a masked number keypad; other secure items get masked text. Items
						// that are not secure get plain text without suggestions.
						if("PIN".equalsIgnoreCase(item.getKey()) || "PASSCODE".equalsIgnoreCase(item.getKey()) || item.isFormatNumber())
						{
							field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
						}
						else
						{
							field.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
					else
					{
						field.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_FILTER
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					}
					parent.addView(field);
					
					if(counter == 0)
					{
						firstField = field;
					}
					// A UNAME item is prefilled with the user id from the transaction's biometrics
					// when one is set.
					if("UNAME".equalsIgnoreCase(item.getKey()))
					{
						String username = script.getTransaction().getBiometrics().getUserID();
						if(username != null)
						{
							field.setText(username);
						}
					}

					TextView spacing = new TextView(activity);
					spacing.setLayoutParams(parameters);
					parent.addView(spacing);

					counter++;
				}
				// Only the last field listens for Done, so submission starts from the final input;
				// field is null here only when the item list was empty.
				if(field != null)
				{
					field.setOnEditorActionListener(new TextView.OnEditorActionListener()
					{
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
						{
							// Submit when the Done action is pressed on the last field.
							if (actionId == EditorInfo.IME_ACTION_DONE)
							{
								checkAndSubmit(factor, v);
								return true;
							}
							else
								return false;
						}
					});
				}
				if(firstField != null)
				{
					firstField.requestFocus();
					KeyPad.show(activity, firstField);
				}
			}
		}
	}

	/**
	 * Returns false without submitting when the container is missing, or when a field is empty, in
	 * which case it shows the input-required message. Otherwise it returns true as soon as the
	 * request is sent, before its outcome is known.
	 */
	protected boolean checkAndSubmit(final IXFactor factor, final View input)
	{
		ViewGroup parent = (ViewGroup)activity.findViewById(R.id.identityx_script_knowledge);
		if(parent == null)
		{
			return false;
		}
		int count = parent.getChildCount();
		for(int i = 0; i < count; i++)
		{
			View view = parent.getChildAt(i);
			if(view == null || view.getTag() == null)
			{
				continue;
			}

			// We assume all tagged children are EditText views.
			EditText editText = (EditText)view;
			String value = editText.getText().toString();
			// Values are not trimmed, so a field holding only spaces counts as filled. Results
			// already set for earlier fields stay on the factor when a later empty field stops the
			// loop.
			if(value.length() == 0)
			{
				showProgressMessage(R.string.script_knowledge_input_required, false);
				return false;
			}
			factor.setResult((String)editText.getTag(), value);
		}
		showProgressMessage(R.string.script_knowledge_verify, true);
		KeyPad.hide(activity, input);
		script.submitData(new RequestAdapter() {
			public void requestFailed(Response response) {
				// A negative code only sends a script failure event. A non-negative code is parsed
				// for its processing result, which is shown as an error, and the input is cleared
				// for another try.
				if(response.getCode() < 0)
				{
					Events.send(activity, Events.Action.SCRIPT, Events.State.FAIL);
				}
				else
				{
					IXResponse ixResponse = new IXResponse(response);
					Events.send(activity, Events.Action.KNOWLEDGE, Events.State.FAIL, ixResponse.getProcessingResult());
					showErrorMessage(ixResponse.getProcessingResult(), R.string.script_knowledge_verify_failed,
							true);
					clearInputAndFocus((EditText)input);
				}
			}
			public void requestSucceeded(Response response) {
				IXResponse ixResponse = new IXResponse(response);
				if(ixResponse.isVerified()) {
					showProgressMessage(R.string.script_knowledge_verify_complete, false);
					Events.send(activity, Events.Action.KNOWLEDGE, Events.State.OK);
					// Once verified, the results are cleared so the entered values are no longer
					// held on the factor.
					factor.clearResult();
					state.passwordAccepted();
					// Advances only when the face step has already been accepted; otherwise it
					// calls maximize instead.
					if(state.isFaceAccepted()) {
					    script.next();
				    }
				    else {
					    maximize();
				    }
				} else {
					int result = ixResponse.getProcessingResult();
					showErrorMessage(result, R.string.script_knowledge_verify_failed);
					Events.send(activity, Events.Action.KNOWLEDGE, Events.State.FAIL, result);
					clearInputAndFocus((EditText)input);
				}
			}
		});
		return true;
	}

	/**
	 * Runs its work on the UI thread so it can be called from the request callbacks.
	 */
	private void clearInputAndFocus(final EditText editText)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				editText.getText().clear();
				editText.requestFocus();
				KeyPad.show(activity, editText);
			}
		});
	}
	
	@Override
	public void silenceDetected() {
	}

	@Override
	public void speechDetected(int threshold, int rms) {
	}

	@Override
	public void speechResultAvailable() {
	}

}
