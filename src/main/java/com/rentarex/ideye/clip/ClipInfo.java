/*
 * Holds one saved clip: id, creation time, titles, an action type and value, model ids, url and
 * user flags. ClipManager writes and reads it whole through Java serialization, so these fields
 * form the stored file format.
 */
package com.rentarex.ideye.clip;

import oblaria.api.content.print.ActionType;

import java.io.Serializable;

public class ClipInfo implements Serializable, Cloneable {
	/**
	 * Kept fixed so stored clip files still deserialize after compatible class changes; changing
	 * it makes existing files unreadable.
	 */
	private static final long serialVersionUID = 980941646290878602L;
	
	private long clipId; // ClipId
	private long created; // Date
	private String serviceName;
	private String title;
	private ActionType actionType;
	private String actionVal;
	private String publicationId;
	private String collectionId;
	private String imageId;
	private String url;
	private boolean flg; // お気に入りフラグ
	private String memo; // メモ
	private boolean unread; // 未読フラグ
	
	/**
	 * Sets everything except the three model ids and url, which stay null until setModelIds and
	 * setUrl are called.
	 */
	public ClipInfo(
			long clipId,
			long created,
			String serviceName,
			String title,
			boolean flg,
			String memo,
			boolean unread,
			ActionType actionType,
			String actionVal
			) {
		this.clipId = clipId;
		this.created = created;
		this.serviceName = serviceName;
		this.title = title;
		this.flg = flg;
		this.memo = memo;
		this.unread = unread;
		this.actionType = actionType;
		this.actionVal = actionVal;
	}
	
	public void setModelIds(String publicationId, String collectionId, String imageId) {
		this.publicationId = publicationId;
		this.collectionId = collectionId;
		this.imageId = imageId;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	@Override
	public Object clone() {
		Object ret;
		
		try {
			ret = super.clone();
		} catch (CloneNotSupportedException e) {
			ret = null;
		}

		return ret;
	}

	/**
	 * ClipManager.saveClip overwrites this with a fresh id before saving, replacing any earlier
	 * value.
	 */
	public void setClipId(long arg) {
		clipId = arg;
	}
	
	public boolean isFlg() {
		return flg;
	}
	public void setFlg(boolean flg) {
		this.flg = flg;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public boolean isUnread() {
		return unread;
	}
	public void setUnread(boolean unread) {
		this.unread = unread;
	}
	
	public long getClipId() {
		return clipId;
	}
	
	public long getCreated() {
		return created;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	public String getTitle() {
		return title;
	}
	
	public ActionType getActionType() {
		return actionType;
	}
	
	public String getActionVal() {
		return actionVal;
	}
	
	public String getPublicationId() {
		return publicationId;
	}
	
	public String getCollectionId() {
		return collectionId;
	}
	
	public String getImageId() {
		return imageId;
	}

	public String getUrl() {
		return url;
	}
}
