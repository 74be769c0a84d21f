/*
 * Drives a Chrome tab through the DevTools remote debugging protocol. The constructor gets the tab
 * list with an HTTP GET of /json, routed through the given SocketChannelFactory. It then walks the
 * list from the last entry, opening a websocket to each tab and asking whether its document is
 * visible, and stops at the first visible one or, if none is, at the first entry. Requests go out
 * as JSON messages over that socket, and the websocket's callback thread answers them by setting
 * jsResponse and the jsEnded and pageLoaded flags, which caller threads poll. Each navigate or
 * executeJavaScript call first re-checks visibility and selects a tab again when the check fails.
 */
package com.torlelin.device.adb.chrome;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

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
	private Tab activeTab;
	private int port = 9222;
	private String host = "localhost";
	private SocketChannelFactory socketFactory;
	/**
	 * initTab replaces this for each tab it tries, so after getActiveTab it belongs to the tab
	 * that was returned.
	 */
	private ExperiWebSocketClient ws = null;
	private CloseableHttpClient httpclient =  null;
    /**
     * The websocket thread sets this when a Page.frameStoppedLoading event arrives, and
     * waitForPageToLoad polls it.
     */
    private AtomicBoolean pageLoaded = new AtomicBoolean(false);
    /**
     * The websocket thread sets this when the reply whose id equals jsId arrives, and
     * isCurrentTabActive and executeJavaScript poll it.
     */
    private AtomicBoolean jsEnded = new AtomicBoolean(false);
    // Id of the latest Runtime.evaluate request: 14, 24 and so on, apart from the ids 2 and 5 to 8
    private AtomicInteger jsId = new AtomicInteger(4);
    private Message jsResponse = null;
    /**
     * Poll limit in ms for the visibility check that getActiveTab and initPageIfNeeded run.
     */
    private long timeout = 5000;

	private static Logger _log = Logger.getLogger(ChromeDebugClient.class);

    /*
     * uses the default timeout of 5000ms
     */
	@Deprecated
	public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory) throws Exception {
		this(host, port, socketFactory, 5000L);
	}
	
	/**
	 * Connects while being constructed, so this throws unless getActiveTab finds a tab.
	 */
	public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory, long timeout) throws Exception {
		this.port=port;
		this.host=host;
		this.socketFactory = socketFactory;
		this.timeout = timeout;
		
		activeTab = getActiveTab();
	}
	
	private Tab getActiveTab() throws Exception {
		Tab[] tabs = null;
		Tab tab = null;
		long start = System.currentTimeMillis();

		// getTabs is retried every 200 ms; once 15000 ms have passed since the first try, the loop
		// stops with tabs still null and the check below throws.
		do {
			try {
				tabs = getTabs();
				break;
			}
			catch (Exception e) {
				_log.error("failed to get tabs",e);
				Thread.sleep(200);
				if (System.currentTimeMillis() - start < 15000) {
					continue; //try again 
				}
				else {
					break;
				}
			}
		}while(true);

		if (tabs == null || tabs.length == 0) {
			throw new RuntimeException("No open tabs in browser");
		}

		start = System.currentTimeMillis();

		// Tabs are tried from the last entry down, and a failed initTab or a hidden or timed-out
		// tab moves on to the next one. With three tabs and none visible, it tries indexes 2, 1
		// and 0 and returns tabs[0] whatever its state.
		int i = tabs.length;
		do {
			i--;
			tab = tabs[i];

			try {
				initTab(tab);

			}
			catch (Exception e) {
                _log.error("failed to init chrome tab " + i, e);
                continue;
            }
            if (isCurrentTabActive(timeout)){
                 break;
            } else {
                 continue;
            }
        } while (i>0);
		
		_log.error("Tab (" + (i+1) + ") is active. Action took: " +  (System.currentTimeMillis()-start) + "ms");
		
		// The listener domains are enabled only on the socket left open, which is the returned
		// tab's.
		registerPageListener();

		return tab;
	}

	public int getPort() {
		return port;
	}

    /*
     * return true if current tab is active, otherwise false
     */
	public boolean isCurrentTabActive(long timeout) {
		try {
			// A visible tab makes the expression yield "false", which returns true; "true", a
			// missing value, a timeout or an unconnected socket all give false.
			Message m = new Message();
			m.setId(jsId.addAndGet(10));
			m.setMethod("Runtime.evaluate");
			m.addParams("expression", "result = document.hidden || document.webkitHidden");

			Gson gson = new Gson();

			// Cleared before sending so that an earlier reply is not taken as the answer to this
			// probe.
			jsEnded.set(false);
			ws.send(gson.toJson(m));
			
			long startTime = System.currentTimeMillis();
			// Polls every 10 ms, and the timeout check runs before each sleep.
			while(true)
			{
				if (jsEnded.get() == true)
				{
					break;
				}

				if (System.currentTimeMillis() - startTime > timeout)
				{
					_log.warn("The operation was timed-out after " + (System.currentTimeMillis() - startTime) + "ms");
					return false;
				}

				try { Thread.sleep(10);  } catch (InterruptedException e) {}
			}

            pageLoaded.set(false);


            String result = jsResponse.result.result.value;
            return (result != null && result.equalsIgnoreCase("false"));
		}
		catch (WebsocketNotConnectedException wsnce){
			return false;
		}
		catch (Exception wsExc){
			_log.error("Failed to check whether current tab is active ", wsExc);
		}
        return false;

	}

	public void navigate(String url) {
	    // active tab detection and connection refresh run on each navigate/exec js request
        initPageIfNeeded();
		Message m = new Message();
		// The fixed id 2 never equals jsId, so no caller waits for the navigation reply and this
		// returns as soon as the message is sent.
		m.setId(2);
		m.setMethod("Page.navigate");
		m.addParams("url", url);

		Gson gson = new Gson();
		
		ws.send(gson.toJson(m));
	}

	/**
	 * Returns the string value of the evaluation, or null if no reply with the current jsId
	 * arrives within timeout ms.
	 */
	public String executeJavaScript(String script, long timeout) {
        initPageIfNeeded();
		Message m = new Message();
		m.setId(jsId.addAndGet(10));
		m.setMethod("Runtime.evaluate");
		m.addParams("expression", script);

		Gson gson = new Gson();

		jsEnded.set(false); // to indicate that JS operation ended
		ws.send(gson.toJson(m));

		// Block ONLY until operation ends or timeout occurs
		long startTime = System.currentTimeMillis();
		while(true)
		{
			if (jsEnded.get() == true) //it will be true when websocket will received relevant response
			{
				break;
			}

			try {
				// The sleep comes before the timeout check, so the wait can run one 20 ms step
				// past timeout.
				Thread.sleep(20);
			} catch (InterruptedException e) {}

			if (System.currentTimeMillis() - startTime > timeout)
			{
				return null;
			}
		}

		pageLoaded.set(false);

		return jsResponse.result.result.value;
	}

	/*
	 * Will verify if there is a need to re-initialize the active tab & webSocket connection
	 */
	private void initPageIfNeeded() {
        // Each call costs one visibility round trip on the current socket. Only when that fails
        // are the old domains disabled and the tab list scanned again, which reconnects. A failure
        // there is only logged, and ws stays as the scan last left it.
        if (!isCurrentTabActive(timeout)) {
            try {
                unregisterPageListener();
                activeTab = getActiveTab();
            } catch (Exception e) {
                _log.error("Failed to init page on current tab", e);
            }
        }
	}

	public boolean waitForPageToLoad(long timeout) {
		// Cleared first, so only a frameStoppedLoading event that arrives after this call ends the
		// wait; the flag is polled every 100 ms.
		pageLoaded.set(false);
		long startTime = System.currentTimeMillis();
		while(true)
		{
			if (pageLoaded.get() == true)
			{
				break;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}

			if (System.currentTimeMillis() - startTime > timeout)
			{
				return false;
			}
		}
		// Cleared again so the next wait needs a fresh event.
		pageLoaded.set(false);
		return true;
	}

	public void close() {
		// Domains are disabled before the socket closes; httpclient is the last client built by
		// getTabs.
		if (ws != null) {
		    unregisterPageListener();
			ws.close();
		}
		if (httpclient != null)
		{
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lets Apache HttpClient open its http connections through the SocketChannelFactory: it hands
	 * out unconnected sockets and has the factory connect them.
	 */
	private static class HttpClientDelegateSocketFactory implements
			ConnectionSocketFactory {

		private SocketChannelFactory socketFactory;

		public HttpClientDelegateSocketFactory(SocketChannelFactory sf) {
			socketFactory = sf;
		}

		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket,
				HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context)
				throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			// If the connect fails, the socket is closed before the exception goes on, so no
			// half-open socket is handed back.
			try {
				socketFactory.connectSocket(sock,
						remoteAddress.getAddress(), remoteAddress.getPort(),
						connectTimeout);
			} catch (IOException ex) {
				try {
					sock.close();
				} catch (IOException e) {
				}
				throw ex;
			}
			return sock;
		}
	}

	private void initTab(Tab usedTab) throws Exception {
		if (usedTab == null) {
			throw new RuntimeException("Invalid tab");
		}

		// Only one websocket is kept, so the previous tab's socket is closed before the next one
		// opens.
		if (ws != null) {
			ws.close();

			// short delay after closing the websocket before a new one is opened
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }

		final String wsUrl = usedTab.webSocketDebuggerUrl;
		
		if (wsUrl == null) {
			throw new RuntimeException(
					"Failed to receive data from current tab. Current tab might not be in focus");
		}

		// The callbacks of this subclass run on the websocket's own thread and pass results to
		// caller threads through the shared fields.
		ws = new ExperiWebSocketClient(new URI(wsUrl), new Draft_17(),
				socketFactory) {
			@Override
			public void onMessage(String message) {	
				Gson gson = new Gson();

				try {
					Message m = gson.fromJson(message, Message.class);
					
					if ( m.method != null && m.method.contains("Page.frameStoppedLoading") )
					{
						pageLoaded.set(true);
					}
					
					// Only the reply to the latest request from isCurrentTabActive or
					// executeJavaScript is kept, so a late reply to an earlier one ends no wait.
					if (m.id == jsId.get())
					{
						// jsResponse is stored before jsEnded is set, so a poller that sees the
						// flag reads this reply.
						jsResponse = m;
						jsEnded.set(true);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
				System.out.println("Exception occured ...\n" + ex + "\n");

				ex.printStackTrace();
			}
		};

		// Blocks until the handshake finishes, so the sends that follow find the socket open.
		ws.connectBlocking();
	}

	private Tab[] getTabs() throws IOException, ClientProtocolException {
		HttpClientDelegateSocketFactory delegateFactory = new HttpClientDelegateSocketFactory(
				socketFactory);

		// Only the http scheme is registered, so the /json request must be plain HTTP through the
		// delegate factory.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
				.<ConnectionSocketFactory> create().register("http", delegateFactory)
				.build();

		HttpClientConnectionManager m = new BasicHttpClientConnectionManager(
				socketFactoryRegistry);

		// Each call builds a new client and replaces the field, closing the one before, so close()
		// is left with only the most recent one.
		if (httpclient != null) httpclient.close();
		httpclient = HttpClients.custom()
				.setConnectionManager(m).build();
		
		
		// The response body is read as UTF-8 into a string and handed to Tab.provide.
		HttpGet httpGet = new HttpGet("http://" + host + ":" + port + "/json");
		CloseableHttpResponse response = httpclient.execute(httpGet);
		System.out.println(response.getStatusLine());

		HttpEntity entity = response.getEntity();

		StringWriter s = new StringWriter();
			
		IOUtils.copy( entity.getContent(), s, "UTF8");

		return Tab.provide( s.toString() );
	}
	
	private void registerPageListener() {
		// Ids 5 to 8 differ from 2 and the evaluation ids, so their replies are never taken as
		// script results.
		ws.send("{\"id\": 5, \"method\": \"Page.enable\"}");
		// Page.enable is what makes Chrome send the Page.frameStoppedLoading events that
		// waitForPageToLoad depends on.
		ws.send("{\"id\": 6, \"method\": \"Runtime.enable\"}");
		ws.send("{\"id\": 7, \"method\": \"Console.enable\"}");
		ws.send("{\"id\": 8, \"method\": \"Debugger.enable\"}");
	}

	private void unregisterPageListener() {
	    // Send failures are swallowed, for example on a socket that is already closed, so tab
	    // selection and close() carry on.
	    try{
            ws.send("{\"id\": 5, \"method\": \"Page.disable\"}");
            ws.send("{\"id\": 6, \"method\": \"Runtime.disable\"}");
            ws.send("{\"id\": 7, \"method\": \"Console.disable\"}");
            ws.send("{\"id\": 8, \"method\": \"Debugger.disable\"}");
        }catch (Exception e){
        }
	}
}
