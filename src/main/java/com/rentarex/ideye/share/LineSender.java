package com.rentarex.ideye.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import plugin.utils.Logger;

public class LineSender extends SNSSender {
    
    private static final String LOG_TAG = "[iDeye] LineSender";
    
    private static Uri createUri(String contentType, String contentKey) {
        return Uri.parse(String.format("line://msg/%s/%s", contentType, contentKey));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When LineChecker reports no app, the activity closes before any intent is fired.
        if (!LineChecker.exist(this)) {
            Logger.e(LOG_TAG, "Not install LINE app");
            finish();
            return;
        }
        Bundle args = getIntent().getExtras();
        String filepath = args.getString(ARGS_IMAGE_PATH);
        sendImage(filepath);
        finish();
    }
    
    public void sendMessage(String text) throws UnsupportedEncodingException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Percent-encoding as UTF-8 keeps slashes and spaces in the text from breaking the URI
        // path; URLEncoder turns a space into "+".
        String encodedContentText = URLEncoder.encode(text, "utf-8");
        intent.setData(createUri("text", encodedContentText));
        startActivity(intent);
    }
    
    public void sendImage(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(createUri("image", path));
        startActivity(intent); 
    }
}
