/*
 * Records a backup of all content or of one publication, collection or image, together with the
 * BackupInfo that gives its location. Unlike Activation, schedule never refuses: it always sets
 * Prepairing, queues the operation with DataManager and returns true.
 */
package oblaria.api.content;

import oblaria.api.content.print.Collection;
import oblaria.api.content.print.Image;
import oblaria.api.content.print.Publication;
import oblaria.internal.model.DataManager;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

/**
 * Operation that is responsible for backup operation. <br>
 * May be instantiated only by calling {@link ContentManager#backup}. <br>
 * Processing is started by {@link #schedule()}. <br>
 */
public final class Backup extends Operation
{
    static
    {
        SystemControl.ensureInitialized();
    }

    /**
     * Stored as passed in, and getBackupInfo returns this same reference, which is null if the
     * caller passed null.
     */
    private BackupInfo backupInfo;
    // --------------------------------------------------------------------------------------------
    Backup(BackupInfo backupInfo, Publication publication, Collection collection, Image image)
    {
        super(publication, collection, image);
        this.backupInfo = backupInfo;
    }
    // --------------------------------------------------------------------------------------------
    @Override
    public void cancel()
    {
        Logger.unimplemented();
    }
    // --------------------------------------------------------------------------------------------
    public BackupInfo getBackupInfo()
    {
        return this.backupInfo;
    }
    // --------------------------------------------------------------------------------------------
    @Override
    protected boolean schedule() {
        // The status is set first, so registered listeners hear of Prepairing before DataManager
        // holds the operation.
        setStatus(Status.Prepairing);
        DataManager.instance().addBackupOperation(this);
        return true;
    }
}
