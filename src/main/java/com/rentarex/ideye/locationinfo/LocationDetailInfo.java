/*
 * Result of a region match: publication id, collection id (null when only the publication's own
 * regions matched), and the launch or finder URL.
 */
package com.rentarex.ideye.locationinfo;

public class LocationDetailInfo {

	private String publicationId;
	private String collectionId;
	private String url;
	
	LocationDetailInfo(String publicationId, String collectionId, String url) {
		this.publicationId = publicationId;
		this.collectionId = collectionId;
		this.url = url;
	}

	public String getPublicationId() {
		return publicationId;
	}
	
	public String getCollectionId() {
		return collectionId;
	}
	
	public String getUrl() {
		return url;
	}
}
