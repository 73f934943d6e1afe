/*
 * Writes an .mdl file of a given size for p1 and registers a Robolectric content URI whose stream
 * throws on each write. It then starts a backup to that URI and polls until the operation reports
 * Done, and returns the operation's error. The helper runs twice, with 0 bytes and with 64 KiB
 * (65536 bytes), so both failure points in the class comment are reached. Each run must end with
 * Done and Operation.Error.Internal.
 */
package oblaria.internal.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import oblaria.api.Engine;
import oblaria.api.content.Backup;
import oblaria.api.content.ContentManager;
import oblaria.api.content.Operation;
import oblaria.internal.managers.StorageManager;
import oblaria.internal.model.DataManager;
import oblaria.internal.model.PrintContentParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A backup to a target that takes no more bytes (storage full): the zip holds its last bytes until
 * it is closed, so a small backup fails at the close and a large one while a file is written.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupOperationTest {

	private final ContentManager cm = ContentManager.instance();

	private Operation.Error backupToAFullTarget(int mdlSize) throws Exception {
		FileOutputStream mdl = new FileOutputStream(StorageManager.instance().getPathForItemResource("p1") + ".mdl");
		byte[] data = new byte[mdlSize];
		// A fixed seed gives the same bytes on each run. Random bytes barely compress, so the 64
		// KiB case really pushes about that much data into the zip.
		new Random(1).nextBytes(data);
		mdl.write(data);
		mdl.close();
		// Each size gets its own URI, so the second run does not reuse the first registration.
		Uri uri = Uri.parse("content://storage/backup" + mdlSize + ".zip");
		// Only write(int) is overridden. OutputStream's bulk writes call it for each byte, so a
		// write of any size throws.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("No space left on device");
			}
		});
		Backup backup = cm.backup(cm.getBackupInfo(uri), true);
		// Polls at most 100 times with 50 ms between polls, about 5 seconds, before asserting
		// Done.
		for (int i = 0; i < 100 && backup.getStatus() != Operation.Status.Done; i++) {
			Thread.sleep(50);
		}
		assertEquals(Operation.Status.Done, backup.getStatus());
		return backup.getError();
	}

	@Test
	public void backupToAFullTargetEndsWithAnError() throws Exception {
		Engine.instance().setProxy(() -> RuntimeEnvironment.getApplication());
		DataManager.instance().reset();
		assertTrue(PrintContentParser.create().parse("{\"publication\":{\"_id\":\"p1\",\"title\":\"Book\",\"collection\":{\"_id\":\"c1\","
				+ "\"title\":\"Part\",\"image\":[{\"_id\":\"i1\",\"title\":\"Page\"}]}}}", PrintContentParser.ParsingContent.ImageInfo).isSuccessful());

		assertEquals(Operation.Error.Internal, backupToAFullTarget(0));
		assertEquals(Operation.Error.Internal, backupToAFullTarget(64 * 1024));
	}
}
