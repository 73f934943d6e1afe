/*
 * Starts each share sender activity (Twitter, LINE and e-mail) with an image path and a message,
 * and checks the intents it starts, what the stub Twitter API records and that the activity
 * finishes. For Twitter the tests cover the browser authorisation round trip, a stored token, and
 * a declined or forged answer. Each test resets the shared stub server first, so recorded requests
 * and tweets belong to that test alone.
 */
package com.rentarex.ideye.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.rentarex.ideye.stubs.AppHost;
import com.rentarex.ideye.stubs.TwitterApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class SendersTest {
	private Context context;
	/**
	 * Shared by all tests; its requests and tweets lists are what the assertions read.
	 */
	private TwitterApiServer twitter;
	private String image;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		twitter = TwitterApiServer.shared();
		twitter.reset();
		// The senders only pass the path on, so any small file in the cache dir will do; the
		// e-mail test compares the path, not the content.
		File file = new File(context.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
		out.close();
		image = file.getPath();
	}

	/** As SNSShare.startSender starts a sender. */
	private <T extends Activity> ActivityController<T> start(Class<T> sender) {
		Intent intent = new Intent(context, sender);
		intent.putExtra(SNSSender.ARGS_IMAGE_PATH, image);
		intent.putExtra(SNSSender.ARGS_MESSAGE, "At the museum");
		// setup() takes the activity through create, start and resume, as a real launch would.
		ActivityController<T> controller = Robolectric.buildActivity(sender, intent).setup();
		AppHost.settle();
		return controller;
	}

	@Test
	public void twitterWithoutTokenAuthorisesInTheBrowserThenTweets() throws Exception {
		// With no stored token, the sender's first step is to open the authorisation page with
		// ACTION_VIEW.
		ActivityController<TwitterSender> controller = start(TwitterSender.class);
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser: the authorisation page sends it on to the callback URL.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the callback URL can be read from the Location header
		// instead of being fetched.
		page.setInstanceFollowRedirects(false);
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
		page.disconnect();
		// The callback must resolve back to TwitterSender through its intent filter, or the
		// hand-off from the browser could never return to the sender.
		assertEquals(TwitterSender.class.getName(),
				context.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// Delivered as a new intent to the same activity instance, as a browser opening the
		// callback would do.
		controller.newIntent(callback);
		AppHost.settle();
		assertTrue(TwitterUtils.hasAccessToken(context));
		assertEquals(Collections.singletonList("At the museum"), twitter.tweets);
		assertTrue(controller.get().isFinishing());
	}

	/** Android refuses a network connection on the main thread; each connection tells its thread here. */
	@Test
	public void twitterWithStoredTokenTweetsAtOnceOffTheMainThread() {
		TwitterUtils.storeAccessToken(context,
				new AccessToken(TwitterApiServer.ACCESS_TOKEN, TwitterApiServer.ACCESS_TOKEN_SECRET));
		// Kept so every lookup can still be answered by the real selector, and so the default can
		// be restored in the finally block even if starting fails.
		final ProxySelector system = ProxySelector.getDefault();
		final List<Boolean> onMainThread = Collections.synchronizedList(new ArrayList<Boolean>());
		// Each URL connection asks the default ProxySelector for its route, so this records on
		// which thread each connection is opened.
		ProxySelector.setDefault(new ProxySelector() {
			@Override public List<Proxy> select(URI uri) {
				onMainThread.add(Looper.getMainLooper().isCurrentThread());
				return system.select(uri);
			}
			@Override public void connectFailed(URI uri, SocketAddress address, IOException e) {
				system.connectFailed(uri, address, e);
			}
		});
		ActivityController<TwitterSender> controller;
		try {
			controller = start(TwitterSender.class);
		} finally {
			ProxySelector.setDefault(system);
		}
		// Exactly one connection, and not on the main thread; a single entry also shows that no
		// authorisation request was made.
		assertEquals(Collections.singletonList(false), onMainThread);
		// The stored token is used, so no browser is opened.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertEquals(Collections.singletonList("POST /1.1/statuses/update_with_media.json 200"), twitter.requests);
		assertEquals(Collections.singletonList("At the museum"), twitter.tweets);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void twitterDeclinedOrRefusedAuthorisationFinishesWithoutToken() {
		// Two callbacks: one where the request token was denied, and one carrying a verifier that
		// the stub server does not accept.
		for (String answer : Arrays.asList("denied=" + TwitterApiServer.REQUEST_TOKEN, "oauth_verifier=forged")) {
			ActivityController<TwitterSender> controller = start(TwitterSender.class);
			// The callback is sent straight to the sender, without any visit to the authorisation
			// page.
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ideye://twitter?" + answer)));
			AppHost.settle();
			assertTrue(answer, controller.get().isFinishing());
			assertFalse(answer, TwitterUtils.hasAccessToken(context));
		}
		// Neither failed authorisation leads to a tweet.
		assertTrue(twitter.tweets.isEmpty());
	}

	@Test
	public void lineSenderOpensLineWithTheImage() {
		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		// Robolectric's package manager reports LINE as installed only after this call.
		shadowOf(context.getPackageManager()).installPackage(line);
		ActivityController<LineSender> controller = start(LineSender.class);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("line://msg/image/" + image, intent.getDataString());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void lineSenderWithoutLineOpensNothing() {
		// Without the LINE package, the sender starts nothing but still finishes.
		ActivityController<LineSender> controller = start(LineSender.class);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void emailSenderSendsTheMessageWithTheImage() {
		ActivityController<EmailSender> controller = start(EmailSender.class);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("At the museum", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file://" + image), intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(controller.get().isFinishing());
	}
}
