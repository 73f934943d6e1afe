/*
 * Subclass of AutoActivateInfo that only passes its two constructor forms through to the parent.
 */
package com.rentarex.ideye.service;

public class AutoActivateCollectionInfo extends AutoActivateInfo {
	protected AutoActivateCollectionInfo(String collectionId) {
		super(collectionId);
	}
	protected AutoActivateCollectionInfo(String imageId, String action) {
		super(imageId, action);
	}
}
