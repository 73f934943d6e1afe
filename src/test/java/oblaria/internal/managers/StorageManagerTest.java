package oblaria.internal.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentarex.ideye.stubs.CmsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

	@Test
	public void aFailedDownloadLeavesNoFileAndTheClientFreeForTheNextOne() throws Exception {
		CmsServer cms = CmsServer.start(0, new File("stubs/cms"));
		// a server whose connection drops after 10 of the 1000 bytes that it announced
		final ServerSocket dropping = new ServerSocket(0);
		new Thread(() -> {
			try (Socket socket = dropping.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads request lines up to the blank line that ends the headers, so the reply is
				// sent only after the whole request has arrived.
				while (!request.readLine().isEmpty()) {
				}
				OutputStream out = socket.getOutputStream();
				// Announces 1000 bytes but sends 10. Closing the socket at the end of the try then
				// leaves the client with a truncated body.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
				out.flush();
			} catch (Exception ignored) {
			}
		}).start();
		try {
			// one client for every download, as DataManager keeps it
			HttpClient client = new DefaultHttpClient();
			String url = cms.baseUrl() + "prod/thumbs/service.png";
			File folder = RuntimeEnvironment.getApplication().getCacheDir();
			File file = new File(folder, "service.png");

			// The parent folder does not exist, so the download must give false.
			assertFalse(StorageManager.downloadFile(url, new File(folder, "missing/service.png"), client));
			assertFalse(StorageManager.downloadFile(cms.baseUrl() + "prod/thumbs/none.png", file, client));
			assertFalse(file.exists());
			// The same client must still succeed after the two failures above.
			assertTrue(StorageManager.downloadFile(url, file, client));
			assertTrue(file.length() > 0);

			File cut = new File(folder, "cut.png");
			// Port 0 above let the system pick a free port. A body cut after 10 of 1000 bytes must
			// give false and leave no partial file.
			assertFalse(StorageManager.downloadFile("http://127.0.0.1:" + dropping.getLocalPort() + "/cut.png", cut, client));
			assertFalse(cut.exists());
		} finally {
			dropping.close();
			cms.stop();
		}
	}
}
