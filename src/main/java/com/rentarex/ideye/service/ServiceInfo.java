/*
 * Describes one service. Eight required fields are validated and fixed in the constructor, and
 * optional text, detail and option objects are attached afterwards. setOptions fills seven
 * optional fields, while capture finder, location and the image list have their own
 * package-private setters, so only code in this package can set them. getImageInfo searches the
 * image list for per-image options, and the getters return the stored references as they are.
 */
package com.rentarex.ideye.service;

import java.util.List;

public class ServiceInfo {
    /**
     * SimpleDateFormat-style pattern: single M and d accept one- or two-digit month and day, and
     * HH is a 24-hour value.
     */
    static final String DATE_FORMAT = "yyyy/M/d HH:mm:ss";
    /**
     * The single %s slot receives the name of the missing field.
     */
    private final static String ERROR_MESSAGE_REQUIRED = "Error ServiceInfo requried %s.";

    private String collectionId;
    private String publicationId;
    private String name;
    private String thumbUrl;
    private String startDatetime;
    private String endDatetime;
    /**
     * Never 0 after construction, because the constructor rejects zero.
     */
    private int category;
    private String topUrl;

    private String comment;
    private String location;
    private String activationUrl;
    private ServiceDetail detail;

    private SNSInfo snsInfo;
    private ClipInfo clipInfo;
    private LocationInfo locationInfo;
    private CaptureFinderInfo captureFinderInfo;
    private List<ImageInfo> imageInfoList;
    private UUIDInfo uuidInfo;

    /**
     * Checks the required arguments in order and throws on the first one missing, so the message
     * names only that field. Null strings raise NullPointerException. category cannot be null, so
     * a value of 0 raises IllegalArgumentException instead. Empty strings are accepted.
     */
    public ServiceInfo(String collectionId, String publicationId, String name, String thumbUrl, String startDatetime, String endDatetime, int category, String topUrl) {
        if (collectionId == null) {
            throw new NullPointerException(String.format(ERROR_MESSAGE_REQUIRED, "collectionId"));
        }
        if (publicationId == null) {
            throw new NullPointerException(String.format(ERROR_MESSAGE_REQUIRED, "publicationId"));
        }
        if (name == null) {
            throw new NullPointerException(String.format(ERROR_MESSAGE_REQUIRED, "name"));
        }
        if (thumbUrl == null) {
            throw new NullPointerException(String.format(ERROR_MESSAGE_REQUIRED, "thumbUrl"));
        }
        if (startDatetime == null) {
            throw new NullPointerException(String.format(ERROR_MESSAGE_REQUIRED, "startDatetime"));
        }
        if (endDatetime == null) {
            throw new NullPointerException(String.format(ERROR_MESSAGE_REQUIRED, "endDatetime"));
        }
        if (category == 0) {
            throw new IllegalArgumentException(String.format(ERROR_MESSAGE_REQUIRED, "category"));
        }
        if (topUrl == null) {
            throw new NullPointerException(String.format(ERROR_MESSAGE_REQUIRED, "topUrl"));
        }

        this.collectionId = collectionId;
        this.publicationId = publicationId;
        this.name = name;
        this.thumbUrl = thumbUrl;
        this.startDatetime = startDatetime;
        this.endDatetime = endDatetime;
        this.category = category;
        this.topUrl = topUrl;
    }

    /**
     * Overwrites all seven fields at once, and any argument may be null. It does not touch
     * captureFinderInfo, locationInfo or the image list.
     */
    public void setOptions(String comment, String location, String activationUrl, ServiceDetail serviceDetail, SNSInfo snsInfo, ClipInfo clipInfo, UUIDInfo uuidInfo) {
        this.comment = comment;
        this.location = location;
        this.activationUrl = activationUrl;
        this.detail = serviceDetail;
        this.snsInfo = snsInfo;
        this.clipInfo = clipInfo;
        this.uuidInfo = uuidInfo;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public String getName() {
        return name;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getStartDatetime() {
        return startDatetime;
    }

    public String getEndDatetime() {
        return endDatetime;
    }

    public int getCategory() {
        return category;
    }

    public String getTopUrl() {
        return topUrl;
    }

    public ServiceDetail getDetail() {
        return detail;
    }

    public String getComment() {
        return comment;
    }

    public String getLocation() {
        return location;
    }

    public String getActivationUrl() {
        return activationUrl;
    }

    public SNSInfo getSNSInfo() {
        return snsInfo;
    }

    public ClipInfo getClipInfo() {
        return clipInfo;
    }

    public UUIDInfo getUUIDInfo() {
        return uuidInfo;
    }

    /**
     * Null unless setCaptureFinderInfo was called, because setOptions does not set this field.
     */
    public CaptureFinderInfo getCaptureFinderInfo() {
        return this.captureFinderInfo;
    }

    void setCaptureFinderInfo(CaptureFinderInfo captureFinderInfo) {
        this.captureFinderInfo = captureFinderInfo;
    }

    /**
     * Null unless setLocationInfo was called, for the same reason.
     */
    public LocationInfo getLocationInfo() {
        return this.locationInfo;
    }

    void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    /**
     * A linear scan that returns the first match. It returns null when no list was set or nothing
     * matches. Because equals is called on the stored ID, an entry with a null ID throws
     * NullPointerException, while a null argument simply never matches.
     */
    public ImageInfo getImageInfo(String imageId) {
        // リストより、imageIdで検索した結果を返す
        if (imageInfoList != null) {
            for (ImageInfo imageInfo : imageInfoList) {
                if (imageInfo.getImageId().equals(imageId)) {
                    return imageInfo;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the caller's own list, so later changes to that list show up in lookups.
     */
    void setImageInfoList(List<ImageInfo> imageInfoList) {
        this.imageInfoList = imageInfoList;
    }
}
