/*
 * Cycles through flash mode strings in the order they were added, wrapping from the last back to
 * the first; nextMode advances and returns the new current mode.
 */
package com.rentarex.ideye.camera;

import java.util.ArrayList;
import java.util.List;

public class FlashManager {
	private int mCurrentIndex = 0;
	
	private List<String> mList = new ArrayList<String>();
	
	public FlashManager() {
	}
	
	public boolean enableFlashMode() {
		boolean ret = false;
		if (mList.size() > 1) {
			ret = true;
		}
		return ret;
	}
	
	public void addMode(String mode) {
		mList.add(mode);
	}
	
	public String getCurrentMode(){
		// With no modes added, both this and nextMode return null.
		if (mList.size() == 0) {
			return null;
		} else {	return mList.get(mCurrentIndex);}
		
	}
	
	public String nextMode() {
		mCurrentIndex++;
		if (mCurrentIndex >= mList.size()) {
			mCurrentIndex = 0;
		}
		return getCurrentMode();
	}
}
