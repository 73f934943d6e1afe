package oblaria.api.content;

import oblaria.internal.model.DataManager;
import oblaria.internal.utils.SystemControl;

/**
 * Operation that is responsible for restore operation. <br>
 * May be instantiated only by calling {@link ContentManager#restore}. <br>
 * Processing is started by {@link #schedule()}. <br>
 */
public final class Restore extends Operation 
{
	static
    {
        SystemControl.ensureInitialized();
    }

    private BackupInfo backupInfo;
    // --------------------------------------------------------------------------------------------
    Restore(BackupInfo backupInfo)
    {
        // Restore has no publication, collection or image, so isEqual treats any two restores as
        // equal.
        super(null, null, null);
        this.backupInfo = backupInfo;
    }
    // --------------------------------------------------------------------------------------------
    @Override
    public void cancel()
    {
    }
    // --------------------------------------------------------------------------------------------
    public BackupInfo getBackupInfo()
    {
        return this.backupInfo;
    }

	@Override
	protected boolean schedule() {
		setStatus(Status.Prepairing);
        // Queued without any check, so scheduling always returns true, even for a null BackupInfo.
        DataManager.instance().addRestoreOperation(this);
        
        return true;
	}
}
