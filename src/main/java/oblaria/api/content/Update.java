package oblaria.api.content;

import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.SystemControl;

/**
 * Operation that is responsible for update operation. <br>
 * May be instantiated only by calling {@link ContentManager#update}. <br>
 * Processing is started by {@link #schedule()}. <br>
 */
public final class Update extends Operation
{
    static
    {
        SystemControl.ensureInitialized();
    }

    public static enum EDepth
    {
        /**
         * Depth sets how far below the target the update goes; image-level updates always use the
         * image depth.
         */
        publication,    //! ISDK updates only publication info
        collection,  //! ISDK updates publication info and its collection list
        image       //! ISDK updates publication info,its collection list and its images
    }
    //---------------------------------------------------------------------------------------------
    private EDepth depth;
    //---------------------------------------------------------------------------------------------
    Update(Publication publication, Collection collection, Image image, EDepth depth)
    {
        super(publication, collection, image);
        this.depth = depth;
    }

    public EDepth getDepth()
    {
        return this.depth;
    }
    //---------------------------------------------------------------------------------------------

    @Override
    protected boolean schedule()
    {
        setStatus(Status.Prepairing);
        // No already-up-to-date check is made, so repeated calls queue repeated updates.
        DataManager.instance().addUpdateOperation(this);
        return true;
    }
}
