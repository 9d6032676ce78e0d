/*
 * TCP helper with two roles. startListen runs an accept loop on a background thread and hands each
 * client to a TcpCallBack on a new thread until stopListen closes the server socket. As a client,
 * connect, sendBytes, receiveBytes and close each work on a new thread and wait up to WAIT_TIME
 * seconds on a latch, giving false or null on timeout or error. They share the socket and stream
 * fields, so connect must come first, and sendCommand chains them into one encrypted request and
 * reply.
 */
package com.dordador.joey.tools;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TcpHelper {
	/**
	 * Seconds each client-side call waits on its latch.
	 */
	private static final int WAIT_TIME = 10;
	/**
	 * Set by connect, but also overwritten by each client startListen accepts, which changes what
	 * close shuts.
	 */
	private Socket socket;
	public volatile boolean listenning = false;
	private ServerSocket server;
	private InputStream input;
	private OutputStream output;
	/**
	 * Filled by the receiveBytes worker thread and read by the caller once the latch is released.
	 */
	private byte[] buffer;
	private ObjectMapper mapper = new ObjectMapper();

	public boolean isListenning() {
		return listenning;
	}

	public void startListen(final int port, final TcpCallBack callBack) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					ServerSocket s = new ServerSocket();
					s.setReuseAddress(true);
					s.bind(new InetSocketAddress(port));
					server = s;
					listenning = true;
					// When stopListen closes the server, the blocked accept throws, ending the
					// loop through the IOException handler.
					while (listenning) {
						final Socket client = s.accept();
						socket = client;
						new Thread(new Runnable() {

							@Override
							public void run() {
								callBack.execute(client);
							}
						}).start();
					}
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	public void stopListen() {
		this.listenning = false;
		// closing the server socket ends a waiting accept and frees the port
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only if the socket and both streams are ready within WAIT_TIME seconds. A refused or
	 * unknown host never releases the latch, so the caller sees false after the full wait.
	 */
	public boolean connect(final String ip, final int port) throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket = new Socket(ip, port);
					input = socket.getInputStream();
					output = socket.getOutputStream();
					latch.countDown();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// failure is reported by the latch timing out
				}
			}
		}).start();
		return latch.await(WAIT_TIME, TimeUnit.SECONDS);
	}

	/**
	 * If a stream or socket is null or a close fails, the latch is never released and false comes
	 * after the wait.
	 */
	public boolean close() throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					input.close();
					output.close();
					socket.close();
					latch.countDown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		return latch.await(WAIT_TIME, TimeUnit.SECONDS);
	}

	public boolean sendBytes(final byte[] msg) throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					output.write(msg);
					output.flush();
					latch.countDown();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return latch.await(WAIT_TIME, TimeUnit.SECONDS);
	}

	public boolean sendString(String str) throws InterruptedException {
		if (str != null) {
			return sendBytes(str.getBytes());
		}
		return false;
	}

	/**
	 * Connects, sends the command as JSON encrypted with publicKey, reads one reply of at most
	 * 1024 bytes, decrypts it with privateKey and parses a Result. A failed step yields a Result
	 * carrying only its error message. Once connect succeeds, the connection is closed in every
	 * case.
	 */
	public Result sendCommand(String ip, int port, RSAPublicKey publicKey, RSAPrivateKey privateKey, BaseCommand command) throws JsonParseException, JsonMappingException, JsonProcessingException, InterruptedException, IOException {
		Result result = new Result();
		if (connect(ip, port)) {
			try {
				byte[] msg = RSAUtil.encrypt(publicKey, mapper.writeValueAsString(command).getBytes());
				if (sendBytes(msg)) {
					byte[] receive = receiveBytes(1024);
					if (receive != null) {
						result = mapper.readValue(RSAUtil.decrypt(privateKey, receive), Result.class);
					} else {
						result.setErrorMessage("Failed when receive ...");
					}
				} else {
					result.setErrorMessage("Failed when send ...");
				}
			} finally {
				close();
			}
		} else {
			result.setErrorMessage("Failed when connect ...");
		}
		return result;
	}

	/**
	 * One read fills a length-byte buffer, which is trimmed to the count read, for example 300 of
	 * 1024. Null means nothing arrived in WAIT_TIME seconds or the read failed.
	 */
	public byte[] receiveBytes(int length) throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		this.buffer = new byte[length];
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// only the bytes read are returned (none at the end of the stream)
					buffer = Arrays.copyOf(buffer, Math.max(input.read(buffer), 0));
					latch.countDown();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		if (latch.await(WAIT_TIME, TimeUnit.SECONDS)) {
			return this.buffer;
		} else {
			return null;
		}
	}

	/**
	 * Decodes with the platform default charset and trims surrounding whitespace.
	 */
	public String receiveString(int length) throws InterruptedException {
		byte[] r = receiveBytes(length);
		if (r != null) {
			return new String(r).trim();
		} else {
			return null;
		}
	}
}
