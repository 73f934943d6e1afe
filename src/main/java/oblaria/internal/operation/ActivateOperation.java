/*
 * Runs an activation request by walking down from publications to collections to images and
 * activating each image that is not already in the current MDL through DataManager. After a cancel
 * check and network and server checks, startOperation picks the scope from which of publication,
 * collection and image the request carries. All of that work shares one DataManager transaction,
 * which is opened there and ended in a finally block. Each level reports its count and index
 * through ContentManager's three progress slots, and setStatus mirrors the base status codes onto
 * the content operation.
 */
package oblaria.internal.operation;

import oblaria.api.Engine;
import oblaria.api.content.Activation;
import oblaria.api.content.ContentManager;
import oblaria.api.content.Operation;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.ModelDatabaseProxy;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.managers.SystemManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.analytics.AnalyticsManager;

import java.util.List;

public final class ActivateOperation extends BaseOperation {

    public ActivateOperation(Activation operation) {
        super(operation);
    }

    /**
     * Calls super first so the base status field is set before ContentManager is told.
     * Status_NotStarted has no mapping here, so nothing is sent for it.
     */
    @Override
    protected void setStatus(int status) {
        super.setStatus(status);
        final ContentManager cm = ContentManager.instance();
        if (status == Status_Started)
            cm.setStatus(contentOperation, Operation.Status.Prepairing);
        else if (status == Status_Cancelled)
            cm.setStatus(contentOperation, Operation.Status.Interrupted);
        else if (status == Status_Completed)
            cm.setStatus(contentOperation, Operation.Status.Done);
    }

    @Override
    protected void startOperation() throws CancelException {
        checkCanceled();
        ContentManager cm = ContentManager.instance();
        // Checks the network before calling connect, so an offline device gets
        // NetworkIsNotAvailable without any attempt to reach the server. Either error returns
        // normally, and run still marks the operation Completed, which is reported as Done.
        if (!SystemManager.isNetworkConnected()) {
            cm.setError(contentOperation, Operation.Error.NetworkIsNotAvailable);
        } else if (!Engine.instance().connect()) {
            cm.setError(contentOperation, Operation.Error.NotConnectedToServer);
        } else {
            final DataManager dm = DataManager.instance();
            // A single transaction spans the whole scope, so activating every publication records
            // all its images under one transaction.
            final SettingsManager.DataTransaction transaction = dm.startTransaction();
            try {
                // The fields nest: no publication means every publication; a publication alone
                // means that publication; a collection too means that collection; an image too
                // means only that image. The inner checks rely on the outer fields being set.
                if (contentOperation.getPublication() == null)
                    activatePublications(transaction);
                else if (contentOperation.getCollection() == null)
                    activatePublication(contentOperation.getPublication(), transaction);
                else if (contentOperation.getImage() == null)
                    activateCollection(transaction);
                else
                    activateImage(transaction);
                // Runs only when activation returns normally. A CancelException skips it, but the
                // finally block still ends the transaction.
                dm.checkConsistency();
            } finally {
                // Always ends the transaction, including after a cancel, so it is never left open.
                dm.endTransaction(transaction);
            }
        }
    }

    /**
     * Works on every publication from DataManager, not only those in scope elsewhere. The index
     * before each call is i, and the final index equals the count: for 3 publications the indexes
     * are 0, 1, 2, then 3.
     */
    private void activatePublications(SettingsManager.DataTransaction transaction) throws CancelException {
        ContentManager cm = ContentManager.instance();
        final DataManager dm = DataManager.instance();
        List<Publication> publications = dm.getAllPublications();

        final int publicationsCount = publications.size();
        cm.setProgressCounts(contentOperation, publicationsCount, -1, -1);
        for (int i = 0; i < publicationsCount; ++i) {
            checkCanceled();

            Publication publication = publications.get(i);
            cm.setProgressIndexes(contentOperation, i, -1, -1);
            // A publication whose database fails to open sets the Internal error and returns, but
            // the loop moves on to the next publication.
            activatePublication(publication, transaction);
        }
        cm.setProgressIndexes(contentOperation, publicationsCount, -2, -2);

    }

