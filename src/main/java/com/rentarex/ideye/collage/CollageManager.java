package com.rentarex.ideye.collage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.rentarex.ideye.activity.SavedPhoto;
import com.rentarex.ideye.service.ServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import plugin.utils.Logger;

/**
 * <pre>
 * Bitmapに対してCollageを行い画像の保存を行う。
 * </pre>
 */
public class CollageManager {

	private static final String LOG_TAG = "[iDeye] " + CollageManager.class.getSimpleName();
	
	/** input parameter: open to public */
	public static final int MEDIA_TYPE_IMAGE = 1;
	/** input parameter: open to public */
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	
	/**
	 * ピクセルデータからBitmapを作成して保存します。
	 * <p>
	 * 保存先： Pictures/iDeye/IMG_[yyyyMMdd_HHmmss].jpg<br>
	 * Galleryに登録した上で、{@link com.rentarex.ideye.activity.SavedPhoto}へ引き渡す。<br>
	 * 
	 * @param context
	 * @param pixelBuffer
	 * @param imageWidth
	 * @param imageHeight
	 * @param colId
	 * @param imgId
	 */
	public static void collagePhoto(Context context, byte[] pixelBuffer, int imageWidth, int imageHeight, String colId, String imgId) {
		// The buffer is copied as raw ARGB_8888 pixels, not decoded, so it must hold at least
		// imageWidth * imageHeight * 4 bytes, e.g. 640x480 needs 1,228,800.
		Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelBuffer));
		
		// GalleryへSaveする。
		File pictureFile;
		try {
			// getOutputMediaFile returns null when the directory cannot be created; that is a failed
			// save, handled as the IOException below.
			pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			if (pictureFile == null) {
				throw new IOException("failed to create directory");
			}
			saveBitmap(pictureFile, bitmap);
			addGallery(context, pictureFile.getAbsolutePath(), colId, imgId);
		}
		catch (IOException e) {
			// On an IOException the photo is not added to the gallery and SavedPhoto is not
			// started; the caller is not told.
			Logger.e(LOG_TAG, "collage photo error.");
		}
	}
	
	/**
	 * 写真のバイト列をそのまま保存します。
	 * <p>
	 * 保存先： Pictures/iDeye/IMG_[yyyyMMdd_HHmmss].jpg<br>
	 * Galleryに登録した上で、{@link com.rentarex.ideye.activity.SavedPhoto}へ引き渡す。<br>
	 * 
	 * @param context
	 * @param jpegByteBuffer
	 * @param colId
	 * @param imgId
	 */
	public static void collagePhoto(Context context, byte[] jpegByteBuffer, String colId, String imgId) {
		// GalleryへSaveする。
		File pictureFile;
		try {
			pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			if (pictureFile == null) {
				throw new IOException("failed to create directory");
			}
			saveByte(pictureFile, jpegByteBuffer);
			addGallery(context, pictureFile.getAbsolutePath(), colId, imgId);
		}
		catch (IOException e) {
			Logger.e(LOG_TAG, "collage photo error.");
		}
	}

	/**
	 * 写真を回転し、オーバーレイを書き込んで保存します。
	 * <p>
	 * 保存先： Pictures/iDeye/IMG_[yyyyMMdd_HHmmss].jpg<br>
	 * Galleryに登録した上で、{@link com.rentarex.ideye.activity.SavedPhoto}へ引き渡す。<br>
	 * 
	 * @param context
	 * @param jpegByteBuffer
	 * @param rotation
	 * @param picture
	 * @param colId
	 * @param imgId
	 */
	public static void collagePhoto(Context context, byte[] jpegByteBuffer, int rotation, Picture picture, String colId, String imgId) {
		// Decoded with subsampling to avoid running out of memory on large photos.
		Bitmap bitmap = safeDecodeByteArray(context, jpegByteBuffer);
		
		Matrix matrix = new Matrix();
		matrix.postRotate(rotation);
		// Rotating with the matrix makes a new bitmap; the decoded one is no longer referenced
		// after this. With filter true, rotations other than multiples of 90 enlarge the bounds.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		if (picture != null) {
			// Runs after rotation so the overlay sits on the image as it is saved.
			drawPicture(picture, bitmap);
		}
		
		// GalleryへSaveする。
		File pictureFile;
		try {
			pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			if (pictureFile == null) {
				throw new IOException("failed to create directory");
			}
			saveBitmap(pictureFile, bitmap);
			// Recycled only after compress has finished writing; if saveBitmap throws, the bitmap
			// is not recycled here.
			bitmap.recycle();
			addGallery(context, pictureFile.getAbsolutePath(), colId, imgId);
		}
		catch (IOException e) {
			Logger.e(LOG_TAG, "collage photo error.");
		}
	}

	/**
	 * Pictureを {@link Bitmap} の幅に合わせて拡大縮小し、Bitmapへ描き込みます。
	 * 
	 * @param picture 描きこむPictureインスタンス
	 * @param dstBitmap 書き込まれるBitmap
	 */
	private static void drawPicture(Picture picture, Bitmap dstBitmap) {
		Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		picture.draw(canvas);
		// Scale follows width only and is applied to both axes, e.g. a 480-wide Picture on a
		// 1440-wide bitmap gives 3.0, so height is 3x too and may be cropped or fall short.
		float rate = dstBitmap.getWidth() / (float)picture.getWidth();
		Matrix m = new Matrix();
		m.postScale(rate, rate);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		
		Canvas canvas2 = new Canvas(dstBitmap);
		// Drawn at the origin with no offset, over the existing pixels.
		canvas2.drawBitmap(bitmap, new Matrix(), new Paint());
		
		bitmap.recycle();
	}
	
	/**
	 * {@link Bitmap}をJPEG形式で保存します。
	 * 
	 * @param file 保存ファイル
	 * @param bitmap 保存するBitmap
	 * @throws IOException ファイルの保存に失敗した場合に発生する
	 */
	private static void saveBitmap(File file, Bitmap bitmap) throws IOException {

		OutputStream out = null;
		try {
			Logger.d(LOG_TAG, "SavedFileName is [" + file.getAbsolutePath() + "]");
			out = new FileOutputStream(file);
			// Quality 100 gives maximum JPEG quality and the largest files.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

		}
		finally {
			if (out != null) {
				// Closed in finally so the file handle is released even when writing fails.
				out.close();
			}
		}
	}
	
	private static void saveByte(File file, byte[] imageData) throws IOException {
		OutputStream out = null;
		try {
			Logger.d(LOG_TAG, "SavedFileName is [" + file.getAbsolutePath() + "]");
			out = new FileOutputStream(file);
			out.write(imageData);
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Create a file Uri for saving an image or video
	 */
	public static Uri getOutputMediaFileUri(int type) {
	    // Throws if getOutputMediaFile returns null.
	    return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Create a File for saving an image or video
	 */
	public static File getOutputMediaFile(int type){
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "iDeye");

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            Logger.d(LOG_TAG, "failed to create directory");
	            // Callers receive null here and must check it.
	            return null;
	        }
	    }

	    // Create a media file name
	    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
	    // Names are to the second, so two saves in the same second reuse the same path and the
	    // second overwrites the first.
	    String timeStamp = df.format(new Date());
	    File mediaFile = null;
	    if (type == MEDIA_TYPE_IMAGE) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    }
	    else if (type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "VID_"+ timeStamp + ".mp4");
	    }
	    // Null for any type other than MEDIA_TYPE_IMAGE or MEDIA_TYPE_VIDEO.
	    return mediaFile;
	}
	
	/**
	 * 画面サイズに合わせて縮小し、メモリ溢れを回避するためのデコード。
	 * @param context
	 * @param imageData
	 * @return
	 */
	private static Bitmap safeDecodeByteArray(Context context, byte[] imageData) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// The photo width is compared with the display height and its height with the display
		// width, which suits a landscape capture and a portrait screen.
		float widthScale = o.outWidth / (float) display.getHeight();
		float heightScale = o.outHeight / (float) display.getWidth();
		// Casting truncates, so a ratio below 1 gives 0, which BitmapFactory treats as 1; e.g.
		// 4000/1920 = 2.08 gives 2.
		o.inSampleSize = Math.max((int) widthScale, (int) heightScale);

		o.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);
	}

	private static void addGallery(final Context context, String path, final String colId, final String imgId) {
		MediaScannerConnection.scanFile(context,
				new String[] {path},
				null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
				        Logger.d(LOG_TAG, "path=" + path);
				        // A failed scan reports a null uri; the photo is saved all the same.
				        Logger.d(LOG_TAG, "uri=" + uri);
				        
				        Intent intent = new Intent(context, SavedPhoto.class);
				        // Needed because context may not be an Activity.
				        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        intent.putExtra("collection_id", colId);
				        intent.putExtra("image_id", imgId);
				        intent.putExtra("image_path", path);
						Logger.d("SNSSHARE", "Google Play URL : " + ServiceManager.getGooglePlayUrl());
						intent.putExtra("message", ServiceManager.getGooglePlayUrl());
				        intent.setData(uri);
				        context.startActivity(intent);
					}
				});
	}
	
}
