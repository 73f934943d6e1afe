package oblaria.internal.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentarex.ideye.stubs.CmsServer;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

	@Test
	public void aDownloadThatCannotBeSavedLeavesTheClientForTheNextOne() throws Exception {
		CmsServer cms = CmsServer.start(0, new File("stubs/cms"));
		try {
			// one client for every download, as DataManager keeps it
			HttpClient client = new DefaultHttpClient();
			String url = cms.baseUrl() + "prod/thumbs/service.png";
			File folder = RuntimeEnvironment.getApplication().getCacheDir();
			assertFalse(StorageManager.downloadFile(url, new File(folder, "missing/service.png"), client));
			File file = new File(folder, "service.png");
			assertTrue(StorageManager.downloadFile(url, file, client));
			assertTrue(file.length() > 0);
		} finally {
			cms.stop();
		}
	}
}
