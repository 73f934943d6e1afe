/*
 * Auto-activate entry that can hold a list of collection entries. The list exists only when the
 * object is built from a publication ID.
 */
package com.rentarex.ideye.service;

import java.util.ArrayList;
import java.util.List;

public class AutoActivatePublicationInfo extends AutoActivateInfo {
	private List<AutoActivateCollectionInfo> collections;
	protected AutoActivatePublicationInfo(String publicationID) {
		super(publicationID);
		this.collections = new ArrayList<>();
	}
	protected AutoActivatePublicationInfo(String imageId, String action) {
		super(imageId, action);
	}
	protected void addCollection(AutoActivateCollectionInfo info) {
		// The two-argument constructor leaves the list null, so such objects drop added
		// collections and getCollections returns null.
		if (collections != null) {
			collections.add(info);
		}
	}
	public List<AutoActivateCollectionInfo> getCollections() {
		return collections;
	}
}
