/*
 * Broadcasts device searches and sends or receives UDP datagrams on one port, optionally
 * RSA-encrypted through RSAUtil. The socket, multicast lock and mapper are static, so every
 * instance shares them and each new instance rebinds the shared socket.
 */
package com.dordador.joey.tools;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class UdpHelper {
	private static final int defaultPort = 15118;
	private static DatagramSocket socket;
	private static WifiManager.MulticastLock lock;
	private static ObjectMapper mapper;

	/**
	 * Ports of 1024 or less fall back to the default, so 80 becomes 15118 while 2000 is kept.
	 */
	public UdpHelper(Context context, int port) {
		if (port <= 1024) {
			port = defaultPort;
		}
		init(context, port);
	}

	public UdpHelper(Context context) {
		init(context, defaultPort);
	}

	private void init(Context context, int port) {
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// The first instance makes the lock and mapper. The socket is recreated on every call,
		// replacing the one earlier instances use, and a bind failure is only printed.
		if (lock == null) {
			lock = wm.createMulticastLock("UDPwifi");
			mapper = new ObjectMapper();
		}
		try {
			socket = new DatagramSocket(null);
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On a new thread, broadcasts a SEARCH_CARDS command as JSON, encrypted when a key is given.
	 */
	public void findDevices(final RSAPublicKey key) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BaseCommand bc = new BaseCommand();
				try {
					bc.setCardName("AndroidDevice");
					bc.setType(ControllerOperation.SEARCH_CARDS.toString());
					bc.updateId();
					String resultStr = mapper.writeValueAsString(bc);
					if (key != null) {
						byte[] output = RSAUtil.encrypt(key, resultStr.getBytes());
						send(null, output);
					} else {
						send(null, resultStr.getBytes());
					}
				} catch (JsonProcessingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public boolean send(InetAddress address, String str) {
		return send(address, str.getBytes());
	}

	/**
	 * A null address means broadcast. The result is true even when the socket is closed or data is
	 * null and nothing is sent; it is false only when sending throws.
	 */
	public boolean send(InetAddress address, byte[] data) {
		try {
			if (socket.isClosed() == false) {
				if (data != null) {
					byte[] outBuffer = new byte[data.length];
					DatagramPacket outDataPacket = new DatagramPacket(outBuffer, outBuffer.length);
					if (address == null) {
						// set broad cast address (255.255.255.255 unless the udp.broadcast.address setting gives another)
						outDataPacket.setAddress(InetAddress.getByName(System.getProperty("udp.broadcast.address", "255.255.255.255")));
					} else {
						outDataPacket.setAddress(address);
					}
					outDataPacket.setData(data);
					outDataPacket.setLength(data.length);
					// The destination port is this socket's own local port, so peers must listen
					// on the same number.
					outDataPacket.setPort(socket.getLocalPort());
					socket.send(outDataPacket);
				}
			}
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException ue) {
			ue.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Waits for one datagram into a length-byte buffer (1024 when length is 0), holding the
	 * multicast lock only while waiting. Null if the socket is closed.
	 */
	public DatagramPacket receive(RSAPrivateKey key, int length) throws IOException {
		DatagramPacket inDataPacket = null;
		try {
			if (socket.isClosed() == false) {
				length = (length == 0) ? 1024 : length;
				byte[] inBuffer = new byte[length];
				inDataPacket = new DatagramPacket(inBuffer, inBuffer.length);
				lock.acquire();
				try {
					socket.receive(inDataPacket);
					if (key != null) {
						// The whole buffer, including bytes past the received length, is passed to
						// decrypt.
						byte[] output = RSAUtil.decrypt(key, inDataPacket.getData());
						inDataPacket.setData(output);
					} else {
						// Without a key, the data is cut to the bytes actually received.
						inDataPacket.setData(inBuffer, 0, inDataPacket.getLength());
					}
				} finally {
					lock.release();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return inDataPacket;
	}

	/**
	 * Closes the shared static socket, stopping send and receive for every instance.
	 */
	public void close() {
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
