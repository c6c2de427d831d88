/*
 * Shows the security-questions step of a script. Its QuestionsScriptFactor is built in the
 * constructor from the given question list, not in onCreateScriptFactor, which returns null.
 */
package com.qualevik.identityx.sdk.capture.advanced;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.internal.script.ScriptFactor;
import com.qualevik.identityx.sdk.internal.script.ScriptFactorFragment;
import com.qualevik.identityx.sdk.script.QuestionsScriptFactor;

import java.util.List;

public class QuestionsScriptFragment extends ScriptFactorFragment {

	/**
	 * Needs the questions up front, so this fragment takes an argument instead of the empty
	 * constructor the other script fragments use.
	 */
	public QuestionsScriptFragment(List<String> questions) {
		setScriptFactor(new QuestionsScriptFactor(questions));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.script_questions, container, false);
	}

	@Override
	protected ScriptFactor onCreateScriptFactor() {
		return null;
	}
}
