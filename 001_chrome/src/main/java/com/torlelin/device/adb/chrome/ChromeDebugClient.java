/*
 * Drives a Chrome browser through its remote debugging protocol. getTabs fetches the tab list as
 * JSON from host:port/json, using an HTTP client whose sockets come from socketFactory. initTab
 * opens a WebSocket to one tab. The class then sends JSON commands over that socket, such as
 * Page.navigate and Runtime.evaluate. A tab counts as active when evaluating document.hidden in it
 * gives false. The anonymous client's onMessage, running on the socket thread, writes the shared
 * jsResponse, jsEnded and pageLoaded fields, and the calling methods poll them until they change
 * or their timeout runs out.
 */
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

public class ChromeDebugClient{
	/**
	 * Runtime.evaluate calls take the ids MSG_ID + 10, MSG_ID + 20 and so on, so a late reply to one
	 * cannot end the wait of the next; onMessage treats only a reply with the latest id as the
	 * script result. The steps of 10 keep them apart from the ids 2 and 5 to 8 used for other
	 * commands, or their replies would end a pending evaluation early.
	 */
	public static int MSG_ID=4;
	private AtomicInteger jsId = new AtomicInteger(MSG_ID);
	/**
	 * Last tab that initActiveTab found visible; getActiveTabId reports its id.
	 */
	private AtomicReference<Tab> activeTab= new AtomicReference<Tab>(null);
    /**
     * Tab whose connection ws holds; initTab compares ids with it to reuse ws instead of opening a
     * second socket.
     */
    private AtomicReference<Tab> currentTab= new AtomicReference<Tab>(null);
	private int port = 9222;
	private String host="localhost";
	private SocketChannelFactory socketFactory;
	
	private ExperiWebSocketClient ws = null;
	private CloseableHttpClient httpclient=null;
	/**
	 * Set by onMessage on a Page.frameStoppedLoading event and cleared by the waiting methods, so
	 * each wait needs a fresh event.
	 */
	private AtomicBoolean pageLoaded = new AtomicBoolean(false);
	
	private AtomicBoolean jsEnded = new AtomicBoolean(false);
	/**
	 * Written by onMessage before jsEnded is set, so a poller that sees jsEnded true reads the
	 * matching reply.
	 */
	private Message jsResponse=null;
	/**
	 * Default wait in milliseconds for probing tabs and fetching the tab list.
	 */
	private long timeout = 5000;
	
	private static Logger _log = Logger.getLogger(ChromeDebugClient.class);
	
	/**
	 * True while calls follow whichever tab is visible; switchToTab sets it false to pin a hidden
	 * tab.
	 */
	private AtomicBoolean activeTabMode = new AtomicBoolean(true);

