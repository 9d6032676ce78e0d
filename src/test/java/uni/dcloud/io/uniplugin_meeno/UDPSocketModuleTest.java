/*
 * Tests UDPSocketModule's card scan and its plain send. The test binds a socket to port 15118 on
 * udp.broadcast.address and decrypts the scan request the module sends there. It answers with
 * encrypted CardInformation replies to the module's port 15118, then checks which replies reach
 * the callback before and after unRegisterReceiveData.
 */
package uni.dcloud.io.uniplugin_meeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.dordador.joey.tools.BaseCommand;
import com.dordador.joey.tools.CardInformation;
import com.dordador.joey.tools.RSAUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan's broadcast goes to a loopback address (udp.broadcast.address), where the test plays the cards. */
@RunWith(RobolectricTestRunner.class)
public class UDPSocketModuleTest {

	/**
	 * A reply is the card's JSON encrypted with the built-in public key; updateId gives it an id.
	 */
	private static void answer(DatagramSocket card, InetAddress to, String name, String connVersion) throws Exception {
		CardInformation info = new CardInformation();
		info.setCardName(name);
		info.setConnVersion(connVersion);
		info.updateId();
		byte[] data = RSAUtil.encrypt(RSAUtil.getPublicKeyExist(), new ObjectMapper().writeValueAsBytes(info));
		card.send(new DatagramPacket(data, data.length, to, 15118));
	}

	@Test
	public void scanAsksTheCardsAndReportsEachButAnAndroidDevice() throws Exception {
		ExampleHost host = new ExampleHost().start();
		// Created unbound so that reuse can be set before bind, because the module also uses port
		// 15118.
		try (DatagramSocket card = new DatagramSocket(null)) {
			card.setReuseAddress(true);
			card.bind(new InetSocketAddress(System.getProperty("udp.broadcast.address"), 15118));
			card.setSoTimeout(5000);
			host.call("UDPSocketModule", "registerReceiveData", "{}");
			// Waiting also runs the main looper's delayed posts, which lets the scan request go
			// out; no card value comes meanwhile.
			assertNull(host.next(1500));
			DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
			card.receive(request);
			byte[] plain = RSAUtil.decrypt(RSAUtil.getPrivateKeyExist(), Arrays.copyOf(request.getData(), request.getLength()));
			BaseCommand command = new ObjectMapper().readValue(plain, BaseCommand.class);
			assertEquals("AndroidDevice", command.getCardName());
			assertEquals("SEARCH_CARDS", command.getType());

			InetAddress phone = request.getAddress();
			// Only two of the four replies are reported: the one with a null name and
			// androiddevice, matched regardless of case, are dropped.
			answer(card, phone, null, "1.0");
			answer(card, phone, "androiddevice", "1.0");
			answer(card, phone, "card-a", "1.0");
			answer(card, phone, "card-b", "2.0");
			Map<String, JSONObject> found = new HashMap<>();
			// Replies may come in any order, so they are keyed by name.
			for (int i = 0; i < 2; i++) {
				JSONObject c = host.nextJson(5000);
				found.put(c.getString("cardName"), c);
			}
			assertEquals(Set.of("card-a", "card-b"), found.keySet());
			// ip is the reply's sender address.
			assertEquals(card.getLocalAddress().getHostAddress(), found.get("card-a").getString("ip"));
			assertEquals("2.0", found.get("card-b").getString("connVersion"));
			assertNotNull(found.get("card-b").getString("id"));

			// After unRegisterReceiveData one more reply is still reported, but the next one does
			// not arrive within a second.
			host.call("UDPSocketModule", "unRegisterReceiveData", "{}");
			answer(card, phone, "card-c", "1.0");
			assertEquals("card-c", host.nextJson(5000).getString("cardName"));
			answer(card, phone, "card-d", "1.0");
			assertNull(host.next(1000));
		}
		host.module("UDPSocketModule").destroy();
		// Binding 15118 after destroy proves the module released the port.
		new DatagramSocket(15118).close();
	}

	@Test
	public void sendBroadcastAndTest() throws Exception {
		ExampleHost host = new ExampleHost().start();
		// sendBroadcast also sends to a given address and port, and answers the success text.
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(5000);
			host.call("UDPSocketModule", "sendBroadcast", "{\"content\":\"hello cards\",\"address\":\"127.0.0.1\",\"port\":" + peer.getLocalPort() + "}");
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			peer.receive(packet);
			assertEquals("hello cards", new String(packet.getData(), 0, packet.getLength()));
			assertEquals("发送成功", host.next(5000));
		}
		host.call("UDPSocketModule", "test", "{}");
		assertEquals("11111", host.next(5000));
	}
}
