package com.torlelin.device.adb.chrome;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.CloseFrame;

/**
 * A WebSocket client whose TCP connection is made through a SocketChannelFactory, never directly.
 */
public abstract class ExperiWebSocketClient extends WebSocketClient {
	private final SocketChannelFactory socketFactory;

	public ExperiWebSocketClient(URI serverUri, Draft draft, SocketChannelFactory socketFactory) {
		super(serverUri, draft);
		this.socketFactory = socketFactory;
	}

	/**
	 * Runs on the client's own thread once connect() is called. The socket is connected through the
	 * factory before the handshake; WebSocketClient skips its own connect for a bound socket. When
	 * the factory fails, onError hears of it and the connection closes, so connectBlocking() returns
	 * false.
	 */
	@Override
	public void run() {
		Socket socket = new Socket();
		setSocket(socket);
		try {
			socketFactory.connectSocket(socket, InetAddress.getByName(uri.getHost()), uri.getPort(), 0);
		} catch (IOException e) {
			onError(e);
			closeConnection(CloseFrame.NEVER_CONNECTED, e.getMessage());
			return;
		}
		super.run();
	}
}
