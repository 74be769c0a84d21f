package com.torlelin.device.adb.chrome;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Test helper, a class rule: Debian's chromium, headless, on a new user data folder and a
 * debugging port of its own choosing, for one test class. The binary is "chromium" on PATH unless
 * the system property chromium.binary or the environment variable CHROMIUM_BINARY names another.
 * Its output goes to target/chromium.log.
 */
public class HeadlessChromium extends ExternalResource {
	/** Every socket that factory has connected, in order; a test may clear it. */
	public final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

	/** Plays the caller's SocketChannelFactory: connects the socket it is handed and keeps it. */
	public final SocketChannelFactory factory = (socket, address, port, connectTimeout) -> {
		sockets.add(socket);
		socket.connect(new InetSocketAddress(address, port), connectTimeout);
	};

	private Path userDataDir;
	private Process process;
	private int port;

	@Override
	protected void before() throws IOException, InterruptedException {
		userDataDir = Files.createTempDirectory("chromium-test");
		String binary = System.getenv("CHROMIUM_BINARY") == null ? "chromium" : System.getenv("CHROMIUM_BINARY");
		process = new ProcessBuilder(System.getProperty("chromium.binary", binary), "--headless", "--no-sandbox",
				"--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
				"--disable-component-update", "--disable-sync", "--user-data-dir=" + userDataDir,
				"--remote-debugging-port=0")
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target", "chromium.log")))
				.start();
		// With port 0 the browser writes the port it took as the first line of this file.
		Path portFile = userDataDir.resolve("DevToolsActivePort");
		long deadline = System.currentTimeMillis() + 30000;
		while (!Files.exists(portFile) || Files.size(portFile) == 0) {
			if (!process.isAlive() || System.currentTimeMillis() > deadline) {
				after();
				throw new IOException("chromium opened no debugging port; see target/chromium.log");
			}
			Thread.sleep(100);
		}
		port = Integer.parseInt(Files.readAllLines(portFile).get(0).trim());
	}

	/** Stops the browser by its own process and removes its user data folder. */
	@Override
	protected void after() {
		try {
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
			try (Stream<Path> paths = Files.walk(userDataDir)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return port;
	}

	/** A page whose title is the given one. */
	public static String page(String title) {
		return "data:text/html,<title>" + title + "</title>";
	}

	/** Opens a tab at url, which becomes the visible one, and gives its id. */
	public String openTab(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/json/new?" + url)
				.openConnection();
		connection.setRequestMethod("PUT");
		try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, Tab.class).getId();
		}
	}

	/** A loopback port that nothing listens on. */
	public static int unusedPort() throws IOException {
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	/** A caller's factory that connects the first socket, the /json request, and refuses all others. */
	public static SocketChannelFactory refusingAllButTheFirst() {
		AtomicInteger calls = new AtomicInteger();
		return (socket, address, port, connectTimeout) -> {
			if (calls.incrementAndGet() > 1) {
				throw new IOException("refused");
			}
			socket.connect(new InetSocketAddress(address, port), connectTimeout);
		};
	}

	/** Waits up to ten seconds for every socket in sockets to be closed; true once all are. */
	public boolean socketsClosed() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (sockets.stream().anyMatch(socket -> !socket.isClosed())) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}
}