	@Deprecated
	public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory) throws Exception{
		this(host, port, socketFactory, 5000);
	}
	
	/**
	 * Finds the visible tab at once, so construction throws a RuntimeException when no tabs are
	 * listed or none is detected as visible within timeout.
	 */
	public ChromeDebugClient(String host, int port, SocketChannelFactory socketFactory, long timeout) throws Exception{
		this.port=port;
		this.host=host;
		this.socketFactory=socketFactory;
		this.timeout = timeout;
		
	 	initActiveTab(timeout);
	}
	
	
	/**
	 * Re-runs detection only when the tab on ws no longer reports itself visible.
	 */
	private Tab getActiveTab() throws Exception{
		if(!isCurrentTabActive(timeout)){
			initActiveTab(timeout);
		}
		
		return activeTab.get();
	}
	
	/**
	 * Retries the tab list every 200 ms until timeout, then probes tabs from last to first until
	 * one is visible. Each probe may wait up to timeout, so three tabs at 5000 ms can take about
	 * 15 s.
	 */
	private void initActiveTab(long timeout) throws InterruptedException{
		Tab tabs[] = null;
		long start = System.currentTimeMillis();
		while (true) {
			try {
				tabs = getTabs();
			} catch (Exception e) {
				_log.error("failed to get tabs", e);
				Thread.sleep(200);
				// Once the deadline passes, tabs is still null and falls into the "No open tabs"
				// error below.
				if(System.currentTimeMillis() - start < timeout) continue;
			}
			// An empty list fails at once, without waiting for the timeout.
			if(tabs == null || tabs.length == 0){
				throw new RuntimeException("No open tabs in browser"); 
			}
			break;
		}
			
		start = System.currentTimeMillis();
	
		int i = tabs.length; 
		ExperiWebSocketClient wsTemp = ws;
		do
		{
			i--;
			
			try{
				wsTemp = initTab(tabs[i]);	
			}catch(Exception e){
				_log.error("failed to init chrome tab " + i, e);
				continue;
			}
	
			if(isTabActive(timeout, wsTemp)){
				registerNewWebsocketClient(wsTemp);
				activeTab.set(tabs[i]);
				currentTab.set(tabs[i]);
				activeTabMode.set(true);
				break;
			}
				
			// initTab hands back ws itself for the current tab; closing that would cut the live
			// connection, so only new probe sockets are closed.
			if(wsTemp != null && !wsTemp.equals(ws)){
				wsTemp.close();
				
				try{Thread.sleep(50);}catch(InterruptedException e){}
			}
		} while (i > 0);
		
		if(activeTab.get() != null){
			_log.debug("Tab (" + (i+1) +") with id = " + activeTab.get().getId() + " is active. Action took: " + (System.currentTimeMillis() - start) + "ms");
		}else{
			// Throws only when nothing was ever connected; an existing connection is kept
			// otherwise.
			if(activeTabMode.get() && ws == null){
				_log.error("Could not detect active tab in browser");
				throw new RuntimeException("Could not detect the active tab in browser given this page loading timeout = " + timeout);
			}
		}
	}
	
	/**
	 * Disables the domains on the old socket before closing it, then enables them on the new one
	 * so that load events keep arriving.
	 */
	private void registerNewWebsocketClient(ExperiWebSocketClient newWS){
		if(ws != null){
			if(ws.equals(newWS)){
				return;
			}
			
			unregisterPageListener();
			ws.close();
			
			try{Thread.sleep(50);}catch(InterruptedException e){}
		}
		
		ws = newWS;
		registerPageListener();
	}
	
	public int getPort() {
		return port;
	}
	
	public boolean isCurrentTabActive(long timeout){
		return isTabActive(timeout, ws);
	}
	
	/**
	 * Returns true only when the evaluation replies within timeout with the value "false",
	 * ignoring case; a hidden tab, an error, a timeout or a closed socket all give false.
	 */
	private boolean isTabActive(long timeout, ExperiWebSocketClient wsTemp){				
		try{
			if(wsTemp == null) return false;
			
			Message message = new Message();
			message.setId(jsId.addAndGet(10));
			message.setMethod("Runtime.evaluate");
			message.addParams("expression", "result = document.hidden || document.webkitHidden");
			Gson gson = new Gson();
			
			jsEnded.set(false);
			wsTemp.send(gson.toJson(message));
			long startTime = System.currentTimeMillis();
			while (!jsEnded.get()) {
			     if (System.currentTimeMillis() - startTime > timeout) {
			         _log.warn("The operation was timed-out after " + (System.currentTimeMillis() - startTime) + "ms");
			         return false;
			     }
			     try{Thread.sleep(10);}catch(InterruptedException e){}
			}
			// Drops any load event seen during the probe, so waitForPageToLoad waits for a later
			// one.
			pageLoaded.set(false);
			
			String result = jsResponse.result.result.value;
			
			return (result != null && result.equalsIgnoreCase("false"));
		}catch(WebsocketNotConnectedException wsnce){
			return false;
		} catch (Exception wsExc) {
			_log.error("Failed to check whether current tab is active ", wsExc);
			return false;
		}
	}
	

	/**
	 * Sends without waiting for a reply; the fixed id 2 never equals an evaluation id, so it
	 * cannot end a pending evaluation.
	 */
	public void navigate(String url){
		// As in executeJavaScript, a tab pinned by switchToTab is kept.
		if(ws == null || activeTabMode.get()){
			initActiveTabIfNeeded();
		}
		
		Message message = new Message();
		message.setId(2);
		message.setMethod("Page.navigate");
		message.addParams("url", url);
		Gson gson = new Gson();
		ws.send(gson.toJson(message));
	}
	
	/**
	 * Polls every 20 ms and returns null if no reply with the latest id arrives within timeout;
	 * otherwise returns the result value as a string.
	 */
	public String executeJavaScript(String script, long timeout){
		if(ws == null || activeTabMode.get()){
			initActiveTabIfNeeded();
		}
		
		Message message = new Message();
		message.setId(jsId.addAndGet(10));
		message.setMethod("Runtime.evaluate");
		message.addParams("expression", script);
		Gson gson = new Gson();
		
		jsEnded.set(false);
		ws.send(gson.toJson(message));
		long startTime = System.currentTimeMillis();
		while (!jsEnded.get()) {
		     try{ Thread.sleep(20); } catch(InterruptedException e) {}
		     if (System.currentTimeMillis() - startTime > timeout) {
		         return null;
		     } 
		}
		pageLoaded.set(false);
		return jsResponse.result.result.value;
	}
	
	
	public String getActiveTabId(){
		try{
			return getActiveTab().getId();	
		}catch(Exception ex){
			_log.error("Cannot get active tab", ex);
			// An empty id signals failure to the caller.
			return "";
		}
	}
	
	/**
	 * Ids follow the order of the /json response; any failure gives an empty list.
	 */
	public List<String> getTabIdList(){
		try{
			Tab[] tArray = getTabs();
			List<String> list = new ArrayList<String>(tArray.length);
			for(Tab t : tArray){
				list.add(t.getId());
			}
			return list;	
		}catch(Exception ex){
			_log.error("Cannot get tab list", ex);
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * A visible target is left to active-tab detection. A hidden target is registered, becomes the
	 * current tab and pins the client to it by turning active mode off.
	 */
	public boolean switchToTab(String id){
		try{
			Tab[] tabArray = getTabs();
			
			ExperiWebSocketClient wsTemp;

			for(Tab tab: tabArray){
				if(tab.getId().equals(id)){
					// Returns ws unchanged if this tab is already the current one.
					wsTemp = initTab(tab);
					if(isTabActive(timeout, wsTemp)){
						activeTabMode.set(true);
						// Only a new probe connection is closed, as in initActiveTab.
						if(!wsTemp.equals(ws)) wsTemp.close();
					}else{
						registerNewWebsocketClient(wsTemp);
						activeTabMode.set(false);
						currentTab.set(tab);
					}
					return true;
				}
			}
			_log.error("Wrong tab Id: " + id + ". Not currently found in open tabs.");
			return false;
		}catch(IOException e){
			_log.error("Could not get tabs list", e);
		}catch(Exception e){
			_log.error("Failed to initTab",e);
		}
		return false;
	}	
	
	/**
	 * Exceptions are logged, not thrown, so callers go on with whatever connection ws still holds.
	 */
	private void initActiveTabIfNeeded(){
		if(!isCurrentTabActive(timeout)){
			try{
				// Detection here gets twice the timeout, for example 10000 ms for the default
				// 5000.
				initActiveTab(timeout*2);
			}catch(Exception e){
				_log.error("Failed to init page on current tab", e);
			}
		}
	}
	
	public boolean waitForPageToLoad(long timeout){
		// Clears the flag first, so only a load that finishes after this call counts.
		pageLoaded.set(false);
		long startTime = System.currentTimeMillis();
		while (!pageLoaded.get()) {
		     // Checks every 100 ms, so a load is noticed up to about 100 ms late.
		     try{ Thread.sleep(100); } catch(InterruptedException e) {}
		     if (System.currentTimeMillis() - startTime > timeout) {
		         return false;
		     } 
		}
		pageLoaded.set(false);
		
		return true;
	}

	public void close() {
		_log.info("Closing all chrome connections");
		if(ws != null){
			unregisterPageListener();
			ws.close();
		}
		
		if(httpclient != null)
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		// A reused client goes back to following the visible tab, on a new connection: initTab
		// would hand back the closed one for the current tab.
		activeTabMode.set(true);
		currentTab.set(null);
	}
	
	/**
	 * Lets the Apache HTTP client open its sockets through the same SocketChannelFactory as the
	 * WebSocket connections.
	 */
	private static class HttpClientDelegateSocketFactory implements ConnectionSocketFactory{
		private SocketChannelFactory socketFactory;
		
		public HttpClientDelegateSocketFactory(SocketChannelFactory socketFactory){
			this.socketFactory=socketFactory;
		}
		@Override
		public Socket createSocket(final HttpContext context) throws IOException {
			// Returns an unconnected socket; connectSocket makes the connection.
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
		    final Socket sock = socket != null ? socket : createSocket(context);
		    if (localAddress != null) {
		        sock.bind(localAddress);
		    }
		    try {
		    	// Hands the actual connect to socketFactory with the client's connect timeout in
		    	// milliseconds.
		    	socketFactory.connectSocket(sock, remoteAddress.getAddress(), remoteAddress.getPort(), connectTimeout);
		    } catch (final IOException ex) {
		        try {
		            // Closes the socket before rethrowing so a failed connect does not leave it
		            // open.
		            sock.close();
		        } catch (final IOException ignore) {
		        }
		        throw ex;
		    }
		    return sock;
		}
	}
	
	private  ExperiWebSocketClient initTab(Tab usedTab) throws Exception {
		if(usedTab == null){ //current tab has closed
			throw new RuntimeException("Invalid tab");
		}
					
		// Matching by id, not by object, lets a freshly fetched Tab for the same page reuse ws.
		if(currentTab.get() != null && ws != null && usedTab.getId().equals(currentTab.get().getId())){
			//	ExperiChrome has already been initialized for this tab, no need to do anything
			_log.debug("Tab has already been initialized");
			return ws;
		}			
		
		String wsUrl = usedTab.webSocketDebuggerUrl;

		if (wsUrl == null) {
			throw new RuntimeException("Failed to receive data from current tab. Current tab might not be in focus");
		}

		// Draft_17 selects the RFC 6455 WebSocket handshake. Every client created here writes the
		// same outer fields, so a reply on any open socket can end a wait.
		ExperiWebSocketClient wsTemp = new ExperiWebSocketClient(new URI(wsUrl), new Draft_17(), socketFactory){

			@Override
			public void onOpen(ServerHandshake handshake) {	
			}

			@Override
			public void onMessage(String message){
				Gson gson = new Gson();
				try {
					// A frame that fails to parse is printed and dropped; a caller waiting on it
					// runs into its timeout.
					Message m = 
						gson.fromJson(message,Message.class);
					
					// This event arrives only after Page.enable has been sent on this socket.
					if(m.method != null && m.method.contains("Page.frameStoppedLoading")){
						pageLoaded.set(true);
					}
					if(m.id == jsId.get()){
						jsResponse=m;
						jsEnded.set(true);
					}
				} catch (Exception e) {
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

		wsTemp.connectBlocking();

		return wsTemp;
	}
	
	/**
	 * Reads the body as UTF-8 and lets Tab.provide parse it into the array of tabs.
	 */
	private  Tab[] getTabs() throws IOException, ClientProtocolException{

		HttpClientDelegateSocketFactory delegateSocketFactory = new HttpClientDelegateSocketFactory(socketFactory);
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
			        .<ConnectionSocketFactory> create().register("http", delegateSocketFactory)
			        .build();

			  HttpClientConnectionManager manager = new BasicHttpClientConnectionManager(socketFactoryRegistry);			  
			  // Each call builds a new client that routes HTTP through socketFactory and replaces
			  // httpclient, closing the one before with its connection.
			  if(httpclient != null) httpclient.close();
			  httpclient = HttpClients.custom().setConnectionManager(manager).build();
			  
		HttpGet httpGet = new HttpGet("http://" + host + ":" + port + "/json");

		CloseableHttpResponse response = httpclient.execute(httpGet);
		
		System.out.println(response.getStatusLine());
		HttpEntity entity = response.getEntity();
		StringWriter writer = new StringWriter();
		IOUtils.copy(entity.getContent(), writer,"UTF8");
		return Tab.provide(writer.toString());
	}
	
	/**
	 * Enables the Page, Runtime, Console and Debugger domains on ws; without Page.enable,
	 * waitForPageToLoad would never see a load event.
	 */
	private void registerPageListener(){
		ws.send("{\"id\": 5, \"method\": \"Page.enable\"}");
		ws.send("{\"id\": 6, \"method\": \"Runtime.enable\"}");
		ws.send("{\"id\": 7, \"method\": \"Console.enable\"}");
		ws.send("{\"id\": 8, \"method\": \"Debugger.enable\"}");
	}
	
	/**
	 * Errors are ignored, because the socket may already be closed when this runs.
	 */
	private void unregisterPageListener(){
		try{
			ws.send("{\"id\": 5, \"method\": \"Page.disable\"}");
			ws.send("{\"id\": 6, \"method\": \"Runtime.disable\"}");
			ws.send("{\"id\": 7, \"method\": \"Console.disable\"}");
			ws.send("{\"id\": 8, \"method\": \"Debugger.disable\"}");
		}catch(Exception e){
			//Ignore 
		}
	}
}
