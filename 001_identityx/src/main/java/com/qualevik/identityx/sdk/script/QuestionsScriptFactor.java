/*
 * Lets the user pick a security question from a spinner and answer it, leaving out questions whose
 * ids are in the answered list passed to the constructor. createLayout fills the spinner, sets the
 * progress line and wires the answer field's Done action. submitAnswer stores the trimmed answer
 * under the selected question's id and adds that id to the same list, and then the script is
 * advanced. The list is held by reference, so each new id also lands in the caller's list.
 */
package com.qualevik.identityx.sdk.script;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualevik.identityx.api.script.IXFactorLayout;
import com.qualevik.identityx.api.script.IXFactorLayoutItem;
import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.common.KeyPad;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class QuestionsScriptFactor extends FaceKnowledgeScriptFactor {

	private List<String> answeredQuestions;
	
	public QuestionsScriptFactor(List<String> answeredQuestions){
		this.answeredQuestions = answeredQuestions;
	}
	
	@Override
	protected void createLayout(final IXFactorLayout layout)
	{
		List<IXFactorLayoutItem> filteredItems = new ArrayList<IXFactorLayoutItem>();
		Vector<IXFactorLayoutItem> layoutItems = layout.getItems();
		if(layoutItems != null) {
			//filter out already answered questions
			for (IXFactorLayoutItem item : layoutItems) {
				if(!answeredQuestions.contains(item.getId())){
					filteredItems.add(item);
				}
			}
			//set question info
			int nTotalQuestions = script.getScript().getInfo().getNumberOfTextFactors();
			TextView questionInfo = (TextView)activity.findViewById(R.id.identityx_script_qa_info);
			if(questionInfo != null) {
				// Shows the next question's number out of the script's count of text factors: with
				// 2 answered and 5 in total, the arguments are 3 and 5.
				questionInfo.setText(activity.getString(R.string.script_qa_info,answeredQuestions.size()+1, nTotalQuestions));
			}
			//create spinner
			Spinner questionSpinner = (Spinner) activity.findViewById(R.id.identityx_script_qa_question);
			if(questionSpinner != null) {
				// ArrayAdapter shows each item through its toString.
				ArrayAdapter<IXFactorLayoutItem> spinnerArrayAdapter
				    = new ArrayAdapter<IXFactorLayoutItem>(activity, R.layout.script_spinner_item, filteredItems);
				
				spinnerArrayAdapter.setDropDownViewResource(R.layout.script_spinner_dropdown_item);
				questionSpinner.setAdapter(spinnerArrayAdapter);
			}
			//create EditText
			EditText answerView = (EditText)activity.findViewById(R.id.identityx_script_qa_answer);
			if(answerView != null){
				// The keypad is shown as soon as the layout is built, before any input.
				KeyPad.show(activity, answerView);
				answerView.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// The script advances only when Done is pressed and submitAnswer returns
						// true, so an empty answer keeps the user on this question.
						if (actionId == EditorInfo.IME_ACTION_DONE && submitAnswer())
						{
							script.next();
							return true;
						}
						else
							return false;
					}
				});
			}
		}
	}

	/**
	 * Returns false only for an answer that is blank after trimming. When the answer view is
	 * missing it returns true and records nothing, and when the spinner is missing it returns true
	 * without storing the answer.
	 */
	private boolean submitAnswer()
	{
		EditText answerView = (EditText)activity.findViewById(R.id.identityx_script_qa_answer);
		if(answerView != null)
		{
			String answer = answerView.getText().toString().trim();
			if(answer.length() == 0)
			{
				return false;
			}
			Spinner questionSpinner = (Spinner) activity.findViewById(R.id.identityx_script_qa_question);
			if(questionSpinner != null) {
				// The selected item comes from the filtered list, so its id was not in the
				// answered list before this add.
				IXFactorLayoutItem item = (IXFactorLayoutItem)questionSpinner.getSelectedItem();
				answeredQuestions.add(item.getId());
				factor.setResult(item.getId(), answer);
			}
		}
		return true;
	}
	
}
