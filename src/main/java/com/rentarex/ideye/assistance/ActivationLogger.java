/*
 * Records fully activated collections on the Parse backend, one ActivationLog object per
 * collection for the current installation. sendAllActivatedCollections walks every publication's
 * collections and passes each fully activated one that has images to sendCollection.
 * sendCollection first asks isSavedAtParse, with a synchronous query, whether the installation's
 * activationLog relation already holds a matching entry. If there is none, it saves a new
 * ActivationLog object in the background. Only after that save succeeds does it add the object to
 * the relation and save the installation.
 */
package com.rentarex.ideye.assistance;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.SaveCallback;

import oblaria.api.content.ContentManager;
import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Publication;

import java.util.List;

import plugin.utils.Logger;

public class ActivationLogger
{
    public static void sendCollection(final Collection collection)
    {
        final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();

        try
        {
            // If the lookup itself fails, the method stops without saving, so nothing is logged
            // for a collection whose status could not be checked.
            if ( isSavedAtParse(currentInstallation, collection) )
                return;
        }
        catch (ParseException e1)
        {
            Logger.e("isSavedAtParse", e1.toString());
            return;
        }

        final ParseObject activationLog = new ParseObject("ActivationLog");
        activationLog.put("userId", currentInstallation.getObjectId());
        activationLog.put("publicationId", collection.getParentId());
        activationLog.put("collectionId", collection.getId());
        // The relation is linked only inside the success branch of the callback. A failed save
        // leaves the installation unchanged, and the collection is tried again on a later call.
        activationLog.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if (e != null)
                {
                    Logger.e("sendCollection", e.toString());
                }
                else
                {
                    ParseRelation<ParseObject> relation = currentInstallation.getRelation("activationLog");
                    relation.add(activationLog);
                    currentInstallation.saveInBackground();
                }
            }
        });

    }

    public static void sendAllActivatedCollections()
    {
        java.util.Collection<Publication> publications =  ContentManager.instance().getPublications();
        for(Publication publication : publications)
        {
            java.util.Collection<Collection> collections = publication.getCollections();
            for(Collection collection : collections)
            {
                // Partially activated collections and collections with an empty image list are
                // skipped.
                if (collection.getActivatedStatus() == ActivationStatus.Full &&
                        collection.getImages().size() != 0)
                {
                    sendCollection(collection);
                }
            }
        }
    }

    /**
     * Blocking call: query.find() runs on the calling thread and fetches every entry in the
     * relation. A collection counts as saved only when both its publication id and its collection
     * id match an entry by string equality.
     */
    private static boolean isSavedAtParse(ParseInstallation currentInstallation, Collection collection) throws ParseException
    {
        ParseRelation<ParseObject> relation = currentInstallation.getRelation("activationLog");
        ParseQuery<ParseObject> query = relation.getQuery();
        List<ParseObject> list = query.find();
        for(ParseObject po : list)
        {
            if (po.getString("publicationId").equals(collection.getParentId()) &&
                po.getString("collectionId").equals(collection.getId()))
            {
                return true;
            }
        }

        return false;
    }
}
