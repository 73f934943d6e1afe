/*
 * Reads the stored beacon JSON in two ways: getBeaconRegions turns one publication, and optionally
 * one of its collections, into the regions to monitor, and getText finds the URL or text to show
 * for a region that was entered. The JSON string is kept as given and parsed again by Gson on
 * every call, so a malformed string shows up only as a null result. Both public lookups catch
 * every exception, log it and return null. The static helpers pass API_NAME to ServiceManager and
 * LocalFileManager, so the URL lookup, saving and loading all use one key.
 */
package com.rentarex.ideye.beacon.model;

import android.content.Context;

import com.google.gson.Gson;
import com.rentarex.ideye.service.LocalFileManager;
import com.rentarex.ideye.service.ServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jp.selnerex.android.ble.beacon.BeaconRegion;

import plugin.utils.Logger;

public class BeaconInfoManager {

    private static final String LOG_TAG = "[iDeye] BeaconInfoManager";
    private static final String API_NAME = "BeaconInfo";

    private String json;

    public BeaconInfoManager(String json) {
        this.json = json;
    }

    /**
     * Builds regions in this order: the bare UUID, then each collection major followed by its
     * minors, then each publication major followed by its minors. E.g. collection major 1 with
     * minors 2 and 3, plus publication major 5, gives five regions: UUID, 1, 1/2, 1/3, 5. Entries
     * are appended without checking for repeats, so a major listed in both places appears twice.
     * An unknown publication_id or a null collections list throws and the whole result is null; an
     * unmatched collection_id just adds nothing.
     */
    public List<BeaconRegion> getBeaconRegions(final String publication_id, final String collection_id) {
        List<BeaconRegion> regions;
        try {
            Gson gson = new Gson();
            BeaconInfo info = gson.fromJson(this.json, BeaconInfo.class);
            Publication publication = getPublication(info, publication_id);
            // UUID.fromString throws on a malformed or missing uuid; every region built below
            // shares this one UUID.
            UUID uuid = UUID.fromString(publication.uuid);
            regions = new ArrayList<BeaconRegion>();
            regions.add(this.getBeaconRegion(uuid));
            Collection collection = getCollection(publication, collection_id);
            if (collection != null && collection.majors != null) {
                for (Major major_item : collection.majors) {
                    regions.add(this.getBeaconRegion(uuid, major_item.number));
                    if (major_item.minors != null) {
                        for (Minor minor_item : major_item.minors) {
                            regions.add(this.getBeaconRegion(uuid, major_item.number, minor_item.number));
                        }
                    }
                }
            }
            // Publication-level majors are added whether or not a collection matched.
            if (publication.majors != null) {
                for (Major major_item : publication.majors) {
                    regions.add(this.getBeaconRegion(uuid, major_item.number));
                    if (major_item.minors != null) {
                        for (Minor minor_item : major_item.minors) {
                            regions.add(this.getBeaconRegion(uuid, major_item.number, minor_item.number));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, "can't get beacon regions.");
            regions = null;
        }
        return regions;
    }

    /**
     * The publication is found by the region's UUID, not by publication_id, and only the region's
     * UUID, major and minor are compared. A null beacon or an unmatched UUID throws inside the
     * try, so the result is null.
     */
    public String getText(BeaconRegion beacon) {
        try {
            Gson gson = new Gson();
            BeaconInfo info = gson.fromJson(this.json, BeaconInfo.class);
            Publication publication = getPublication(info, beacon.getUuid());
            String text = getText(beacon, publication);
            if (text != null) {
                return text;
            }
        }
        catch (Exception e) {
            Logger.e(LOG_TAG, "can't get text.");
        }
        return null;
    }

    /**
     * First match wins; a null publications list or a publication without an id throws, which both
     * public callers turn into null.
     */
    private Publication getPublication(BeaconInfo info, String objId) {
        for (Publication publication : info.publications) {
            if (publication.objId.equals(objId)) {
                return publication;
            }
        }
        return null;
    }

    /**
     * Returns null when no id matches, including when the objId argument is null.
     */
    private Collection getCollection(Publication publication, String objId) {
        for (Collection collection : publication.collections) {
            if (collection.objId.equals(objId)) {
                return collection;
            }
        }
        return null;
    }

    /**
     * UUID.toString() is lower case, so comparing ignoring case lets upper-case uuids in the JSON
     * still match.
     */
    private Publication getPublication(BeaconInfo info, UUID uuid) {
        for (Publication publication : info.publications) {
            if (publication.uuid.equalsIgnoreCase(uuid.toString())) {
                return publication;
            }
        }
        return null;
    }

    private BeaconRegion getBeaconRegion(UUID uuid) {
        return new BeaconRegion(uuid, getIdentifier(uuid));
    }

    private BeaconRegion getBeaconRegion(UUID uuid, int major) {
        return new BeaconRegion(uuid, major, getIdentifier(uuid, major));
    }

    private BeaconRegion getBeaconRegion(UUID uuid, int major, int minor) {
        return new BeaconRegion(uuid, major, minor, getIdentifier(uuid, major, minor));
    }

    /**
     * Unset parts are written as "-", e.g. "<uuid> major:1 minor:-", so the three region levels
     * get distinct identifiers; the full form matches the one BeaconWatcher.getBeaconRegion
     * builds.
     */
    private String getIdentifier(UUID uuid) {
        return String.format(Locale.getDefault(), "%s major:- minor:-", uuid.toString());
    }

    private String getIdentifier(UUID uuid, int major) {
        return String.format(Locale.getDefault(), "%s major:%d minor:-", uuid.toString(), major);
    }

    private String getIdentifier(UUID uuid, int major, int minor) {
        return String.format(Locale.getDefault(), "%s major:%d minor:%d", uuid.toString(), major, minor);
    }

    /**
     * Collections are checked first, even when the publication itself is unavailable. A null
     * collections list throws, and the public caller turns that into null; a null majors or minors
     * list is skipped, as region building skips it.
     */
    private String getText(BeaconRegion beacon, Publication publication) {
        for (Collection collection : publication.collections) {
            String text = this.getText(beacon, collection);
            if (text != null) {
                return text;
            }
        }
        // beacon_available only has to be non-zero, while url and text each need their own flag to
        // be exactly 1.
        if (publication.available != 0) {
            if (publication.majors != null) {
                for (Major major : publication.majors) {
                    // Only majors equal to the region's major are searched; equal entries are
                    // tried in list order until one yields text.
                    if (major.number == beacon.getMajor()) {
                        String text = this.getText(beacon, major);
                        if (text != null) {
                            return text;
                        }
                    }
                }
            }
            // At each level the URL is preferred over the text.
            if (publication.urlInfo != null && publication.urlInfo.available == 1) {
                return publication.urlInfo.url;
            }
            if (publication.textInfo != null && publication.textInfo.available == 1) {
                return publication.textInfo.text;
            }
        }
        return null;
    }

    private String getText(BeaconRegion beacon, Collection collection) {
        // Same order as at the publication level: matching majors, then the collection's own URL,
        // then its text.
        if (collection.available != 0) {
            if (collection.majors != null) {
                for (Major major : collection.majors) {
                    if (major.number == beacon.getMajor()) {
                        String text = this.getText(beacon, major);
                        if (text != null) {
                            return text;
                        }
                    }
                }
            }
            if (collection.urlInfo != null && collection.urlInfo.available == 1) {
                return collection.urlInfo.url;
            }
            if (collection.textInfo != null && collection.textInfo.available == 1) {
                return collection.textInfo.text;
            }
        }
        return null;
    }

    /**
     * Minors matching the region's minor are tried first, then this major's URL, then its text.
     * E.g. a region with minor 9, where only minor 2 is listed, returns the major's URL if its
     * url_available is 1.
     */
    private String getText(BeaconRegion beacon, Major major) {
        if (major.minors != null) {
            for (Minor minor : major.minors) {
                if (minor.number == beacon.getMinor()) {
                    String text = this.getText(minor);
                    if (text != null) {
                        return text;
                    }
                }
            }
        }
        String text = null;
        if (major.urlInfo != null && major.urlInfo.available == 1) {
            text = major.urlInfo.url;
        }
        else if (major.textInfo != null && major.textInfo.available == 1) {
            text = major.textInfo.text;
        }
        return text;
    }

    private String getText(Minor minor) {
        if (minor.urlInfo != null && minor.urlInfo.available == 1) {
            return minor.urlInfo.url;
        }
        if (minor.textInfo != null && minor.textInfo.available == 1) {
            return minor.textInfo.text;
        }
        return null;
    }

    public static String getUrl() {
        return ServiceManager.getUrl(API_NAME);
    }

    public static boolean save(final Context context, final String json) {
        return LocalFileManager.save(context, API_NAME, json);
    }

    /**
     * Returns whatever LocalFileManager.load gives; WatchBeaconReceiver treats null as no data
     * saved.
     */
    public static String load(final Context context) {
        return LocalFileManager.load(context, API_NAME);
    }

}
