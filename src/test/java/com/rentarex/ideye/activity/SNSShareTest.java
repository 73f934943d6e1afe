/*
 * Checks that SNSShare shows a button only for share apps that are installed and allowed, and that
 * a button sends a share intent aimed at its app. The install helper registers packages with
 * Robolectric's package manager. The test installs two apps, builds SNSShare with collection,
 * image, path and message extras, checks which buttons are visible, and then follows the Twitter
 * button.
 */
package com.rentarex.ideye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.rentarex.ideye.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SNSShareTest {

	/**
	 * Registers a package name as installed; both the PackageInfo and its ApplicationInfo carry
	 * the name.
	 */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void aButtonForEachAllowedInstalledAppSendsItsShareIntent() throws Exception {
		StoredClips.loadServices();
		// Only these two apps are installed, so the Facebook and LINE buttons must stay GONE while
		// the email button shows.
		install("com.twitter.android");
		install("com.google.android.gm");
		// The file is never written; the test compares only the Uri built from this path.
		String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.jpg").getPath();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SNSShare.class);
		intent.putExtra("collection_id", "col-current");
		intent.putExtra("image_id", "img-clip");
		intent.putExtra("image_path", path);
		intent.putExtra("message", "my memo");
		SNSShare share = Robolectric.buildActivity(SNSShare.class, intent).setup().get();

		assertEquals(View.GONE, share.findViewById(R.id.share_facebook_button).getVisibility());
		assertEquals(View.GONE, share.findViewById(R.id.share_line_button).getVisibility());
		assertEquals(View.VISIBLE, share.findViewById(R.id.share_email_button).getVisibility());
		// The Twitter button must send ACTION_SEND to the Twitter package, with the image file as
		// EXTRA_STREAM and the message as EXTRA_TEXT.
		Intent sent = MyPageTest.next(share, R.id.share_twitter_button);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.twitter.android", sent.getPackage());
		assertEquals(Uri.fromFile(new File(path)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("my memo", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Once a share has been sent, the close button is disabled.
		assertFalse(share.findViewById(R.id.close_button).isEnabled());
	}
}
