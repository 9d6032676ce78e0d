/*
 * Shares files under the app's ledfile folder over HTTP through LocalServerModule and checks which
 * requests are served. The test writes one file inside ledfile and one beside it, starts the
 * server, fetches by the localUrl query on loopback, then closes the server.
 */
package uni.dcloud.io.uniplugin_meeno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file in ledfile/ shared over HTTP, fetched on loopback only; no file outside it is served. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerModuleTest {
	/**
	 * Sends the query raw, without URL-encoding, to the fixed LocalServer.PORT.
	 */
	private static byte[] get(String query) throws IOException {
		try (InputStream in = new URL("http://127.0.0.1:" + LocalServer.PORT + "/?" + query).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void sharesFileUntilClosed() throws Exception {
		ExampleHost host = new ExampleHost().start();
		File file = new File(host.module("LocalServerModule").mWXSDKInstance.getContext().getExternalFilesDir(null), "ledfile/a.bin");
		file.getParentFile().mkdirs();
		byte[] bytes = {1, 2, 3, 0, (byte) 200};
		Files.write(file.toPath(), bytes);
		File outside = new File(file.getParentFile().getParentFile(), "b.bin");
		Files.write(outside.toPath(), bytes);

		host.call("LocalServerModule", "startServer", "{}");
		assertEquals(0, host.nextJson(5000).getIntValue("code"));
		// A second start while the server is running answers code 1.
		host.call("LocalServerModule", "startServer", "{}");
		assertEquals(1, host.nextJson(5000).getIntValue("code"));

		host.call("LocalServerModule", "getDownUrl", "{\"url\":\"" + file.getPath() + "\"}");
		String url = host.nextJson(5000).getString("downLoadUrl");
		// The shared URL names the LAN address, but the same server is also reached on 127.0.0.1.
		assertEquals("http://" + GetLocalIp.getLocalIPAddress() + ":" + LocalServer.PORT + "/?localUrl=" + file.getPath(), url);
		assertArrayEquals(bytes, get(url.substring(url.indexOf('?') + 1)));
		// Refusals come back as a JSON body with errCode 100, not as an HTTP error.
		assertEquals(100, JSON.parseObject(new String(get("localUrl=" + file.getPath() + ".gone"), "UTF-8")).getIntValue("errCode"));
		// The absolute path outside ledfile and a .. path that leaves it are both refused.
		for (String path : new String[] {outside.getPath(), file.getParent() + "/../b.bin"}) {
			assertEquals(100, JSON.parseObject(new String(get("localUrl=" + path), "UTF-8")).getIntValue("errCode"));
		}

		host.call("LocalServerModule", "closeServer", "{}");
		host.next(5000);
		// After closeServer the connection must fail.
		try {
			get("localUrl=" + file.getPath());
			fail("still serving");
		} catch (IOException expected) {
		}
	}
}
