/*
 * A help menu that reuses ListBase only for its header. Each button pushes a page in from the
 * right, and closing the menu slides it back out the other way. The version line is filled once,
 * in onCreate.
 */
package com.rentarex.ideye.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentarex.ideye.R;
import com.rentarex.ideye.assistance.IdMediaApplication;

/**
 * Help menu from MyPage: opens the how-to-use and about-us pages and shows the app version.
 */
public class Help extends ListBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		// The back button that setHeader adds calls finish, so it gets the slide-out below.
		setHeader(R.string.help);

		findViewById(R.id.howtouse_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(HowToUse.class);
			}
		});
		findViewById(R.id.aboutus_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(AboutUs.class);
			}
		});

		TextView version = (TextView)findViewById(R.id.version);
		version.setText(IdMediaApplication.getVersionName());
	}

	@Override
	public void finish() {
		super.finish();
		// Reverses the push_left animation used by open, so the menu leaves the way it came in.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void open(Class<? extends Activity> page) {
		// Help is not finished here, so the back button on a page returns to this menu.
		startActivity(new Intent(getBaseContext(), page));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
