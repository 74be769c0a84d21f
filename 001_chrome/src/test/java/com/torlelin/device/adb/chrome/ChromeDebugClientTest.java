/*
 * Tests ChromeDebugClient against one headless Chromium that the whole class shares. The browser's
 * factory records every socket the client connects. Tabs from earlier tests stay open, and a newly
 * opened tab becomes the visible one, so each test opens its own tabs before attaching. It then
 * drives the client and closes it. Clearing browser.sockets before attaching lets a test count or
 * check only the connections that client made.
 */
package com.torlelin.device.adb.chrome;

import static com.torlelin.device.adb.chrome.HeadlessChromium.page;
import static com.torlelin.device.adb.chrome.HeadlessChromium.refusingAllButTheFirst;
import static com.torlelin.device.adb.chrome.HeadlessChromium.unusedPort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

public class ChromeDebugClientTest {
	@ClassRule
	public static final HeadlessChromium browser = new HeadlessChromium();

	/**
	 * Every test attaches the same way: on the shared browser's debugging port, through the
	 * recording factory, with 5000 passed as the last argument.
	 */
	private static ChromeDebugClient attach() throws Exception {
		return new ChromeDebugClient("localhost", browser.port(), browser.factory, 5000);
	}

	@Test
	public void attachesToTheVisibleTabThroughTheFactory() throws Exception {
		browser.openTab(page("Hidden"));
		browser.openTab(page("Visible"));
		browser.sockets.clear();
		ChromeDebugClient client = attach();
		// Two sockets at least, since tab detection and the WebSocket each need their own
		// connection; more are allowed.
		assertTrue("the /json request and the WebSocket", browser.sockets.size() >= 2);
		assertEquals("Visible", client.executeJavaScript("document.title", 5000));
		client.close();
	}

	@Test
	public void navigatesAndWaitsForEachPage() throws Exception {
		browser.openTab("about:blank");
		ChromeDebugClient client = attach();
		for (String title : Arrays.asList("First", "Second")) {
			client.navigate(page(title));
			assertTrue(client.waitForPageToLoad(5000));
			assertEquals(title, client.executeJavaScript("document.title", 5000));
		}
		// The socket is bound to loopback but never accepts or answers, so a navigation there
		// never finishes loading and the 500 ms wait must report false. Try-with-resources closes
		// it only after the check.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			client.navigate("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/");
			assertFalse("the server never answers", client.waitForPageToLoad(500));
		}
		client.close();
	}

	@Test
	public void runsScriptsOnTheVisibleTab() throws Exception {
		browser.openTab(page("Before"));
		ChromeDebugClient client = attach();
		assertEquals("2", client.executeJavaScript("1 + 1", 5000));
		assertEquals("true", client.executeJavaScript("1 < 2", 5000));
		assertNull(client.executeJavaScript("throw new Error('no value')", 5000));
		browser.openTab(page("After"));
		assertEquals("After", client.executeJavaScript("document.title", 5000));
		// The script spins for 1000 ms while the client waits 100, so the call gives null and its
		// reply arrives later. The next call must match its own reply, not this stale one.
		assertNull(client.executeJavaScript("for (var t = Date.now(); Date.now() - t < 1000;) {}", 100));
		browser.sockets.clear();
		assertEquals("the late reply is not taken for the next script", "After", client.executeJavaScript("document.title", 5000));
		assertTrue("nor does the tab get looked for again", browser.sockets.isEmpty());
		client.close();
	}

	@Test
	public void knowsWhetherItsTabIsTheVisibleOne() throws Exception {
		browser.openTab(page("Mine"));
		ChromeDebugClient client = attach();
		assertTrue(client.isCurrentTabActive(5000));
		browser.openTab(page("Other"));
		// Opening Other makes it the visible tab while the client stays on Mine, so the same
		// question now answers false.
		assertFalse(client.isCurrentTabActive(5000));
		client.close();
	}

	@Test
	public void listsTheTabsAndTheVisibleOne() throws Exception {
		String first = browser.openTab(page("First"));
		ChromeDebugClient client = attach();
		String second = browser.openTab(page("Second"));
		// containsAll rather than equality, because tabs from other tests share the browser.
		// Second was opened after attaching, so the list must be read afresh.
		assertTrue(client.getTabIdList().containsAll(Arrays.asList(first, second)));
		assertEquals(second, client.getActiveTabId());
		client.close();
	}

	@Test
	public void switchesOnlyToAnOpenTabAndStaysOnAHiddenOne() throws Exception {
		String hidden = browser.openTab(page("Hidden"));
		String visible = browser.openTab(page("Visible"));
		browser.sockets.clear();
		ChromeDebugClient client = attach();
		// An unknown id is refused. After that the client is pinned to the hidden tab: scripts,
		// the late-reply case and navigation all run there, and document.hidden reads true,
		// instead of following the visible tab.
		assertFalse(client.switchToTab("no-such-tab"));
		assertTrue(client.switchToTab(hidden));
		assertEquals("Hidden", client.executeJavaScript("document.title", 5000));
		assertNull(client.executeJavaScript("for (var t = Date.now(); Date.now() - t < 1000;) {}", 100));
		assertEquals("a script sent before the late reply", "Hidden", client.executeJavaScript("document.title", 5000));
		client.navigate(page("Navigated"));
		assertTrue(client.waitForPageToLoad(5000));
		assertEquals("navigate stays on the pinned tab", "true Navigated", client.executeJavaScript("document.hidden + ' ' + document.title", 5000));
		assertTrue(client.switchToTab(visible));
		assertEquals("Visible", client.executeJavaScript("document.title", 5000));
		// Pinning the hidden tab again just before close shows that close drops the pin: the next
		// script attaches to the visible tab.
		assertTrue(client.switchToTab(hidden));
		client.close();
		assertEquals("after close it follows the visible tab", "Visible", client.executeJavaScript("document.title", 5000));
		client.close();
		assertTrue("the connection that found the visible tab too", browser.socketsClosed());
	}

	@Test
	public void closeShutsEveryConnectionItMade() throws Exception {
		browser.openTab(page("Closing"));
		browser.sockets.clear();
		ChromeDebugClient client = attach();
		// Newer hides the client's tab, so the script makes it detect the tab a second time. Close
		// then has two tab-list connections as well as the WebSocket to shut.
		browser.openTab(page("Newer"));
		client.executeJavaScript("1", 5000);
		client.close();
		assertTrue("the /json connections of both tab detections too", browser.socketsClosed());
		assertEquals("a closed client attaches again", "Newer", client.executeJavaScript("document.title", 5000));
		client.close();
	}

	@Test(timeout = 60000)
	public void attachFailsWithNoBrowserOrWhenTheFactoryRefusesTheWebSocket() throws Exception {
		// The port was free a moment ago, so the first attach finds no browser. The second attach
		// reaches the tab list but has its WebSocket refused. The one-minute limit stops a hanging
		// attach from stalling the run.
		int nothingListening = unusedPort();
		assertThrows(Exception.class, () -> new ChromeDebugClient("localhost", nothingListening, browser.factory, 500));
		assertThrows(Exception.class, () -> new ChromeDebugClient("localhost", browser.port(), refusingAllButTheFirst(), 500));
	}
}
