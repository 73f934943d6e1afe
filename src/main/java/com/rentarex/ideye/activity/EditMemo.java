package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rentarex.ideye.R;

/**
 * Memo editor. The memo comes in as the "text" extra; the OK button returns the edited text as
 * "text" with RESULT_OK, the cancel button returns RESULT_CANCELED and leaves the memo as it was.
 */
public class EditMemo extends Activity {

	static final String EXTRA_TEXT = "text";

	private EditText memoEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_memo);

		memoEdit = (EditText)findViewById(R.id.InputFreeMemo_memo);
		String text = getIntent().getStringExtra(EXTRA_TEXT);
		if (text != null) {
			memoEdit.setText(text);
			// Puts the cursor after the existing memo, ready to append.
			memoEdit.setSelection(text.length());
		}

		TextView headerTitle = (TextView)findViewById(R.id.header_title_text);
		headerTitle.setText(R.string.editmemo);

		ImageButton leftButton = (ImageButton)findViewById(R.id.left_button);
		leftButton.setImageResource(R.drawable.cancel_button_stateful);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same result as the system back key gives, since no result is set otherwise;
				// the caller keeps the old memo.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		leftButton.setVisibility(View.VISIBLE);

		ImageButton rightButton = (ImageButton)findViewById(R.id.right_button);
		rightButton.setImageResource(R.drawable.ok_button_stateful);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Returned even when the field is empty, so a cleared memo counts as an edit.
				data.putExtra(EXTRA_TEXT, memoEdit.getText().toString());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		rightButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void finish() {
		super.finish();
		// Opened with push_up (MyClipBase.editMemo), so it closes downwards.
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}
}
