/*
 * Stores clips in the app's private files directory: each ClipInfo is serialized to clipInfo/<id>,
 * its full image to clipInfoImg/<id> and a JPEG thumbnail to clipInfoImg/<id>.th. New ids are the
 * highest existing file name plus one. Each info file's modified time is set to the clip's
 * creation time, so listing newest first follows creation order. Public methods wrap the protected
 * save, load, erase and listing helpers, and a failed write erases the clip's files again.
 */
package com.rentarex.ideye.clip;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ClipManager {
	
	private String dataPath;
	private String imagePath;
	private Context context;
	
	public ClipManager(Context con) {
		context = con;
		String path = context.getFilesDir().getPath();
		dataPath = path + "/clipInfo/";
		imagePath = path + "/clipInfoImg/";
		File f = new File(dataPath);
		// mkdir creates only the last directory level and its result is ignored; on later runs the
		// directories already exist.
		f.mkdir();
		File f1 = new File(imagePath);
		f1.mkdir();
	}
	
	protected String getClipFileName(long id) {
		return dataPath + String.format("%d", id);
	}
	
	protected String getClipImageFileName(long id) {
		return imagePath + String.format("%d", id);
	}
	
	protected String getThumbnailImageFileName(long id) {
		return imagePath + String.format("%d.th", id);
	}
	
	protected String[] getFileNames() {
		return (new File(dataPath)).list();
	}
	
	protected File[] getFiles() {
		return (new File(dataPath)).listFiles();
	}
	
	/**
	 * Every name in the data directory must parse as a long, otherwise parseLong throws out of
	 * here. Example: files 3 and 7 give 7; an empty directory gives 0, so the first clip gets id
	 * 1.
	 */
	protected long maxId() {
		long ret = 0;
		String[] fl = getFileNames();
		if ((fl != null) && (fl.length > 0)) {
			for (String s: fl) {
				long t = Long.parseLong(s);
				if (t > ret) {
					ret = t;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Sorts newest first by modified time and keeps the first n names; an n above the file count
	 * is cut to it, and n is expected to be zero or more. Example: five files with n = 3 give the
	 * three newest.
	 */
	protected String[] getFilesOnNewest(int n) {
		File[] fl = getFiles();
		String[] ret = {};
		if ((fl != null) && (fl.length > 0)) {
			Arrays.sort(fl, new FileDateComparator());
			if ((n >= 0) && (n > fl.length)) {
				n = fl.length;
			}
			ret = new String[n];
			for (int i = 0; i < n; i++) {
				ret[i] = fl[i].getName();
			}
		}
		return ret;
	}
	
	class FileDateComparator implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {
			int ret;
			// A larger lastModified returns -1, so newer files sort first.
			if (f1.lastModified()>f2.lastModified()) {
				ret = -1;
			} else if (f1.lastModified()==f2.lastModified()) {
				ret = 0;
			} else {
				ret = 1;
			}
			return ret;
		}
	}
	
	protected void setModifyTime(String name, long t) {
		File f = new File(name);
		f.setLastModified(t);
	}
	
	protected boolean save(ClipInfo clipInfo) {
		boolean ret = false;

		try {
			String fn = getClipFileName(clipInfo.getClipId());
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fn));
		    oos.writeObject(clipInfo);
		    oos.close();
		    // Set after the stream is closed so the write cannot overwrite the time; this makes
		    // file order follow getCreated.
		    setModifyTime(fn, clipInfo.getCreated());
		    ret = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return ret;
	}

	protected boolean save(ClipInfo clipInfo, byte[] clipImage) {
		boolean ret = false;
		
		try {
			// The thumbnail is built first; if it fails, nothing is written and false is returned.
			byte [] th = makeThumbnail(clipImage);
			if (th != null) {
				long id = clipInfo.getClipId();
				String fn = getClipFileName(id);
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fn));
			    oos.writeObject(clipInfo);
			    oos.close();
			    setModifyTime(fn, clipInfo.getCreated());
				FileOutputStream fw = new FileOutputStream(getClipImageFileName(id));
				fw.write(clipImage);
				fw.close();
				FileOutputStream fw1 = new FileOutputStream(getThumbnailImageFileName(id));
				fw1.write(th);
				fw1.close();
				ret = true;
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return ret;
	}
	
	protected byte [] makeThumbnail(byte [] img) {
		Bitmap newBmp = com.rentarex.ideye.assistance.ThumbnailManager.createImage(img, 134);
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		// JPEG at quality 80; the bitmap is recycled afterwards to free its pixels.
		newBmp.compress(Bitmap.CompressFormat.JPEG, 80, bas);
		byte [] ret = null;
		try {
			bas.flush();
			ret = bas.toByteArray();
			bas.close();
		} catch (IOException e) {
			ret = null;
		}
		newBmp.recycle();
		return ret;
	}

	protected ClipInfo load(long id) {
		ClipInfo ret = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getClipFileName(id)));
		    ret = (ClipInfo)ois.readObject();
		    ois.close();
		} catch (ClassNotFoundException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return ret;
	}

	protected byte[] loadImage(long id, boolean th) {
		byte[] ret = null;
		try {
			FileInputStream fs = new FileInputStream(th ? getThumbnailImageFileName(id) : getClipImageFileName(id));
			// The buffer is sized by available() and must be filled by one read; a short read
			// returns null.
			ret = new byte[fs.available()];
			if (fs.read(ret) != ret.length) {
				ret = null;
			}
			fs.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return ret;
	}
	
	protected boolean erase(long id) {
		boolean ret = false;
		File f = new File(getClipFileName(id));
		try {
			// The three deletions run independently, and the result is true when at least one file
			// was removed.
			ret = ret | f.delete();
		} catch (Exception e) {
		}
		File f1 = new File(getClipImageFileName(id));
		try {
			ret = ret | f1.delete();
		} catch (Exception e) {
		}
		File f2 = new File(getThumbnailImageFileName(id));
		try {
			ret = ret | f2.delete();
		} catch (Exception e) {
		}
		
		return ret;
	}

	public boolean saveClip(ClipInfo clipInfo, byte[] clipImage) {
		// Example: existing ids 3 and 7 give id 8; deleting the newest clip frees its id for
		// reuse.
		clipInfo.setClipId(maxId()+1);
		boolean ret = save(clipInfo, clipImage);
		
		if (!ret) {
			// Fail check.
			erase(clipInfo.getClipId());
		}
		return ret;
	}
	
	public boolean updateClip(ClipInfo clipInfo) {
		// A failed rewrite erases the clip's info, image and thumbnail files, not only the info
		// file.
		boolean ret = save(clipInfo);
		if (!ret) {
			// Fail check.
			erase(clipInfo.getClipId());
		}
		return ret;
	}
	
	public ClipInfo getClip(long clipId) {
	    return load(clipId);
	}

	public List<ClipInfo> getClips(int count) {
		List<ClipInfo> list = new ArrayList<ClipInfo>();
		
		// The count limit applies before loading, so names that fail to parse or load are skipped
		// and fewer than count clips may come back.
		String[] l = getFilesOnNewest(count);
		for (String name: l) {
		    try {
			    long id = Long.parseLong(name);
			    ClipInfo t = load(id);
			    if (t != null) {
			    	list.add(t);
			    }
		    } catch (Exception e) {
		    }
		}
		
		return list;
	}
	
	public List<ClipInfo> getAllClips() {
		return getClips(Integer.MAX_VALUE);
	}
	
	public byte[] getImage(long clipId) {
	    return loadImage(clipId, false);
	}

	public byte[] getThumbnail(long clipId) {
	    return loadImage(clipId, true);
	}

	public boolean deleteClip(long clipId) {
		return erase(clipId);
	}
	
	public boolean deleteAll() {
		boolean ret = false;
		
		// Deletes only clips whose info file loads; returns true if any file was removed.
		List<ClipInfo> l = getAllClips();
		for (ClipInfo clipInfo: l) {
			ret = ret | deleteClip(clipInfo.getClipId());
		}
		
		return ret;
	}

}
