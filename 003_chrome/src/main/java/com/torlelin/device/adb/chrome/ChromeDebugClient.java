package com.torlelin.device.adb.chrome;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class ChromeDebugClient {
	/**
	 * Runtime.evaluate calls take the ids MSG_ID + 10, MSG_ID + 20 and so on, so a late reply to one
	 * never ends the wait of the next; onMessage treats only a reply with the latest id as the
	 * script result. Ids 2 and 5 to 8 are used for other commands, so their replies never end a
	 * wait.
	 */
	public static int MSG_ID = 4;
	private AtomicInteger jsId = new AtomicInteger(MSG_ID);
	private AtomicReference<Tab> activeTab = new AtomicReference<Tab>(null);
	private AtomicReference<Tab> currentTab = new AtomicReference<Tab>(null);
	private int port = 9222;
	private String host = "localhost";
	private SocketChannelFactory socketFactory;
	private ExperiWebSocketClient ws = null;
	private CloseableHttpClient httpclient = null;
	private AtomicBoolean pageLoaded = new AtomicBoolean(false);
	private AtomicBoolean jsEnded = new AtomicBoolean(false);
	private Message jsResponse = null;
	private long timeout = 5000;  // in ms
	
	private static Logger _log = Logger.getLogger(ChromeDebugClient.class);
	
	// a flag to update whether active tab mode is on or we locked on certain tab id
	private AtomicBoolean activeTabMode = new AtomicBoolean(true);
	private AtomicBoolean pageLoadingMode = new AtomicBoolean(false);
	
	@Deprecated
	public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory) throws Exception {
		this(host, port, socketFactory, 5000);
	}
	
	public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory, long timeout) throws Exception {
		this.port = port;
		this.host = host;
        this.socketFactory = socketFactory;
        this.timeout = timeout;
        initActiveTab(timeout);
	}
	
	private Tab getActiveTab() throws Exception {
		if (!isCurrentTabActive(timeout)){
			initActiveTab(timeout);
		}
		return activeTab.get();
	}

	/**
	 * This method identifies the current active tab in the browser
	 * once we switch to a certain tab, our web socket client shall only capture messages pertaining
	 * to the current tab
	 */
	private void initActiveTab(long timeout) throws InterruptedException {
		Tab[] tabs = null;
		long start = System.currentTimeMillis();
		// Polls the /json list every 350 ms until it answers. It gives up once the timeout passes
		// with no tabs read.
		while (true){
			try {
				tabs = getTabs();
				break;
			} catch (Exception e) {
				Thread.sleep(350);
				if (System.currentTimeMillis() - start > timeout){
					_log.error("failed to get tabs",e);
					if(tabs == null || tabs.length == 0)
						throw new RuntimeException("failed to get tabs from browser");
					break;
				}
			}
		}
		start = System.currentTimeMillis(); // reset timer
		// Tabs are probed from the last entry backwards, and the first foreground one wins.
		int i = tabs.length;
		ExperiWebSocketClient wsTemp = ws;
		do {
			i--;
			try {
				wsTemp = initTab(tabs[i]);
			} catch (Exception e) {
				_log.error("failed to init chrome tab " + i, e);
				continue;
			}
			// The expression yields "false" only when the page is visible, so a hidden tab, a
			// timeout or any error all count as not active.
			if (isTabActive(timeout, wsTemp)){
				registerNewWebsocketClient(wsTemp);
				activeTab.set(tabs[i]);
				currentTab.set(tabs[i]);
				activeTabMode.set(true);
				break;
			} else {
				// initTab may hand back the current ws itself, which must stay open; only a
				// freshly opened probe client is closed.
				if (wsTemp != null && !wsTemp.equals(ws)){
					wsTemp.close();
					try {Thread.sleep(50);} catch (InterruptedException e){}
				}
			}
		} while (i>0);
		pageLoadingMode.set(false);
		// With no foreground tab found, this fails only when nothing was connected before and not
		// locked; otherwise the previous ws is kept.
		if (activeTab.get() != null)
			_log.debug("Tab (" + (i + 1) + ") with id = " + activeTab.get().getId() + " is active. Action took: " + (System.currentTimeMillis() - start) + "ms");
		else if (activeTabMode.get() && ws == null){
			_log.error("Could not detect active tab in browser");
			throw new RuntimeException("Could not detect the active tab in browser given this page loading timeout = " + timeout);
		}
	}

	/**
	 * Only registers the new web socket client if it is different from the previous one
	 */
	private void registerNewWebsocketClient(ExperiWebSocketClient newWS) {
		if (ws!=null){
			if (ws.equals(newWS))
				return;
			// Domains are disabled on the old client before it closes, and enabled on the new one,
			// so events such as Page.frameStoppedLoading come only from the tab in use.
			unregisterPageListener();
			ws.close();
			try {Thread.sleep(50);} catch (InterruptedException e){}
		}
		this.ws = newWS;
		registerPageListener();
	}
	
	public int getPort() { return port; }
	
	/**
	 * Evaluates whether current Chrome Tab is active or not...
	 *
	 * @return true if current tab is the active one in browser
	 */
	public boolean isCurrentTabActive(long timeout) {
		return isTabActive(timeout, ws);
	}
	
	@SuppressWarnings("deprecation")
	private boolean isTabActive(long timeout, ExperiWebSocketClient wsTemp) {
		try {
			if (wsTemp == null){
				return false;
			}
			Message message = new Message();
			message.setId(jsId.addAndGet(10));
			message.setMethod("Runtime.evaluate");
			message.addParams("expression", "result = document.hidden || document.webkitHidden"); // chrome
			Gson gson = new Gson();

			// Cleared before sending so that a reply arriving right after send is not wiped out.
			// jsEnded and jsResponse are shared, so only one evaluation can be waited on at a
			// time.
			jsEnded.set(false);
			wsTemp.send(gson.toJson(message));

			// Wait for response
			long startTime = System.currentTimeMillis();
			while (!jsEnded.get()) {
				if (System.currentTimeMillis() - startTime > timeout) {
					_log.warn("The operation was timed-out after " + (System.currentTimeMillis() - startTime) + "ms");
					return false;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
			}
			
			String result = jsResponse.result.result.value;
			return (result != null && result.equalsIgnoreCase("false"));
			
		} catch(WebsocketNotConnectedException wsnce){
			return false; // in case of switching to another tab, previous one has been closed
		} catch (Exception wsExc) {
			_log.error("Failed to check whether current tab is active ", wsExc);
			return false;
		}
		
	}
	
	public void navigate(String url) {
		// As in executeJavaScript, a tab locked by switchToTab is kept.
		if (ws == null || activeTabMode.get())
			initActiveTabIfNeeded();
		
		Message message = new Message();
		message.setId(2);
		message.setMethod("Page.navigate");
		message.addParams("url", url);
		Gson gson = new Gson();
		
		// Reset flags
		pageLoadingMode.set(true);
		pageLoaded.set(false);

		// Send command
		ws.send(gson.toJson(message));
	}

	/**
	 * executes JavaScript on the browser
	 * @param script
	 * @param timeout in millis
	 * @return the evaluated value, or null on timeout
	 */
	public String executeJavaScript(String script, long timeout) {
		// When locked on a tab by switchToTab (activeTabMode false) with a live client, foreground
		// detection is skipped so the locked tab is kept.
		if (ws == null || activeTabMode.get())
			initActiveTabIfNeeded();
		
		Message message = new Message();
		message.setId(jsId.addAndGet(10));
		message.setMethod("Runtime.evaluate");
		message.addParams("expression", script);
		Gson gson = new Gson();

		jsEnded.set(false);
		ws.send(gson.toJson(message));

		// Wait for response
		long startTime = System.currentTimeMillis();
		while (!jsEnded.get()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
			if (System.currentTimeMillis() - startTime > timeout) {
				return null;
			}
		}
		
		// Returns what the reply to this request carried.
		return jsResponse.result.result.value;
	}

	/**
	 * return current id of the active tab in the browser;
	 * returns empty string in case of an error
	 */
	public String getActiveTabId() {
		try {
			return getActiveTab().getId();
		} catch (Exception ex) {
			_log.error("Cannot get active tab", ex);
			return "";
		}
	}

	/**
	 * return current list of Ids of open tabs in the browser
	 */
	public List<String> getTabIdList() {
		try {
			Tab[] tArray = getTabs();
			List<String> list = new ArrayList(tArray.length);
			for (Tab tab : tArray) {
				list.add(tab.getId());
			}
			return list;
		} catch (Exception ex) {
			_log.error("Cannot get tab list", ex);
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * switches to browser tab
	 */
	public boolean switchToTab(String id) {
		try {
				Tab[] tabArray = getTabs();
				for (Tab tab : tabArray) {
					if (tab.getId().equals(id)) {
						ExperiWebSocketClient wsTemp = initTab(tab);
						// additional check whether this tab is in the foreground
						if (isTabActive(timeout, wsTemp)) {
							activeTab.set(tab);
							activeTabMode.set(true);
						} else {
							// The lock holds even when the tab is in the background, so later
							// calls stop re-detecting the active tab.
							activeTabMode.set(false); // regardless, we are requested to lock on the current tab
						}
						registerNewWebsocketClient(wsTemp);
						currentTab.set(tab);
						return true;
					}
				}
				_log.error("Wrong tab Id: " + id + ". Not currently found in open tabs.");
		} catch(IOException ec) {
			_log.error("Could not get tabs list",ec);
		} catch (Exception ex) {
				_log.error("Failed to initTab", ex);
		}
		return false;
	}

	private void initActiveTabIfNeeded() {
		// check whether the page is still in focus
		if (!isCurrentTabActive(timeout)){ // try to init page again
			try {
				// Re-detection gets twice the normal timeout; a failure is only logged and the old
				// client stays in use.
				initActiveTab(2 * timeout);
			} catch (Exception e) {
				_log.warn("Failed to re-init page on current tab");
			}
		}
	}

	public boolean waitForPageToLoad(long timeout) {
		// Returns true at once unless navigate was called since the last tab detection.
		if (!pageLoadingMode.get())
			return true;
		long startTime = System.currentTimeMillis();
		while(!pageLoaded.get()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			if(System.currentTimeMillis()-startTime>timeout) {
				_log.warn("Page loading was timedout at " + System.currentTimeMillis()/1000 + "s");
				return false;
			}
		}
		return true;
	}

	public void close() {
		_log.info("Closing all chrome connections");
		if(ws!=null) {
			unregisterPageListener();
			ws.close();
		}
		
		if(httpclient!=null) {
			
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Restores automatic tab detection for any later use, on a new connection: initTab would
		// hand back the closed one for the current tab.
		activeTabMode.set(true);
		currentTab.set(null);
	}	
	
	/**
	 * Routes the HTTP connection to the debugging port through the supplied SocketChannelFactory
	 * instead of a plain socket connect.
	 */
	private static class HttpClientDelegateSocketFactory implements ConnectionSocketFactory {
		private SocketChannelFactory socketFactory;
		public HttpClientDelegateSocketFactory(SocketChannelFactory socketFactory) {
			this.socketFactory = socketFactory;
		}
		public Socket createSocket(final HttpContext context) throws IOException {
			return new Socket();
		}
		
		@Override
		public Socket connectSocket(int connectTimeout,
				Socket socket,
				HttpHost host, 
				InetSocketAddress remoteAddress,
				InetSocketAddress localAddress,
				HttpContext context) throws IOException {	
			
			Socket sock = socket != null ? socket: createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			try {
				socketFactory.connectSocket(
							           sock, 
							           remoteAddress.getAddress(), 
							           remoteAddress.getPort(), 
							           connectTimeout);
			} catch (IOException ex) {
				// The socket is closed before the error is rethrown, so a failed connect does not
				// leave it open.
				try {
					sock.close();
				} catch (IOException ignore) {
				}
				throw ex;
			}
			return sock;
			
		}
	    
	}
	
	private ExperiWebSocketClient initTab(Tab usedTab) throws Exception {
		
		if(usedTab==null)
			throw new RuntimeException("Invalid tab");
		// Reuses the open client when the tab is already the current one; callers must not close
		// the returned client in that case.
		if(currentTab.get()!=null && ws!=null && usedTab.getId().equals(currentTab.get().getId())) {
			_log.debug("Tab has already been initialized");
			return ws;
		}
		
		String wsUrl = usedTab.webSocketDebuggerUrl;
		if(wsUrl==null) {
			throw new RuntimeException("Failed to receive data from current tab. Current tab might not be in focus");
		}
		
		ExperiWebSocketClient wsTemp = new ExperiWebSocketClient(new URI(wsUrl), new Draft_17(), socketFactory) {
			@Override
			public void onMessage(String message) {
				Gson gson = new Gson();
				try {
					Message m = gson.fromJson(message, Message.class);
					// Sets pageLoaded, which waitForPageToLoad polls. The event arrives only after
					// Page.enable has been sent on this client.
					if (m.method!=null && m.method.contains("Page.frameStoppedLoading")) {
						_log.trace("Page was loaded at  " + (System.currentTimeMillis()/1000) + "s");
						pageLoaded.set(true);
					}
					if(m.id==jsId.get()) {
						jsResponse = m;
						jsEnded.set(true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onOpen(ServerHandshake handshake) {}

			@Override
			public void onClose(int code, String reason, boolean remote) {}
			
			@Override
			public void onError(Exception ex) {
				System.out.println("Exception occured ...\n" + ex + "\n");
				ex.printStackTrace();
			}
		};
		wsTemp.connectBlocking();
		return wsTemp;
	}
	
	// to get all tabs (primary tab is fine)
	private Tab[] getTabs() throws IOException, ClientProtocolException {
		HttpClientDelegateSocketFactory delegateSocketFactory = new HttpClientDelegateSocketFactory(socketFactory);
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
        .register("http", delegateSocketFactory)
        .build();

		HttpClientConnectionManager manager  = new BasicHttpClientConnectionManager(socketFactoryRegistry);
		// The client of the previous call is closed with its connection before it is replaced.
		if (httpclient != null) httpclient.close();
		httpclient = HttpClients.custom().setConnectionManager(manager).build();

		HttpGet httpGet = new HttpGet("http://" + host + ":" + port + "/json");
		CloseableHttpResponse response= httpclient.execute(httpGet);
		System.out.println(response.getStatusLine());
		HttpEntity entity = response.getEntity();
		StringWriter writer = new StringWriter();
		IOUtils.copy(entity.getContent(), writer, "UTF8");
		return Tab.provide(writer.toString());
}
	
	/**
	 * Enables the domains whose events this client listens to. The ids here do not clash with
	 * MSG_ID.
	 */
	private void registerPageListener() {
		ws.send("{\"id\": 5, \"method\": \"Page.enable\"}");
		ws.send("{\"id\": 6, \"method\": \"Runtime.enable\"}");
		ws.send("{\"id\": 7, \"method\": \"Console.enable\"}");
		ws.send("{\"id\": 8, \"method\": \"Debugger.enable\"}");
	}
	
	private void unregisterPageListener() {
		try {
			ws.send("{\"id\": 5, \"method\": \"Page.disable\"}");
			ws.send("{\"id\": 6, \"method\": \"Runtime.disable\"}");
			ws.send("{\"id\": 7, \"method\": \"Console.disable\"}");
			ws.send("{\"id\": 8, \"method\": \"Debugger.disable\"}");
		} catch (Exception ec) {}
	}
	
}
