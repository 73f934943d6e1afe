/*
 * Copies the message and JPEG path from its launch extras into an ACTION_SEND intent, starts
 * whatever handles it and finishes at once without waiting for a result.
 */
package com.rentarex.ideye.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class EmailSender extends SNSSender {

    protected static final String ARGS_MAILTO = "mailto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        Intent intent = new Intent(Intent.ACTION_SEND);
        String[] mailto = args.getStringArray(ARGS_MAILTO);
        // The recipient list is optional; without it EXTRA_EMAIL is simply not set.
        if (mailto != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, mailto);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "TEST");
        intent.putExtra(Intent.EXTRA_TEXT, args.getString(ARGS_MESSAGE));
        // The file URI is built by plain concatenation, so the extra must be an absolute path.
        Uri uri = Uri.parse("file://" + args.getString(ARGS_IMAGE_PATH));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpeg");
        startActivity(intent);
        finish();
    }

}
