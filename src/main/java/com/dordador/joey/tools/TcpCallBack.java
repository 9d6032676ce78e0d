/*
 * Receives each client socket accepted by TcpHelper.startListen, on its own thread.
 */
package com.dordador.joey.tools;

import java.net.Socket;

public interface TcpCallBack {
	public void execute(Socket socket);
}
