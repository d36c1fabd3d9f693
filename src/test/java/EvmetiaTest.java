/*
 * Each test launches the evmetia MIDlet in MicroEmulator's headless host on its own thread, then
 * waits until that MIDlet is current and its panel is on screen. Tests reach the MIDlet's private
 * fields by reflection and run its commands on the host's event thread. Because those commands run
 * later, every check polls with waitFor. The alert field is cleared before each command, so
 * alert() only returns the alert that command showed. Every HTTP request goes to port 9876, so
 * tests that never set the port rely on the port field already holding that number. After each
 * test, the MIDlet exits and the port must close before the next one starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, picks its own commands as a user does (a soft key, or
 * the host's menu) and speaks HTTP to it on loopback.
 */
public class EvmetiaTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * It holds a zero byte and bytes above 0x7f, so the served body is only checked exactly
	 * because both sides are read as ISO-8859-1.
	 */
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, (byte) 0xff};

	private MIDlet midlet;
	private Display display;

	@BeforeClass
	public static void phoneFiles() throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The emulator keeps its file system under user.home, so the phone's roots c and e are
		// created inside the temporary folder.
		System.setProperty("user.home", home.getRoot().getPath());
		write("c/www/index.html", "<h1>home</h1>".getBytes());
		write("c/www/style.css", "body{}".getBytes());
		write("c/www/pic.png", PNG);
		// This file lies above c/www, so serving that folder gives the traversal requests a real
		// file they must not leak.
		write("c/secret.txt", "outside the root".getBytes());
		// The empty e root makes the root listing show two entries.
		new File(home.getRoot(), ".microemulator/filesystem/e").mkdirs();
	}

	private static void write(String name, byte[] data) throws Exception {
		Path file = home.getRoot().toPath().resolve(".microemulator/filesystem/" + name);
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}

	@Before
	public void startMidlet() throws Exception {
		// These arguments select the file-system implementation and name the MIDlet class to run.
		new Thread(() -> Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "evmetia"})).start();
		// String.valueOf tolerates the null returned before any MIDlet is current.
		waitFor(() -> String.valueOf(MIDletBridge.getCurrentMIDlet()).startsWith("evmetia@"));
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		waitFor(() -> display.getCurrent() == field("panel"));
	}

	@After
	public void exitMidlet() throws Exception {
		// This skips the exit when a test such as exitStopsServer has already ended the MIDlet.
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			dispatch((Command) field("exit"), display.getCurrent());
		}
		// The next test binds the same port, so it must wait until this instance has gone.
		waitFor(() -> !portOpen() && MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void startServer() throws Exception {
		((TextField) field("port")).setString("");
		// An empty port makes start fail with an alert, and the status stays STOPPED.
		key("start_server");
		assertEquals("Cannot run server.", alert().getString());
		assertEquals("STOPPED", status());

		((TextField) field("port")).setString("9876");
		key("start_server");
		assertEquals("Server started.", alert().getString());
		assertEquals("RUNNING", status());
		assertTrue(request("GET / HTTP/1.0").contains("Cell Http Server is running."));
	}

	@Test
	public void serveRoot() throws Exception {
		((StringItem) field("path")).setText("c/www/");
		key("start_server");
		// Waiting out the start alert means the server is listening before the first request.
		alert();

		String index = request("GET / HTTP/1.0");
		assertTrue(index.startsWith("HTTP/1.0 200 OK\n"));
		assertEquals("text/html", contentType(index));
		// The headers end with a blank line made of single newlines, and the file body follows it.
		assertTrue(index.endsWith("\n\n<h1>home</h1>"));
		assertEquals("text/css", contentType(request("GET /style.css HTTP/1.1")));
		String png = request("GET /pic.png HTTP/1.0");
		assertEquals("image/png", contentType(png));
		assertTrue(png.endsWith("\n\n" + new String(PNG, "ISO-8859-1")));

		assertTrue(request("GET /missing.html HTTP/1.0").contains("File /missing.html was not found"));
		// Both the raw and the percent-encoded parent step must get a 404 without the file's text.
		for (String outside : new String[] {"/../secret.txt", "/%2e%2e/secret.txt"}) {
			String answer = request("GET " + outside + " HTTP/1.0");
			assertTrue(answer.startsWith("HTTP/1.0 404 File Not Found\n"));
			assertFalse(answer.contains("outside the root"));
		}
		assertTrue(request("PUT /index.html HTTP/1.0").startsWith("HTTP/1.0 400 Bad Request"));
	}

	@Test
	public void stopServer() throws Exception {
		// Stopping before any start must fail.
		menu("Stop server");
		assertEquals("Cannot stop server.", alert().getString());

		key("start_server");
		alert();
		assertTrue(portOpen());
		menu("Stop server");
		assertEquals("Server stopped", alert().getString());
		assertEquals("STOPPED", status());
		assertFalse(portOpen());
	}

	@Test
	public void setRootDirectoryPath() throws Exception {
		final List list = (List) field("fl");
		menu("Set root directory path");
		waitFor(() -> display.getCurrent() == list);
		// Sorting in items() makes this check independent of listing order.
		assertEquals("[c/, e/]", items(list));

		enter(list, "c/", "[.., secret.txt, www/]");
		enter(list, "www/", "[.., index.html, pic.png, style.css]");
		enter(list, "..", "[.., secret.txt, www/]");
		menu("Select this directory");
		waitFor(() -> display.getCurrent() == field("panel"));
		assertEquals("c/", ((StringItem) field("path")).getText());

		menu("Set root directory path");
		waitFor(() -> display.getCurrent() == list);
		// Going up from a top-level directory returns to the list of roots.
		enter(list, "..", "[c/, e/]");
	}

	@Test
	public void about() throws Exception {
		menu("About");
		assertEquals("CellHttpServer 0.1", alert().getTitle());
	}

	@Test
	public void exitStopsServer() throws Exception {
		key("start_server");
		alert();
		menu("Exit");
		waitFor(() -> !portOpen());
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	private Field member(String name) throws Exception {
		Field field = midlet.getClass().getDeclaredField(name);
		// The MIDlet's fields are private, so access must be forced.
		field.setAccessible(true);
		return field;
	}

	private Object field(String name) throws Exception {
		return member(name).get(midlet);
	}

	/** Runs the command on the host's event thread, as a key press does. */
	private void dispatch(Command command, Displayable displayable) throws Exception {
		// Clearing the field first keeps alert() from matching an alert that an earlier command
		// left behind.
		member("alert").set(midlet, null);
		// callSerially only queues the call, so the command has not run yet when this method
		// returns.
		display.callSerially(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, displayable));
	}

	/** A command that the host puts on a soft key. */
	private void key(String command) throws Exception {
		dispatch((Command) field(command), display.getCurrent());
	}

	/** A command that the host lists in its menu: the menu is the current screen while the command runs. */
	private void menu(String label) throws Exception {
		final Displayable owner = display.getCurrent();
		display.callSerially(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
		// The host's menu replaces the current screen, so a change of screen shows that it is
		// open.
		waitFor(() -> display.getCurrent() != owner);
		List menu = (List) display.getCurrent();
		select(menu, label);
		dispatch(List.SELECT_COMMAND, menu);
	}

	/** The alert that the last command showed, dismissed with its OK as a user does. */
	private Alert alert() throws Exception {
		// The null check stops a cleared field from matching a null current screen.
		waitFor(() -> field("alert") != null && display.getCurrent() == field("alert"));
		Alert alert = (Alert) field("alert");
		// Dismissing returns the display to the panel; the alert is still returned so callers can
		// read its text or title afterwards.
		dispatch(Alert.DISMISS_COMMAND, alert);
		waitFor(() -> display.getCurrent() == field("panel"));
		return alert;
	}

	private String status() throws Exception {
		return ((StringItem) field("status")).getText();
	}

	private static void select(List list, String item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				// If no item matches, the list keeps its earlier selection.
				list.setSelectedIndex(i, true);
			}
		}
	}

	private void enter(List list, String item, String shows) throws Exception {
		select(list, item);
		key("enter");
		waitFor(() -> items(list).equals(shows));
	}

	private static String items(List list) {
		String[] items = new String[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.getString(i);
		}
		Arrays.sort(items);
		return Arrays.toString(items);
	}

	private static String request(String line) throws Exception {
		Socket socket = new Socket("127.0.0.1", 9876);
		// Sends the request line, a Host header and the blank line that ends the headers, each
		// ending in CRLF.
		socket.getOutputStream().write((line + "\r\nHost: localhost\r\n\r\n").getBytes());
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Reads until the server closes the connection, so a response is complete only once the
		// socket is shut.
		for (int b = in.read(); b != -1; b = in.read()) {
			answer.write(b);
		}
		socket.close();
		return answer.toString("ISO-8859-1");
	}

	private static String contentType(String answer) {
		// 14 is the length of "Content-Type: ", so start points at the first character of the
		// type.
		int start = answer.indexOf("Content-Type: ") + 14;
		// This expects a ';' after the type, for example "text/css; charset=…" gives "text/css".
		return answer.substring(start, answer.indexOf(';', start));
	}

	private static boolean portOpen() {
		try {
			// A successful connection means something is listening on the port.
			new Socket("127.0.0.1", 9876).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is polled every 50 ms, and the test fails with "timed out" once 10 seconds
		// pass without it holding.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
