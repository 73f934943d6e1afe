package com.rentarex.ideye.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;
import com.rentarex.ideye.service.ServiceManager;
import com.rentarex.ideye.stubs.AppHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oblaria.api.Engine;
import oblaria.api.EngineProxy;
import oblaria.api.content.print.ActionType;

import org.robolectric.RuntimeEnvironment;

/** Test data: clips stored as SaveClip stores them, and the CMS service info of stubs/cms. */
public final class StoredClips {

	/**
	 * Builds a small solid 40x30 image of the given colour, JPEG-encoded at quality 90, for use as
	 * clip image data.
	 */
	public static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Stores a finder clip (url null) or a web clip of the sample service; returns it with its id. */
	public static ClipInfo store(Context context, long created, String title, String url) {
		// The id starts at 0; saveClip sets the stored id on this same object, which is why the
		// caller can read it back.
		ClipInfo clip = new ClipInfo(0L, created, "Sample service", title, false, "", true,
				ActionType.Url, "about:blank");
		// These ids match the sample CMS content, so the clip and share rules of
		// pub-sample/col-current/img-clip apply to it.
		clip.setModelIds("pub-sample", "col-current", "img-clip");
		clip.setUrl(url);
		new ClipManager(context).saveClip(clip, jpeg(Color.RED));
		return clip;
	}

	/** Loads the sample service info (stubs/cms/ServiceInfo) as the app does at start-up. */
	public static void loadServices() throws IOException {
		ServiceManager.setJson(new String(Files.readAllBytes(Paths.get("stubs/cms/ServiceInfo/index.json")),
				StandardCharsets.UTF_8));
	}

	/** The maker's server's image info for img-clip of col-current, as ShadowPrint answers it. */
	public static String imageInfo(String imageUrl, String actionVal) {
		// imageUrl and actionVal are pasted in without escaping, so they must not contain quotes
		// or backslashes.
		return "{\"publication\": {\"_id\": \"pub-sample\", \"title\": \"Sample\", \"collection\": {\"_id\": \"col-current\","
				+ " \"image\": [{\"_id\": \"img-clip\", \"title\": \"Clip image\", \"actionType\": \"url\","
				+ " \"actionVal\": \"" + actionVal + "\", \"imageURL\": \"" + imageUrl + "\"}]}}}";
	}

	/** Starts the engine as Splash does (its licence is refused), so that the SDK has its context. */
	public static void startEngine() {
		// The proxy supplies the application context that the SDK uses.
		Engine.instance().initialize(new EngineProxy() {
			@Override
			public Context getContext() {
				return RuntimeEnvironment.getApplication();
			}
		}, Uri.parse("android.resource://com.rentarex.ideye/raw/license"));
		AppHost.settle();
	}

	private StoredClips() {
	}
}
