/*
 * Deactivates print content in one of four scopes, chosen by which of the request's publication,
 * collection and image are set: every stored publication, one publication, one collection or one
 * image. startOperation opens a single data transaction and walks down from publications to
 * collections to images. It ends the transaction in a finally block, even when a cancel or error
 * cuts the walk short. Each level reports progress counts and indexes to the content manager and
 * checks for cancellation before each item, so a cancel takes effect between items. Failures to
 * open the model database or to deactivate an image are recorded as an Internal error on the
 * operation, not thrown.
 */
package oblaria.internal.operation;

import oblaria.api.content.ContentManager;
import oblaria.api.content.Deactivation;
import oblaria.api.content.Operation;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.managers.ModelDatabaseProxy;
import oblaria.internal.managers.SettingsManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.Logger;

import java.util.List;

final public class DeactivateOperation extends BaseOperation {

    public DeactivateOperation(Deactivation content)
    {
        super(content);
    }

    /**
     * Maps Status_Started, Status_Cancelled and Status_Completed to Prepairing, Interrupted and
     * Done; any other status changes only the base status.
     */
    @Override
    protected void setStatus(int status) {
        super.setStatus(status);
        if (status == Status_Started) {
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Prepairing);
        } else if (status == Status_Cancelled) {
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Interrupted);
        } else if (status == Status_Completed) {
            ContentManager.instance().setStatus(contentOperation, Operation.Status.Done);
        }
    }

    @Override
    protected void startOperation() throws CancelException {
        // Checked before the transaction is started, so an operation cancelled while still queued
        // never opens one.
        checkCanceled();
        DataManager dm = DataManager.instance();
        SettingsManager.DataTransaction transaction = dm.startTransaction();
        try {
            // The nesting means a collection is honored only when a publication is set, and an
            // image only when both are; e.g. publication and image set but collection null
            // deactivates the whole publication.
            if (contentOperation.getPublication() == null) {
                deactivatePublications(transaction);
            } else {
                if (contentOperation.getCollection() == null) {
                    deactivatePublication(contentOperation.getPublication(),transaction );
                } else {
                    if (contentOperation.getImage() == null) {
                        deactivateCollection(transaction);
                    } else {
                        deactivateImage(transaction);
                    }
                }
            }
        } finally {
            // Runs on normal return, on CancelException and on any runtime error, so the
            // transaction opened above is ended on every exit path.
            dm.endTransaction(transaction);
        }
    }

    private void deactivatePublications(SettingsManager.DataTransaction transaction) throws CancelException {
        ContentManager cm = ContentManager.instance();
        DataManager dm = DataManager.instance();
        List<Publication> publications = dm.getAllPublications();
        int count = publications.size();
        // Only the first progress level gets a real count here; with three publications the calls
        // are counts (3,-1,-1), indexes 0, 1 and 2 before each publication, then a final index of
        // 3 on the first level.
        cm.setProgressCounts(contentOperation,count,-1,-1);
        for(int i = 0; i < count; ++i) {
            checkCanceled();
            cm.setProgressIndexes(contentOperation,i,-1,-1);
            deactivatePublication(publications.get(i), transaction);
        }
        cm.setProgressIndexes(contentOperation,count,-2,-2);
    }

    /**
     * Starts false and is set to true by deactivatePublication, with nothing here setting it back;
     * deactivateImage passes its negation to the data manager as the third argument.
     */
    private boolean removeWholePublication = false;
    private void deactivatePublication(Publication publication,SettingsManager.DataTransaction transaction) throws CancelException {
        ContentManager cm = ContentManager.instance();
        ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        removeWholePublication = true;
        // The flag is raised before the publication is removed from the model database proxy and
        // before its collections are walked, so every image below is deactivated with false as
        // that third argument.
        mdp.remove(publication);
        List<Collection> collections = publication.getCollections();
        int count = collections.size();
        cm.setProgressCounts(contentOperation,-2,collections.size(),-1);
        for(int i = 0; i < count; ++i) {
            checkCanceled();
            cm.setProgressIndexes(contentOperation,-2,i,-1);
            deactivateCollection(collections.get(i),transaction);
        }
        cm.setProgressIndexes(contentOperation,-2,count,-2);
    }

    /**
     * Handles a single-collection request: the model database is opened for the request's
     * publication if it is not already open, and closed afterward only when this method opened it,
     * so a database someone else opened stays open.
     */
    private void deactivateCollection(SettingsManager.DataTransaction transaction) throws CancelException {
        ContentManager cm = ContentManager.instance();
        ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        boolean closeRequired = false;
        if (!mdp.isOpen()) {
            if (mdp.open(contentOperation.getPublication())) {
                closeRequired = true;
            }
            else {
                Logger.d("Can't open database");
                // On open failure the error is recorded and nothing is deactivated;
                // startOperation's finally still ends the outer transaction.
                cm.setError(contentOperation, Operation.Error.Internal);
                return;
            }
        }
        try {
            deactivateCollection(contentOperation.getCollection(),transaction);
        }
        finally {
            // In the finally so the publication is saved through the proxy even when the walk
            // stops on a cancel.
            mdp.save(contentOperation.getPublication());
            if (closeRequired) {
                mdp.close();
            }
        }
    }

    /**
     * Shared by the publication walk and the single-collection request; it does not open the model
     * database itself.
     */
    private void deactivateCollection(Collection collection, SettingsManager.DataTransaction transaction) throws CancelException {
        ContentManager cm = ContentManager.instance();
        List<Image> images = collection.getImages();
        int count = images.size();
        cm.setProgressCounts(contentOperation,-2,-2,count);
        for(int i = 0; i < count; ++i) {
            checkCanceled();
            cm.setProgressIndexes(contentOperation, -2,-2, i);
            deactivateImage(images.get(i),transaction);
        }
        cm.setProgressIndexes(contentOperation, -2,-2, count);
    }

    /**
     * Same open, save and conditional close as the single-collection path, applied to a
     * single-image request.
     */
    private void deactivateImage(SettingsManager.DataTransaction transaction) throws CancelException {
        ContentManager cm = ContentManager.instance();
        ModelDatabaseProxy mdp = ModelDatabaseProxy.instance();
        boolean closeRequired = false;
        if (!mdp.isOpen()) {
            if (mdp.open(contentOperation.getPublication())) {
                closeRequired = true;
            }
            else {
                Logger.d("Can't open database");
                cm.setError(contentOperation, Operation.Error.Internal);
                return;
            }
        }
        try {
            deactivateImage(contentOperation.getImage(),transaction);
        }
        finally {
            mdp.save(contentOperation.getPublication());
            if (closeRequired) {
                mdp.close();
            }
        }
    }

    private void deactivateImage(Image image, SettingsManager.DataTransaction transaction) throws CancelException {
        ContentManager cm = ContentManager.instance();
        DataManager dm = DataManager.instance();
        // A null image is skipped; a failed deactivation records an Internal error and logs the
        // title, but a caller walking a collection carries on with the next image.
        if (image != null) {
            if (!dm.deactivateImage(image,transaction,!removeWholePublication)) {
                cm.setError(contentOperation, Operation.Error.Internal);
                Logger.d("Error removing image '"+image.getTitle()+"'");
            }
        }
    }
}
