package com.torlelin.device.adb.chrome;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Makes every connection of a ChromeDebugClient, the HTTP request for the tab list and the
 * WebSocket to a tab alike. The caller hands it in, for example one that reaches a port forwarded
 * from a device.
 */
public interface SocketChannelFactory {

	/** Connects the given, still unconnected socket to the address and port. */
	void connectSocket(Socket socket, InetAddress address, int port, int connectTimeout) throws IOException;
}
