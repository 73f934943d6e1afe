/*
 * Per-image option bundle keyed by an image ID fixed at construction. The four option objects are
 * attached afterwards in one setOptions call and stay null until then. ServiceInfo.getImageInfo
 * finds entries by comparing getImageId with equals.
 */
package com.rentarex.ideye.service;

public class ImageInfo {
	private String imageId;
	private SNSInfo snsInfo;
	private ClipInfo clipInfo;
	private CaptureFinderInfo captureFinderInfo;
	private LocationInfo locationInfo;

	public ImageInfo(String imageId) {
		this.imageId = imageId;
	}

	/**
	 * Replaces all four references at once, so passing null for one of them clears it.
	 */
	public void setOptions(SNSInfo snsInfo, ClipInfo clipInfo, CaptureFinderInfo captureFinderInfo, LocationInfo locationInfo) {
		this.snsInfo = snsInfo;
		this.clipInfo = clipInfo;
		this.captureFinderInfo = captureFinderInfo;
		this.locationInfo = locationInfo;
	}

	public String getImageId() {
		return imageId;
	}

	public SNSInfo getSNSInfo() {
		return snsInfo;
	}

	public ClipInfo getClipInfo() {
		return clipInfo;
	}

	public CaptureFinderInfo getCaptureFinderInfo() {
		return captureFinderInfo;
	}

	public LocationInfo getLocationInfo() {
		return locationInfo;
	}
}
