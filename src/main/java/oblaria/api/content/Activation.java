/*
 * Queues an activation of all content or of one publication, collection or image, but first
 * refuses a target that is already fully active. ContentManager builds the instance, and the
 * Operation constructor adds it to the shared operations list. schedule then moves it to
 * Prepairing and does one of two things: it ends the operation with AlreadyActivated and Done,
 * which removes it from that list, or it passes it to DataManager and returns true.
 */
package oblaria.api.content;

import oblaria.api.content.print.ActivationStatus;
import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.SystemControl;

/**
 * Operation that is responsible for activation operation. <br>
 * May be instantiated only by calling {@link ContentManager#activate}. <br>
 * Processing is started by {@link #schedule()}. <br>
 */
public final class Activation extends Operation
{
    static
    {
        SystemControl.ensureInitialized();
    }

    Activation(Publication publication, Collection collection, Image image)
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
            if ( dm.isAllPublicationsActive() )
            {
                // The error is set before Done so that listeners notified by setStatus already see
                // AlreadyActivated.
                setError(Error.AlreadyActivated);
                setStatus(Status.Done);
                return false;
            }
        }
        else if ( getCollection() == null )
        {
            // Only Full blocks the request; any other status is still queued.
            if ( getPublication().getActivationStatus() == ActivationStatus.Full )
            {
                setError(Error.AlreadyActivated);
                setStatus(Status.Done);
                return false;
            }
        }
        else if ( getImage() == null && getCollection().getActivatedStatus() == ActivationStatus.Full )
        {
            setError(Error.AlreadyActivated);
            setStatus(Status.Done);
            return false;
        }

        // An image-level request always reaches this point, because none of the checks above can
        // return once an image is set.
        DataManager.instance().addActivateOperation(this);
        return true;
    }
}
