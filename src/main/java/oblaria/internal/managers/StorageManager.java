/*
 * Manages files the SDK keeps in an app-private "resources" directory: a Media folder with four
 * subfolders for scan images, image thumbnails, item resources and music samples. instance() must
 * run first, with a Context available, because it sets the cache folder and asset manager that the
 * other methods rely on; initStorage then creates the subfolders. The getPathFor methods map a
 * file name to a path in the matching subfolder, or in the cache folder when the subfolders are
 * not all present, and pathInFolder rejects names that resolve outside that folder. It also reads
 * bundled assets and downloads files over HTTP, synchronously or on a new thread.
 */
package oblaria.internal.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import oblaria.api.Engine;
import oblaria.internal.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public final class StorageManager {

	private static StorageManager instance = null;
	
	/**
	 * Static so that the folders set up by instance() and initStorage() are shared by every
	 * caller.
	 */
	private static File cacheFolder = null;
	private static File mediaFolder = null;
	private static File scanImagesFolder = null;
	private static File imageThumbsFolder = null;
	private static File itemResourcesFolder = null;
	private static File musicSamplesFolder = null;
	private static AssetManager assetManager = null;
	
	private static final String ASSET_FOLDER = "android_asset";
	
	private StorageManager() {}
	
	/**
	 * The singleton is created only when Engine has a Context; until then this returns null and
	 * the next call tries again.
	 */
	public static StorageManager instance() {
		
		if(instance == null) {
			Context context = Engine.instance().getContext();
			if(context != null) {
				instance =  new StorageManager();
				cacheFolder = context.getDir("resources", Context.MODE_PRIVATE);
				assetManager = context.getResources().getAssets();
			}
		}
		return instance;
	}
	
	/**
	 * True only when all four subfolders have been assigned and exist on disk; the path helpers
	 * fall back to the cache folder otherwise.
	 */
	public boolean isStorageInitialized() {
		return scanImagesFolder != null && scanImagesFolder.exists() &&
				itemResourcesFolder != null && itemResourcesFolder.exists() &&
				imageThumbsFolder != null && imageThumbsFolder.exists() &&
				musicSamplesFolder != null && musicSamplesFolder.exists();
	}
	/**
	 * Always returns true; mkdirs failures are not reported. Requires instance() to have set
	 * cacheFolder first.
	 */
	public boolean initStorage() {	
		mediaFolder = new File(cacheFolder, "Media");
		scanImagesFolder = new File(mediaFolder, "ScanImages");
		imageThumbsFolder = new File(mediaFolder, "ImageThumbs");
		itemResourcesFolder = new File(mediaFolder, "ItemResources");
		musicSamplesFolder = new File(mediaFolder, "MusicSamples");
		if(!isStorageInitialized()) {
			mediaFolder.mkdirs();
			scanImagesFolder.mkdirs();
			imageThumbsFolder.mkdirs();
			itemResourcesFolder.mkdirs();
			musicSamplesFolder.mkdirs();
		}		
		return true;
	}

	public String getCachePath() {
		return cacheFolder == null? "" : cacheFolder.getAbsolutePath();
	}

	public File getAssetsFolder() {
		return new File(ASSET_FOLDER);
	}
	    
	/**
	 * Clearing mediaFolder first deletes and recreates it empty, so the following calls find their
	 * subfolders missing and simply recreate them.
	 */
	public void clearData() {
		clearFolder(mediaFolder);
		clearFolder(itemResourcesFolder);
		clearFolder(scanImagesFolder);
		clearFolder(imageThumbsFolder);
		clearFolder(musicSamplesFolder);
	}
	
	/**
	 * Deletes the folder with all its contents when it exists, then recreates it empty; a null
	 * folder is skipped.
	 */
	public void clearFolder(File folder) {
		if (folder != null) {
			if(folder.exists()) {
				deleteRecursive(folder);
			}
			folder.mkdirs();
		}
	}
	
	public String getPathForScanImage(String scanImageFileName) {
		final Uri uri = Uri.parse(scanImageFileName);
		final List<String> segments = uri.getPathSegments();
		if(segments != null && segments.size() != 0) {
			scanImageFileName = segments.get(segments.size() -1);
		}

		String path = "";
		if(scanImageFileName != null) {
			path = isStorageInitialized()? 
					pathInFolder(scanImagesFolder, scanImageFileName) : 
					pathInFolder(cacheFolder, scanImageFileName);	
		}
		return path;
	}

	public String getPathForImageThumb(String imageThumbFileName) {
		final Uri uri = Uri.parse(imageThumbFileName);
		final List<String> segments = uri.getPathSegments();
		if(segments != null && segments.size() != 0) {
			imageThumbFileName = segments.get(segments.size() -1);
		}
		
		String path = "";
		if(imageThumbFileName != null) {
			path = isStorageInitialized()? 
					pathInFolder(imageThumbsFolder, imageThumbFileName) : 
					pathInFolder(cacheFolder, imageThumbFileName);	
		}
		return path;
	}

	public String getPathForMusicSamples(String musicSamplesFileName) {
		String path = "";
		if(musicSamplesFileName != null) {
			path = isStorageInitialized()? 
					pathInFolder(musicSamplesFolder, musicSamplesFileName) : 
					pathInFolder(cacheFolder, musicSamplesFileName);	
		}
		return path;
	}

	/**
	 * Unlike the image helpers, the argument is used as given and may contain subdirectories,
	 * provided it stays inside the folder.
	 */
	public String getPathForItemResource(String itemResourcePath) {
		String path = "";
		if(itemResourcePath != null) {
			path = isStorageInitialized()? 
					pathInFolder(itemResourcesFolder, itemResourcePath) : 
					pathInFolder(cacheFolder, itemResourcePath);	
		}
		return path;
	}

	/**
	 * Resolves both paths canonically so that ".." and symlinks are accounted for. For "a.png" the
	 * target lies under the folder and the folder's absolute path plus "/a.png" is returned; for
	 * "../a.png" the target resolves to the parent folder, so a warning is logged and "" is
	 * returned.
	 */
	private static String pathInFolder(File folder, String name) {
		try {
			final String base = folder.getCanonicalPath();
			final String target = new File(folder, name).getCanonicalPath();
			if (target.equals(base) || target.startsWith(base + File.separator)) {
				return folder.getAbsolutePath() + "/" + name;
			}
			Logger.w("Rejected path outside of storage folder: " + name);
		} catch (IOException e) {
			Logger.e(e);
		}
		return "";
	}
	

	/**
	 * Returns the whole asset as a string, or null after logging when it cannot be opened or read.
	 */
	public String getAssetFileAsString(String fileName) {

		String contents = null;
		try (InputStream in = assetManager.open(fileName)) {
			byte[] buffer = new byte[in.available()];
			in.read(buffer);
			contents = new String(buffer);
		} catch (Exception e) {
			Logger.e(e);
		}
		return contents;
	} 

	/**
	 * Copies in 1024-byte chunks until read returns end of stream; neither stream is closed here,
	 * so callers remain responsible for them.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException{
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
	}
	
	/**
	 * Children are deleted first because a directory can only be removed once it is empty.
	 */
	public void deleteRecursive(File fileOrDirectory)
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Returns false for an empty URL, a missing client or response, an HTTP status other than 200
	 * (no file is written), or an I/O failure, which deletes the partial file.
	 */
	public static boolean downloadFile(String fileURL, File file, HttpClient client) {
		boolean result = false;
		if(fileURL != null && !fileURL.isEmpty()){
			Logger.d("Downloading of " + fileURL);
			final HttpGet httpGet = new HttpGet(fileURL);
			try {
				if(client == null) {
					Logger.w("Skipping download: no HTTP client available.");
					return result;
				}
				
				final HttpResponse response = client.execute(httpGet);
				if(response == null) {
					Logger.w("Skipping download: HTTP client returned null.");
					return result;
				}
				// Consuming the entity of a rejected response releases its connection back to the
				// client.
				if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Logger.w("Skipping download: " + response.getStatusLine());
					EntityUtils.consume(response.getEntity());
					return result;
				}
				
				final HttpEntity entity = response.getEntity();
				// Both are closed on a failed copy as well; the response's stream holds the client's
				// connection until it is closed.
				try (InputStream in = entity.getContent(); FileOutputStream fos = new FileOutputStream(file)) {
					copyFile(in, fos);
				}
			} catch (ClientProtocolException e) {
				Logger.e(e);
				return result;
			} catch (IOException e) {
				Logger.e(e);
				file.delete();
				return result;
			}
			Logger.d("Downloading of " + fileURL + " is done");
			result = true;
		}
		else{
			Logger.w("Skipping download: fileURL empty.");
		}
		return result;
	}

	/**
	 * Returns true as soon as the thread is started, before the download has run; its result is
	 * not passed back to the caller.
	 */
	public static boolean downloadFileInThread(final String imageURL, final File file, final HttpClient client) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				StorageManager.downloadFile(imageURL, file, client);
			}
		}).start();
		return true;
	}
}
