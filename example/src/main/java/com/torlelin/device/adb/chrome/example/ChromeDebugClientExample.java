package com.torlelin.device.adb.chrome.example;

import java.net.InetSocketAddress;

import com.torlelin.device.adb.chrome.ChromeDebugClient;
import com.torlelin.device.adb.chrome.SocketChannelFactory;

/**
 * Attaches to the visible tab of a browser whose debugging port is reachable, lists the tabs,
 * opens a URL there and prints the page's title.
 */
public class ChromeDebugClientExample {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: ChromeDebugClientExample <host> <port> <url>");
			System.exit(2);
		}
		// Connects each socket straight to the address and port it is handed; a caller that
		// reaches a forwarded port would connect there instead.
		SocketChannelFactory direct = (socket, address, port, connectTimeout) ->
				socket.connect(new InetSocketAddress(address, port), connectTimeout);
		ChromeDebugClient client = new ChromeDebugClient(args[0], Integer.parseInt(args[1]), direct, 5000);
		try {
			System.out.println("tabs: " + client.getTabIdList());
			System.out.println("active tab: " + client.getActiveTabId());
			client.navigate(args[2]);
			System.out.println("loaded: " + client.waitForPageToLoad(10000));
			System.out.println("title: " + client.executeJavaScript("document.title", 5000));
		} finally {
			client.close();
		}
	}
}
