/*
 * Tests the card protocol helpers under Robolectric: RSA encryption with fresh and built-in keys,
 * MD5 digests, operation lookup, card equality, and the TCP and UDP helpers. The TCP tests play
 * the card themselves on a loopback ServerSocket bound to a free port, decrypting the command and
 * encrypting a Result reply with the same key pair. Blocking queues with timed polls carry what
 * the card side saw back to the test thread, so a failure ends in a few seconds instead of
 * hanging.
 */
package com.dordador.joey.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card protocol helpers, in the one Robolectric sandbox that loads CipherText. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * At 300 bytes the plaintext exceeds one RSA block, so both round trips check that encrypt and
	 * decrypt split and rejoin the data; the expected length says the built-in key turns it into
	 * three 128-byte blocks.
	 */
	@Test
	public void rsaRoundTripsWithNewPairAndBuiltInKey() throws Exception {
		byte[] plain = new byte[300];
		Arrays.fill(plain, (byte) 'x');
		RSAUtil rsa = new RSAUtil();
		rsa.init();
		assertArrayEquals(plain, RSAUtil.decrypt(rsa.getRSAPrivateKey(), RSAUtil.encrypt(rsa.getRSAPublicKey(), plain)));
		byte[] encrypted = RSAUtil.encrypt(RSAUtil.getPublicKeyExist(), plain);
		assertEquals(3 * 128, encrypted.length);
		assertArrayEquals(plain, RSAUtil.decrypt(RSAUtil.getPrivateKeyExist(), encrypted));
	}

	@Test
	public void md5OfBytesStringAndFile() throws Exception {
		// Expected digests are upper-case hex; a missing file gives null rather than an exception.
		String md5 = "900150983CD24FB0D6963F7D28E17F72";
		assertEquals(md5, SecurityUtil.bytesToMD5("abc".getBytes()));
		assertEquals(md5, SecurityUtil.strToMD5("abc"));
		File f = tmp.newFile();
		Files.write(f.toPath(), "abc".getBytes());
		assertEquals(md5, SecurityUtil.fileToMD5(f));
		assertNull(SecurityUtil.fileToMD5(new File(tmp.getRoot(), "missing")));
	}

	/**
	 * Lookup ignores case, and a name with no match gives UNKNOWN instead of throwing.
	 */
	@Test
	public void operationInAnyCaseElseUnknown() {
		assertEquals(ControllerOperation.SET_BRIGHTNESS, ControllerOperation.getOperation("set_Brightness"));
		assertEquals(ControllerOperation.UNKNOWN, ControllerOperation.getOperation("FLY"));
	}

	@Test
	public void cardsAreComparedFieldByField() {
		CardInformation a = card();
		CardInformation b = card();
		assertTrue(a.equals(b));
		b.setBrightness(7);
		assertTrue(!a.equals(b));
		// Two empty cards compare equal, so equals copes with null fields.
		assertTrue(new CardInformation().equals(new CardInformation()));
	}

	private CardInformation card() {
		CardInformation c = new CardInformation();
		c.setIp("10.0.0.5");
		c.setAlias("door");
		c.setConnVersion("1.2");
		c.setFpgaVersions(Arrays.asList("f1"));
		return c;
	}

	@Test
	public void sendCommandGetsCardsDecryptedReply() throws Exception {
		final RSAUtil keys = new RSAUtil();
		keys.init();
		final ObjectMapper mapper = new ObjectMapper();
		final ServerSocket card = new ServerSocket(0);
		final BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
		new Thread(() -> {
			try (Socket s = card.accept()) {
				byte[] buf = new byte[1024];
				int n = s.getInputStream().read(buf);
				// One read of up to 1024 bytes is taken as the whole encrypted command.
				BaseCommand command = mapper.readValue(RSAUtil.decrypt(keys.getRSAPrivateKey(), Arrays.copyOf(buf, n)), BaseCommand.class);
				received.add(command.getType());
				Result reply = new Result();
				reply.setErrorMessage("done " + command.getCardName());
				s.getOutputStream().write(RSAUtil.encrypt(keys.getRSAPublicKey(), mapper.writeValueAsBytes(reply)));
				// Blocks until the client closes, keeping the connection open while the reply is
				// read.
				s.getInputStream().read();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The second connection serves the connect and receiveBytes check with a plain OK.
			try (Socket s = card.accept()) {
				s.getOutputStream().write("OK".getBytes());
				s.getInputStream().read();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		BaseCommand command = new BaseCommand();
		command.setCardName("card1");
		command.setType(ControllerOperation.RESTART.toString());
		Result result = new TcpHelper().sendCommand("127.0.0.1", card.getLocalPort(), keys.getRSAPublicKey(), keys.getRSAPrivateKey(), command);
		assertEquals("RESTART", received.poll(5, TimeUnit.SECONDS));
		assertEquals("done card1", result.getErrorMessage());
		TcpHelper helper = new TcpHelper();
		assertTrue(helper.connect("127.0.0.1", card.getLocalPort()));
		assertArrayEquals("OK".getBytes(), helper.receiveBytes(1024));
		assertTrue(helper.close());
		card.close();

		result = new TcpHelper().sendCommand("127.0.0.1", card.getLocalPort(), keys.getRSAPublicKey(), keys.getRSAPrivateKey(), command);
		// With the card's socket closed, sendCommand reports the refused connection in the Result
		// rather than throwing.
		assertEquals("Failed when connect ...", result.getErrorMessage());
	}

	@Test
	public void startListenHandsAcceptedSocketToCallBack() throws Exception {
		// A free port is found by binding port 0 and closing it, so that startListen can bind it.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		final BlockingQueue<Integer> first = new ArrayBlockingQueue<>(1);
		TcpHelper helper = new TcpHelper();
		helper.startListen(port, socket -> {
			try (InputStream in = socket.getInputStream()) {
				first.add(in.read());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		Socket client = null;
		// startListen may return before the port is bound, so the client retries up to 50 times,
		// 100 ms apart.
		for (int i = 0; client == null && i < 50; i++) {
			try {
				client = new Socket("127.0.0.1", port);
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		client.getOutputStream().write(42);
		assertEquals(Integer.valueOf(42), first.poll(5, TimeUnit.SECONDS));
		assertTrue(helper.isListenning());
		helper.stopListen();
		client.close();
		// Binding the port again succeeds only after stopListen has closed the listener; up to 51
		// tries, about five seconds.
		for (int i = 0; ; i++) {
			try {
				new ServerSocket(port).close();
				break;
			} catch (BindException stillListening) {
				if (i == 50) {
					throw stillListening;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void udpHelperSendsAndReceivesTheBytesSent() throws Exception {
		// The helper must receive the datagram it sent to loopback; finally closes it so that port
		// 15119 is free for later tests.
		UdpHelper udp = new UdpHelper(RuntimeEnvironment.getApplication(), 15119);
		try {
			assertTrue(udp.send(InetAddress.getLoopbackAddress(), "card"));
			DatagramPacket packet = udp.receive(null, 0);
			assertEquals("card", new String(packet.getData(), 0, packet.getLength()));
		} finally {
			udp.close();
		}
	}
}
