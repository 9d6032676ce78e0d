/*
 * Tests TcpSocketModule against a loopback ServerSocket that plays the card, opened anew for each
 * test. connect calls connectService, accepts the module's connection and waits for the true
 * callback, then returns the card's end of the socket. Tests write to and read from that socket
 * while checking the module's callbacks, and the last test covers saveFile, copyFile and
 * readStream in the ledfile folder.
 */
package uni.dcloud.io.uniplugin_meeno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The test plays the card's TCP port on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TcpSocketModuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ExampleHost host;
	private ServerSocket card;

	@Before
	public void setUp() throws Exception {
		host = new ExampleHost().start();
		card = new ServerSocket(0);
	}

	@After
	public void tearDown() throws Exception {
		card.close();
	}

	/**
	 * The 5 s read timeout keeps a missing write from hanging the test.
	 */
	private Socket connect() throws Exception {
		host.call("TcpSocketModule", "connectService", "{\"serverIP\":\"127.0.0.1\",\"serverPort\":" + card.getLocalPort() + "}");
		Socket peer = card.accept();
		peer.setSoTimeout(5000);
		assertEquals(true, host.next(5000));
		return peer;
	}

	/**
	 * readFully waits for exactly length bytes, since TCP may deliver them in pieces.
	 */
	private static byte[] read(Socket peer, int length) throws Exception {
		byte[] bytes = new byte[length];
		new DataInputStream(peer.getInputStream()).readFully(bytes);
		return bytes;
	}

	@Test
	public void connectsSendsAndReceives() throws Exception {
		Socket peer = connect();
		// After registerReceiveData, text the card writes arrives as a string callback.
		host.call("TcpSocketModule", "registerReceiveData", "{}");
		peer.getOutputStream().write("card says hi".getBytes());
		assertEquals("card says hi", host.next(5000));

		String options = "{\"type\":\"SET_BRIGHTNESS\",\"value\":50}";
		// sendData writes the options text as given and answers true.
		host.call("TcpSocketModule", "sendData", options);
		assertEquals(true, host.next(5000));
		assertEquals(options, new String(read(peer, options.length())));

		// Linger 0 makes close reset the connection, after which the module's reader task in exec
		// must end; the loop waits up to five seconds for it.
		peer.setSoLinger(true, 0);
		peer.close();
		ThreadPoolExecutor reader = (ThreadPoolExecutor) ((TcpSocketModule) host.module("TcpSocketModule")).exec;
		for (int i = 0; reader.getActiveCount() > 0 && i < 50; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, reader.getActiveCount());

		// With nothing listening, connectService and sendData answer false, and sendFile answers
		// type 2.
		card.close();
		host.call("TcpSocketModule", "connectService", "{\"serverIP\":\"127.0.0.1\",\"serverPort\":" + card.getLocalPort() + "}");
		assertEquals(false, host.next(5000));
		host.call("TcpSocketModule", "sendData", options);
		assertEquals(false, host.next(5000));
		host.call("TcpSocketModule", "sendFile", "{\"filePath\":\"" + tmp.newFile().getPath() + "\"}");
		assertEquals("2", host.nextJson(5000).getString("type"));
	}

	@Test
	public void sendsFileWithProgress() throws Exception {
		// Seed 1 makes the 50000 bytes the same on every run.
		byte[] bytes = new byte[50000];
		new Random(1).nextBytes(bytes);
		File file = tmp.newFile("program.bin");
		Files.write(file.toPath(), bytes);
		Socket peer = connect();

		host.call("TcpSocketModule", "sendFile", "{\"filePath\":\"" + file.getPath() + "\"}");
		// All bytes are read first, then the progress callbacks of type 0 are drained; the last
		// percent must be 100, followed by type 1.
		assertArrayEquals(bytes, read(peer, bytes.length));
		JSONObject progress = host.nextJson(5000);
		int percent = 0;
		while ("0".equals(progress.getString("type"))) {
			percent = progress.getIntValue("percent");
			progress = host.nextJson(5000);
		}
		assertEquals(100, percent);
		assertEquals("1", progress.getString("type"));

		// A missing file answers false.
		host.call("TcpSocketModule", "sendFile", "{\"filePath\":\"" + file.getPath() + ".gone\"}");
		assertEquals(false, host.next(5000));
	}

	@Test
	public void savesCopiesAndReadsFiles() throws Exception {
		// saveFile writes the whole options text to ledfile/program in the external files folder,
		// whatever the name field holds, and reports its size in bytes.
		String options = "{\"name\":\"program1\",\"items\":[1,2]}";
		host.call("TcpSocketModule", "saveFile", options);
		JSONObject saved = host.nextJson(5000);
		assertEquals(0, saved.getIntValue("resultCode"));
		File program = new File(saved.getString("filePath"));
		assertEquals(new File(new File(host.module("TcpSocketModule").mWXSDKInstance.getContext().getExternalFilesDir(null), "ledfile"), "program"), program);
		assertEquals(options, new String(TcpSocketModule.readStream(program.getPath())));
		assertEquals(program.length(), saved.getLongValue("size"));

		File source = tmp.newFile("clip.mp4");
		Files.write(source.toPath(), new byte[] {9, 8, 7});
		host.call("TcpSocketModule", "copyFile", "{\"filePath\":\"" + source.getPath() + "\"}");
		JSONObject copied = host.nextJson(5000);
		assertEquals(0, copied.getIntValue("resultCode"));
		// copyFile keeps the source's file name and puts the copy beside program.
		assertEquals(new File(program.getParentFile(), "clip.mp4").getPath(), copied.getString("filePath"));
		assertArrayEquals(new byte[] {9, 8, 7}, TcpSocketModule.readStream(copied.getString("filePath")));

		// A missing source gives -1 with an empty path, and readStream of it gives an empty array
		// instead of throwing.
		host.call("TcpSocketModule", "copyFile", "{\"filePath\":\"" + source.getPath() + ".gone\"}");
		JSONObject missing = host.nextJson(5000);
		assertEquals(-1, missing.getIntValue("resultCode"));
		assertEquals("", missing.getString("filePath"));
		assertEquals(0, TcpSocketModule.readStream(source.getPath() + ".gone").length);
	}
}
