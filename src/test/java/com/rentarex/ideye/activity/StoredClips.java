package com.rentarex.ideye.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.rentarex.ideye.clip.ClipInfo;
import com.rentarex.ideye.clip.ClipManager;
import com.rentarex.ideye.service.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oblaria.api.content.print.ActionType;

/** Test data: clips stored as SaveClip stores them, and the CMS service info of stubs/cms. */
public final class StoredClips {

	public static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Stores a finder clip (url null) or a web clip of the sample service; returns it with its id. */
	public static ClipInfo store(Context context, long created, String title, String url) {
		ClipInfo clip = new ClipInfo(0L, created, "Sample service", title, false, "", true,
				ActionType.Url, "about:blank");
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

	private StoredClips() {
	}
}
