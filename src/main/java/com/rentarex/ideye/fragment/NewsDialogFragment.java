/*
 * Builds a one-shot AlertDialog whose buttons depend on a numeric type. newInstance puts every
 * value in the fragment's argument Bundle, so the dialog can be rebuilt from it when the framework
 * recreates the fragment. The button handlers call back into the host activity, so that flow goes
 * on only through the user's choice.
 */
package com.rentarex.ideye.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import com.rentarex.ideye.R;
import com.rentarex.ideye.activity.Splash;

/**
 * The news dialog. Types: 1 forced update, 2 optional update, 3 information with a link,
 * 4 information, 5 a message, 6 no internet. The update and information dialogs are shown by
 * Splash, which goes on through openUri or checkBeaconInfo; the no-internet dialog ends the
 * activity.
 */
public class NewsDialogFragment extends DialogFragment {

	private static final String ARG_TYPE = "type";
	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_URL = "url";

	public static NewsDialogFragment newInstance(int type, String title, String message, String url) {
		NewsDialogFragment fragment = new NewsDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TYPE, type);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putString(ARG_URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The type decides both whether the dialog can be cancelled and which buttons it has.
		final int type = getArguments().getInt(ARG_TYPE);
		final String url = getArguments().getString(ARG_URL);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(getArguments().getString(ARG_MESSAGE));
		// Only the plain message can be dismissed without a choice.
		setCancelable(type == 5);

		// This casts the host to Splash, so the update and information types may only be shown
		// from Splash. It needs the url argument for types 1 to 3.
		DialogInterface.OnClickListener open = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Splash) getActivity()).openUri(Uri.parse(url));
			}
		};
		// The handler for declining or acknowledging lets Splash carry on with its next check.
		DialogInterface.OnClickListener goOn = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Splash) getActivity()).checkBeaconInfo();
			}
		};
		// Type 1 offers only the open button, so an update can't be skipped. Type 5 and any
		// unknown type fall to default, where OK just dismisses the dialog and calls nothing back.
		switch (type) {
		case 1:
			builder.setPositiveButton(R.string.ok, open);
			break;
		case 2:
			builder.setPositiveButton(R.string.yes, open).setNegativeButton(R.string.no, goOn);
			break;
		case 3:
			builder.setPositiveButton(R.string.open_page_with_address, open).setNegativeButton(R.string.close, goOn);
			break;
		case 4:
			builder.setPositiveButton(R.string.ok, goOn);
			break;
		// For no internet, the host activity is finished rather than left waiting.
		case 6:
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
			break;
		default:
			builder.setPositiveButton(R.string.ok, null);
			break;
		}
		return builder.create();
	}
}