    /**
     * Opens the model database for this publication only when none is open, and records that in
     * closeRequired so it closes only what it opened. If open fails, the Internal error is set and
     * no collection is touched.
     */
    private void activatePublication(final Publication publication, SettingsManager.DataTransaction transaction) throws CancelException {
        final ContentManager cm = ContentManager.instance();
        final ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        boolean closeRequired = false;
        if (!mdp.isOpen()) {
            if (!mdp.open(publication)) {
                Logger.d("Can't open database");
                cm.setError(contentOperation, Operation.Error.Internal);
                return;
            }
            closeRequired = true;
        }

        try {
            List<Collection> collections = publication.getCollections();
            final int collCount = collections.size();
            // Sends the collection count in the middle slot; the publication slot receives -2 from
            // every call at this level.
            cm.setProgressCounts(contentOperation, -2, collections.size(), -1);
            for (int i = 0; i < collCount; ++i) {
                checkCanceled();
                final Collection collection = collections.get(i);
                cm.setProgressIndexes(contentOperation, -2, i, -1);
                activateCollection(collection, transaction);
            }
            // The analytics event below comes after the loop, so a cancel in the loop skips it.
            cm.setProgressIndexes(contentOperation, -2, collCount, -2);

            /// Analytics
            AnalyticsManager.instance().logEvent("MDL Management",
                    "Activate Publication", publication.getId());
        } finally {
            // Saves even when a cancel or another exception leaves the loop, so the images already
            // activated are persisted.
            mdp.save(publication);
            if (closeRequired)
                mdp.close();
        }
    }

    /**
     * Handles a request scoped to one collection. It uses the same open, save and close steps as
     * activatePublication, with the request's own publication as the database to open.
     */
    private void activateCollection(SettingsManager.DataTransaction transaction) throws CancelException {
        final ContentManager cm = ContentManager.instance();
        final ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        boolean closeRequired = false;
        if (!mdp.isOpen()) {
            if (!mdp.open(contentOperation.getPublication())) {
                Logger.d("Can't open database");
                cm.setError(contentOperation, Operation.Error.Internal);
                return;
            }
            closeRequired = true;
        }
        try {
            activateCollection(contentOperation.getCollection(), transaction);
        } finally {
            mdp.save(contentOperation.getPublication());
            if (closeRequired)
                mdp.close();
        }
    }

    /**
     * Reports the image count in the third slot and the image index before each image, then the
     * count at the end. The analytics label joins the ids with "_", so publication "p1" and
     * collection "c2" give "p1_c2".
     */
    private void activateCollection(Collection collection, SettingsManager.DataTransaction transaction) throws CancelException {
        final ContentManager cm = ContentManager.instance();
        List<Image> images = collection.getImages();
        final int imagesCount = images.size();
        cm.setProgressCounts(contentOperation, -2, -2, images.size());
        for (int i = 0; i < imagesCount; ++i) {
            checkCanceled();
            final Image image = images.get(i);
            cm.setProgressIndexes(contentOperation, -2, -2, i);
            activateImage(image, transaction);
        }
        cm.setProgressIndexes(contentOperation, -2, -2, imagesCount);

        /// Analytics
        {
            Publication publication = Publication.getPublication(collection);
            String label = publication.getId() + "_" + collection.getId();
            AnalyticsManager.instance().logEvent("MDL Management",
                    "Activate Collection", label);
        }
    }

    /**
     * Handles a request scoped to one image, with the same open-if-needed, save and close steps as
     * the collection wrapper.
     */
    private void activateImage(SettingsManager.DataTransaction transaction) throws CancelException {
        final ContentManager cm = ContentManager.instance();
        final ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        boolean closeRequired = false;
        if (!mdp.isOpen()) {
            if (!mdp.open(contentOperation.getPublication())) {
                Logger.d("Can't open database");
                cm.setError(contentOperation, Operation.Error.Internal);
                return;
            }
            closeRequired = true;
        }

        try {
            activateImage(contentOperation.getImage(), transaction);
        } finally {
            mdp.save(contentOperation.getPublication());
            if (closeRequired)
                mdp.close();
        }
    }

    /**
     * An image already in the MDL is skipped without error. A failed activation sets the Internal
     * error but does not throw, so the callers' loops go on. The analytics event is logged in both
     * cases.
     */
    private void activateImage(final Image image, SettingsManager.DataTransaction transaction) throws CancelException {
        final ContentManager cm = ContentManager.instance();
        final DataManager dm = DataManager.instance();

        if (dm.isImageAddedToMDL(image)) {
            Logger.d("Skipping download image '" + image.getTitle() + "', it was already added to currentMDL");
        } else {
            if (!dm.activateImage(image, transaction)) {
                cm.setError(contentOperation, Operation.Error.Internal);
                Logger.e("Error download image '" + image.getTitle() + "'");
            }
        }

        /// Analytics
        {
            Publication publication = Publication.getPublication(image);
            Collection collection = Collection.getCollection(image);
            // For ids "p1", "c2" and "i3", the label is "p1_c2_i3".
            String label = publication.getId() + "_" + collection.getId() + "_" + image.getId();
            AnalyticsManager.instance().logEvent("MDL Management",
                    "Activate Image", label);
        }
    }
}
