/*
 * Shows a prompt and a text field pre-filled from the launching intent's extras, and hands the
 * edited text back to the caller. Okay returns the text under EXTRA_RESULT with RESULT_OK. Cancel
 * returns RESULT_CANCELED with no data. Both finish the activity. On each resume the field takes
 * focus and the soft keyboard is requested shortly after.
 */
package com.bumptech.bumpapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Activity that prompts users to edit a text field.
 * 
 * The soft keyboard is shown automatically when the activity resumes.
 */
public class EditTextActivity extends Activity {

	/**
	 * Intent extra keys: the prompt and the initial text come in, and the edited text goes back
	 * out.
	 */
	public final static String EXTRA_PROMPT = "EXTRA_PROMPT";
	public final static String EXTRA_DEFAULT = "EXTRA_DEFAULT";
	public final static String EXTRA_RESULT = "EXTRA_RESULT";
	
	private EditText text;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BumpResources.layout.bump_edit_text);

		findViewById(BumpResources.id.edit_text_cancel).setOnClickListener(onClickListener);
		findViewById(BumpResources.id.edit_text_okay).setOnClickListener(onClickListener);

		final Intent intent = getIntent();
		final String prompt = intent.getStringExtra(EXTRA_PROMPT);
		final String _default = intent.getStringExtra(EXTRA_DEFAULT);
		
		((TextView) findViewById(BumpResources.id.prompt_edit_text)).setText(prompt);
		text = (EditText) findViewById(BumpResources.id.text_edit_text);
		text.setText(_default);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		text.requestFocus();

		// Runs 100 ms later on the field's message queue, after focus was requested above.
		text.postDelayed(new Runnable() {
			public void run() {
				final InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(text, 0);
			}
		}, 100);
	}
	
	/**
	 * One listener serves both buttons and dispatches by view id; any other id does nothing.
	 */
	private final OnClickListener onClickListener = new OnClickListener() { public void onClick(final View view) {
		if(view.getId() == BumpResources.id.edit_text_cancel) {
			onCancelButton(view);
		} else if(view.getId() == BumpResources.id.edit_text_okay) {
			onOkayButton(view);
		}
	}};
	public void onOkayButton(View view) {
		Intent intent = new Intent();
		// The field is read at the moment okay is pressed, so the caller gets its current
		// contents, which may be empty.
		intent.putExtra(EXTRA_RESULT, text.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
	public void onCancelButton(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
