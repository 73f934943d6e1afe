/*
 * Queues a deactivation of all content or of one publication, collection or image, refusing only
 * targets with no activation at all. schedule sets Prepairing and then does one of two things: it
 * ends the operation with AlreadyDeactivated and Done, which removes it from the shared operations
 * list, or it passes it to DataManager.
 */
package oblaria.api.content;

import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.SystemControl;

/**
 * Operation that is responsible for deactivation operation. <br>
 * May be instantiated only by calling {@link ContentManager#deactivate}. <br>
 * Processing is started by {@link #schedule()}. <br>
 */
public final class Deactivation extends Operation
{
    static
    {
        SystemControl.ensureInitialized();
    }

    Deactivation(Publication publication, Collection collection, Image image)
    {
        super(publication, collection, image);
    }
    // --------------------------------------------------------------------------------------------
    @Override
    protected boolean schedule()
    {
        setStatus(Status.Prepairing);

        DataManager dm = DataManager.instance();

        if ( getPublication() == null )
        {
            // Refuses only when every publication is already inactive.
            if (dm.isAllPublicationsInactive() == true )
            {
                // The error is set before Done so that listeners notified by setStatus already see
                // AlreadyDeactivated.
                setError(Error.AlreadyDeactivated);
                setStatus(Status.Done);
                return false;
            }
        }
        else if ( getCollection() == null )
        {
            // Only None blocks the request; any other status is queued.
            if ( getPublication().getActivationStatus() == ActivationStatus.None )
            {
                setError(Error.AlreadyDeactivated);
                setStatus(Status.Done);
                return false;
            }
        }
        else if ( getImage() == null )
        {
            if (getCollection().getActivatedStatus() == ActivationStatus.None )
            {
                setError(Error.AlreadyDeactivated);
                setStatus(Status.Done);
                return false;
            }
        }

        // An image-level request is never refused, because with an image set none of the branches
        // above can return.
        DataManager.instance().addDeactivateOperation(this);
        return true;
    }
}
