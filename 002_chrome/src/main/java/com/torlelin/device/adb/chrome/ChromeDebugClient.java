/*
 * Drives one browser tab over the Chrome DevTools remote debugging protocol. The constructor calls
 * init, which reads the tab list from /json over HTTP, opens a WebSocket to the first tab's
 * debugger URL and enables four protocol domains. navigate and executeJavaScript first probe the
 * page with isVisiblePage and reconnect when the probe fails, then send JSON messages. Replies are
 * handled in onMessage, which sets the pageLoaded, jsEnded and jsResponse fields that the calling
 * thread polls in waitForPageToLoad, executeJavaScript and isVisiblePage.
 */
package com.torlelin.device.adb.chrome;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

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
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class ChromeDebugClient {
    /**
     * The defaults are always replaced by the constructor's arguments.
     */
    private  int port = 9222 ;

    private  String host = "localhost";

    /**
     * Shared by the WebSocket client and by the HTTP client that getTabs builds, so both kinds of
     * connection are opened through it.
     */
    private SocketChannelFactory socketFactory;

    private ExperiWebSocketClient ws = null;

    private CloseableHttpClient httpclient = null;

	/**
	 * Set by onMessage on a Page.frameStoppedLoading event; cleared by waitForPageToLoad,
	 * executeJavaScript and isVisiblePage.
	 */
	private boolean pageLoaded = false;
	
	private boolean jsEnded = false;

	// Id of the latest Runtime.evaluate request: 14, 24 and so on, apart from the ids 2 and 5 to 8
	private volatile int jsId = 4;
	
	/**
	 * Holds the latest reply whose id matched jsId; it is read only after jsEnded has turned true.
	 */
	private Message jsResponse = null;

	/**
	 * Connects at once, so construction throws when the browser lists no tabs or the WebSocket
	 * cannot be opened.
	 */
	public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory) throws Exception {
        this.port = port;
        this.host = host;
        this.socketFactory = socketFactory;
        init();
    }
	
    /**
     * Uses the fixed id 2 and does not wait for the load; call waitForPageToLoad afterwards, since
     * that method clears pageLoaded on entry and so ignores a load event that came before it.
     */
    public void navigate(String url) {
    	initPageIfNeeded();
        Message message = new Message();
        message.setId(2);
        message.setMethod("Page.navigate");
        message.addParams("url", url);
        Gson gson = new Gson();
        ws.send(gson.toJson(message));
    }

    /**
     * Returns the evaluation's value as a string, or null when no matching reply arrives within
     * timeout milliseconds.
     */
    public String executeJavaScript(String script, long timeout) {
    	initPageIfNeeded();
        Message message = new Message();
        // Right after construction jsId is 4, so the visibility probe in initPageIfNeeded takes 14
        // and this request takes 24.
        message.setId(jsId += 10);
        message.setMethod("Runtime.evaluate");
        message.addParams("expression", script);
        Gson gson = new Gson();
    	// The flag is cleared before sending, so only a reply that arrives after this call can end
    	// the wait. Each evaluation, isVisiblePage's too, takes a new id.
    	jsEnded = false;
        ws.send(gson.toJson(message));
		long startTime = System.currentTimeMillis();
		while (!jsEnded) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException ignored) {
			}
			// The check follows the sleep, so even a timeout of 0 waits one 20 ms round before
			// returning null.
			if (System.currentTimeMillis() - startTime > timeout) {
				return null;
			}
		}
		pageLoaded = false;
		return jsResponse.result.result.value;
    }

	/**
	 * A probe that fails or times out after 500 ms leads to disabling the domains on the old
	 * socket and reconnecting through init; a reconnect failure is only printed, and the caller
	 * goes on with the current socket.
	 */
	private void initPageIfNeeded() {
		if (!isVisiblePage(500)) {
			 try {
		    	 unregisterPageListener();
				 init();
			} catch (Exception e) {
				 e.printStackTrace();
			}
		}
	}

	/**
	 * Polls every 100 ms and returns false after timeout milliseconds; on success the flag is
	 * cleared again so the next wait needs a new load event.
	 */
	public boolean waitForPageToLoad(long timeout) {
		pageLoaded = false;
		long startTime = System.currentTimeMillis();
		while (!pageLoaded) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignored) {
			}
			if (System.currentTimeMillis() - startTime > timeout) {
				return false;
			}
		}
		pageLoaded = false;
		return true;
	}

    /**
     * Disables the domains before closing the socket, then closes the HTTP client; either step is
     * skipped when its object was never created.
     */
    public void close() {
    	if (ws != null){
    		unregisterPageListener();
    		ws.close();
    	}
    	if (httpclient != null){
    		try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
	/**
	 * Lets Apache HttpClient open plain sockets whose connect step is handed to the
	 * SocketChannelFactory.
	 */
	private static class HttpClientDelegateSocketFactory
			implements ConnectionSocketFactory {

		private SocketChannelFactory socketFactory;
			
		public HttpClientDelegateSocketFactory(SocketChannelFactory socketFactory) {
			this.socketFactory = socketFactory;
		}

		@Override
		public Socket createSocket(final HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(
				final int connectTimeout,
				final Socket socket,
				final HttpHost host,
				final InetSocketAddress remoteAddress,
				final InetSocketAddress localAddress,
				final HttpContext context) throws IOException {
			// HttpClient may pass in a socket it already made; only a null one is replaced by a
			// new unconnected socket.
			Socket sock = socket != null? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			try {
				// On a failed connect the socket is closed before the exception is rethrown, so it
				// is not left open.
				socketFactory.connectSocket(sock, remoteAddress.getAddress(), remoteAddress.getPort(), connectTimeout);
			} catch (IOException ex) {
				try {
					sock.close();
				} catch (IOException ignore) {}
				throw ex;
			}
			return sock;
		}

	}        
    
    /**
     * Also serves as the reconnect path: the old socket is closed and, after a 50 ms pause, a new
     * one is opened to whatever tab is first in the list at that moment.
     */
    private void init() throws Exception {
    	if (ws != null){
    		ws.close();
            try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
    	}

        Tab[] tabs = getTabs();
        if (tabs == null || tabs.length == 0) {
            throw new RuntimeException("No tabs open in browser");
        }
        
        
        // TODO: add logic to detect the correct tab. For now, just use tab[0].
        final Tab usedTab = tabs[0];
        final String wsUrl = usedTab.webSocketDebuggerUrl;
		ws = new ExperiWebSocketClient(new URI(wsUrl), new Draft_17(), socketFactory) {

            @Override
            public void onOpen(ServerHandshake handshakedata) {
            }

            @Override
            public void onMessage(String message) {
            	Gson gson = new Gson();
                try {
					Message m  = gson.fromJson(message, Message.class);
					// Matched with contains, so any method name holding this text marks the page
					// as loaded.
					if (m.method != null && m.method.contains("Page.frameStoppedLoading")) {
						pageLoaded = true;
					} 
					// only the reply to the latest Runtime.evaluate request counts
					if (m.id == jsId) {
						jsResponse = m;
						jsEnded = true;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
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
       // Blocks until the handshake ends, which registerPageListener needs before it can send.
       ws.connectBlocking();
       registerPageListener();
    }

    /**
     * Each call does one GET on host:port/json and prints the status line before reading the body.
     */
    private Tab[] getTabs() throws IOException, ClientProtocolException {
    	HttpClientDelegateSocketFactory delegateSocketFactory = new HttpClientDelegateSocketFactory(this.socketFactory);
    	// Only the "http" scheme is registered, so /json requests go through the given
    	// SocketChannelFactory. This replaces httpclient on every call, closing the one before.
    	Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                .<ConnectionSocketFactory>create()
                .register("http", delegateSocketFactory)
                .build();
    	HttpClientConnectionManager manager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
    	if (httpclient != null) httpclient.close();
    	httpclient = HttpClients.custom().setConnectionManager(manager).build();
    	
        HttpGet httpGet = new HttpGet("http://" + host + ":" + port + "/json");
        CloseableHttpResponse response = httpclient.execute(httpGet);
        
        System.out.println(response.getStatusLine());
        HttpEntity entity = response.getEntity();
        StringWriter writer = new StringWriter();
        // The whole body is read as UTF-8 text and given to Tab.provide.
        IOUtils.copy(entity.getContent(), writer, "UTF8");
        return Tab.provide(writer.toString());
    }
    
    private void registerPageListener() {
    	// Ids 5 to 8 are kept apart from the evaluation ids, so these replies never look like a
    	// Runtime.evaluate result. Sending needs an open socket, so this must run after
    	// connectBlocking.
    	ws.send("{\"id\": 5, \"method\": \"Page.enable\"}");
    	ws.send("{\"id\": 6, \"method\": \"Runtime.enable\"}");
    	ws.send("{\"id\": 7, \"method\": \"Console.enable\"}");
    	ws.send("{\"id\": 8, \"method\": \"Debugger.enable\"}");
    }
    
    /**
     * Exceptions are swallowed so that a socket that is already broken does not stop init or close
     * from going on.
     */
    private void unregisterPageListener() {
    	try {
	    	ws.send("{\"id\": 5, \"method\": \"Page.disable\"}");
	    	ws.send("{\"id\": 6, \"method\": \"Runtime.disable\"}");
	    	ws.send("{\"id\": 7, \"method\": \"Console.disable\"}");
	    	ws.send("{\"id\": 8, \"method\": \"Debugger.disable\"}");
    	}catch (Exception e){
    	}
    }
    
    /**
     * Asks the page whether document.webkitVisibilityState is "visible"; a timeout or any
     * exception counts as not visible.
     */
    private boolean isVisiblePage(long timeout){
    	try {
    		Message message = new Message();
			message.setId(jsId += 10);
			message.setMethod("Runtime.evaluate");
			message.addParams("expression", "result = document.webkitVisibilityState == \"visible\"");
			Gson gson = new Gson();
			jsEnded = false;
			ws.send(gson.toJson(message));
			long startTime = System.currentTimeMillis();
			while (!jsEnded) {
				// The check comes before the sleep, so a timeout of 0 returns false at once,
				// because jsEnded was just cleared.
				if (System.currentTimeMillis() - startTime > timeout) {
					return false;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException ignored) {
				}
			}
			pageLoaded = false;
			String result = jsResponse.result.result.value;
			// Only the text "true", in any letter case, counts as visible; a null value gives
			// false.
			return result != null && result.equalsIgnoreCase("true");
    	} catch (Exception wsExc){
    		return false;
    	}
    }
}
