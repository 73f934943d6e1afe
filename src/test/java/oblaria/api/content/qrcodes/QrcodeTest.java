/*
 * Checks that Qrcode.fromJson picks a subclass from payload.type, and that execute() starts the
 * matching Android intent only once some app resolves it. Each CODES row holds the JSON, the
 * expected class and content-type name, and one string built from the started intent's action,
 * data and a single extra. Wi-Fi codes are checked separately, since executing them adds a network
 * to WifiManager instead of starting an activity.
 */
package oblaria.api.content.qrcodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.CalendarContract;

import oblaria.api.Engine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrcodeTest {

	/**
	 * The rows show the matching rules: 'PHONE' in capitals still gives Call, and an unknown type
	 * falls back to Text. The Location row's data comes from the coordinates with zoom 12, not
	 * from its action string. The Sms row splits "0456: see you" into the number and the body.
	 */
	private static final String[][] CODES = {
		{ "{payload:{type:'url',value:'http://127.0.0.1/q'}}", "Url", "android.intent.action.VIEW http://127.0.0.1/q" },
		{ "{payload:{type:'PHONE'},action:'tel:0123',value:'0123'}", "Call", "android.intent.action.VIEW tel:0123" },
		{ "{payload:{type:'email'},action:'mailto:a@127.0.0.1',value:{email:'a@127.0.0.1'}}", "Email", "android.intent.action.VIEW mailto:a@127.0.0.1" },
		{ "{payload:{type:'sms',value:'0456: see you'}}", "Sms", "android.intent.action.VIEW sms:0456 see you" },
		{ "{payload:{type:'location',value:{latitude:35.6,longitude:139.7}},action:'geo:35.6,139.7,10'}", "Location", "android.intent.action.VIEW geo:35.6,139.7?z=12" },
		{ "{payload:{type:'calendarEvent',value:{summary:'Meet',start:'2024-01-02 10:00:00',end:''}}}", "Event", "android.intent.action.INSERT content://com.android.calendar/events Meet" },
		{ "{payload:{type:'contact',value:{name:'Ann',address:{streetAddress:'Main St',locality:'Paris'}}}}", "Contact", "android.intent.action.INSERT null Ann Main St, Paris" },
		{ "{payload:{type:'anything',value:'hello'}}", "Text", "android.intent.action.WEB_SEARCH null hello" },
	};

	@Test
	public void eachTypeFromItsJsonStartsItsIntent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Engine.instance().setProxy(() -> app);
		for (String[] code : CODES) {
			Qrcode qrcode = Qrcode.fromJson(new JSONObject(code[0]));
			assertEquals(code[1], qrcode.getContentType().name());
			assertEquals(code[1], qrcode.getClass().getSimpleName());
			// no app on the device handles it yet
			assertFalse(code[1], qrcode.execute());
			// Registering a ResolveInfo with a package and activity name for this exact intent
			// makes it resolvable, so execute() now returns true.
			ResolveInfo handler = new ResolveInfo();
			handler.activityInfo = new ActivityInfo();
			handler.activityInfo.packageName = "handler";
			handler.activityInfo.name = "handler.Main";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(qrcode.getIntent(), handler);
			assertTrue(code[1], qrcode.execute());
			Intent started = shadowOf(app).getNextStartedActivity();
			// Takes the first extra present among sms_body, query, title, and name with postal,
			// which covers Sms, Text, Event and Contact; the other rows have none.
			String extra = started.getStringExtra("sms_body") != null ? started.getStringExtra("sms_body")
					: started.getStringExtra("query") != null ? started.getStringExtra("query")
					: started.getStringExtra("title") != null ? started.getStringExtra("title")
					: started.getStringExtra("name") != null ? started.getStringExtra("name") + " " + started.getStringExtra("postal") : null;
			// For example, the Sms row gives action VIEW, data sms:0456 and sms_body "see you",
			// joined with spaces into the expected string.
			assertEquals(code[2], (started.getAction() + " " + started.getData() + (extra == null ? "" : " " + extra)));
		}

		// Type 'wpa2' maps to WpaWpa2, and execute adds a configured network whose SSID is wrapped
		// in double quotes.
		Wifi wifi = Qrcode.fromJson(new JSONObject("{payload:{type:'wifi',value:{SSID:'net',password:'pw',type:'wpa2'}}}"));
		assertEquals(Wifi.Encryption.WpaWpa2, wifi.getEncryption());
		assertTrue(wifi.execute());
		WifiManager manager = app.getSystemService(WifiManager.class);
		assertEquals("\"net\"", manager.getConfiguredNetworks().get(0).SSID);
	}

	@Test
	public void fieldsUnderThePayloadAndLooseValues() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Engine.instance().setProxy(() -> app);
		// Contact fields are read from payload.value, the phone number from the first entry of
		// phones.
		Contact contact = Qrcode.fromJson(new JSONObject("{payload:{type:'contact',value:{name:'Ann',phones:[{number:'0123'}]}}}"));
		assertEquals("Ann", contact.getName());
		assertEquals("0123", contact.getPhoneNumber());
		Location location = Qrcode.fromJson(new JSONObject("{payload:{type:'location',value:{latitude:35.68,longitude:139.77}}}"));
		assertEquals(35.68, location.getLatitude(), 1e-9);
		assertEquals(139.77, location.getLongitude(), 1e-9);

		// an event without an end date still opens the calendar, at its start
		Event event = Qrcode.fromJson(new JSONObject("{payload:{type:'calendarEvent',value:{summary:'Meet',start:'2024-01-02 10:00:00'}}}"));
		Intent intent = event.getIntent();
		// The begin time is the parsed start in milliseconds.
		assertEquals(event.getStartDateTime().getTimeInMillis(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertFalse(intent.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));

		// an open network takes no key, a WEP one its key
		WifiManager manager = app.getSystemService(WifiManager.class);
		// The open network is added before the WEP one, so indexes 0 and 1 follow the order of the
		// execute calls.
		assertTrue(Qrcode.<Wifi>fromJson(new JSONObject("{payload:{type:'wifi',value:{SSID:'open',type:'nopass'}}}")).execute());
		assertTrue(Qrcode.<Wifi>fromJson(new JSONObject("{payload:{type:'wifi',value:{SSID:'old',password:'abcde',type:'WEP'}}}")).execute());
		WifiConfiguration open = manager.getConfiguredNetworks().get(0);
		assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertFalse(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		WifiConfiguration wep = manager.getConfiguredNetworks().get(1);
		assertEquals("\"old\"", wep.SSID);
		// A WEP network also allows only key management NONE; its key goes quoted into wepKeys[0].
		assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals("\"abcde\"", wep.wepKeys[0]);
	}
}
