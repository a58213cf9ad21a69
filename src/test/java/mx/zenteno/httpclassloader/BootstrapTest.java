/*
 * Drives Bootstrap's Swing dialog end to end against one TestServer shared by all tests. Bootstrap
 * runs on its own thread, and the test finds its ClasspathUpdater window, sets the server URL in
 * the combo box and presses buttons on the event thread. It then checks the files under
 * $HOME/.zenteno, the system properties set by Bootstrap and by the launched app.Main, and the
 * saved config.json. Any throwable from Bootstrap is kept in failure for the assertions.
 */
package mx.zenteno.httpclassloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import mjson.Json;
import mx.zenteno.httpclassloader.servlet.TestServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BootstrapTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static because the server is built and started once for the whole class, in startServer.
	 */
	private static Path server;
	private static String url;
	private Path root;
	private Thread thread;
	/**
	 * Bootstrap's thread writes it and the test thread reads it after join, so it sits in an
	 * atomic holder.
	 */
	private final AtomicReference<Throwable> failure = new AtomicReference<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = tmp.newFolder("server").toPath();
		TestServer.buildApp(server);
		url = "http://localhost:" + TestServer.start(server);
	}

	@Before
	public void cleanRoot() throws IOException {
		// Bootstrap works under the real home folder, so each test starts by deleting whatever an
		// earlier run left there.
		root = Paths.get(System.getenv("HOME"), ".zenteno");
		if (Files.exists(root)) {
			try (Stream<Path> paths = Files.walk(root)) {
				// Reverse order puts each entry before its parent folder, e.g.
				// .zenteno/jars/app.jar before .zenteno/jars, so every folder is already empty
				// when it is deleted.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/** Starts Bootstrap as its main does and returns its dialog once it shows. */
	private ClasspathUpdater open(String baseUrl) throws Exception {
		thread = new Thread(() -> {
			try {
				Bootstrap._main(new String[] { "--base_url", baseUrl, "--main", "app.Main" });
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		thread.start();
		// Polls up to 200 times, 50 ms apart, which gives the dialog about 10 seconds to show.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof ClasspathUpdater && window.isShowing())
					return (ClasspathUpdater) window;
			Thread.sleep(50);
		}
		throw new AssertionError("the dialog did not open");
	}

	/**
	 * Depth-first search for the first component of the type. A null text matches any component,
	 * while a non-null text is compared as a button label, so it is only passed together with
	 * button types.
	 */
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText())))
				return type.cast(component);
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private void type(ClasspathUpdater dialog, String baseUrl) throws Exception {
		// Swing components are changed on the event thread, and invokeAndWait returns only once
		// the selection is set.
		SwingUtilities.invokeAndWait(() -> find(dialog, JComboBox.class, null).setSelectedItem(baseUrl));
	}

	/** Presses "Conectar" and waits for Bootstrap to end. */
	private void press(ClasspathUpdater dialog) throws Exception {
		AbstractButton button = find(dialog, AbstractButton.class, "Conectar");
		// invokeLater queues the click without waiting for it; the test then waits up to 30
		// seconds for Bootstrap's thread to end.
		SwingUtilities.invokeLater(button::doClick);
		thread.join(30000);
		if (thread.isAlive())
			fail("Bootstrap did not end");
	}

	/** Presses "Conectar" and checks that Bootstrap started the application. */
	private void connect(ClasspathUpdater dialog) throws Exception {
		press(dialog);
		// No throwable means Bootstrap ran through to the application.
		assertNull(failure.get());
	}

	/**
	 * Reads the config.json that Bootstrap saved under root.
	 */
	private Json config() throws IOException {
		return Json.read(new String(Files.readAllBytes(root.resolve("config.json")), StandardCharsets.UTF_8));
	}

	@Test
	public void connectDownloadsTheApplicationAndStartsIt() throws Exception {
		System.clearProperty("test.main.args");
		System.clearProperty("test.main.shared");
		connect(open(url));

		assertArrayEquals(Files.readAllBytes(server.resolve("jars/app.jar")), Files.readAllBytes(root.resolve("jars/app.jar")));
		assertArrayEquals(Files.readAllBytes(server.resolve("jars/common.jar")), Files.readAllBytes(root.resolve("jars/common.jar")));
		assertArrayEquals(Files.readAllBytes(server.resolve("libs/libnative.so")), Files.readAllBytes(root.resolve("libs/libnative.so")));
		assertEquals("[]", System.getProperty("test.main.args"));
		assertEquals("hello from shared", System.getProperty("test.main.shared"));
		assertEquals("localhost", System.getProperty("zenteno.http.server"));
		// Together the two properties give back the URL the dialog connected to.
		assertEquals(url, "http://localhost:" + System.getProperty("zenteno.http.port"));
		assertEquals(root.resolve("libs").toAbsolutePath().toString(), System.getProperty("java.library.path"));
	}

	@Test
	public void refusesAFileThatDoesNotMatchItsSum() throws Exception {
		Path changed = tmp.newFolder("changed").toPath();
		TestServer.buildApp(changed);
		// A separate folder and server, so the shared server's files stay intact for the other
		// tests.
		String changedUrl = "http://localhost:" + TestServer.start(changed);
		// same length, other bytes, after the server read its sums
		Files.write(changed.resolve("libs/libnative.so"), TestServer.LIB_CONTENT.toUpperCase().getBytes(StandardCharsets.UTF_8));
		System.clearProperty("test.main.args");
		press(open(changedUrl));

		assertNotNull("Bootstrap started a file that does not match its sum", failure.get());
		String error = failure.get().getCause().getMessage(); // the dialog's error, through SwingUtilities.invokeAndWait
		assertTrue(error, error.contains("libnative.so no coincide con su suma adler32"));
		// The mismatch must stop Bootstrap before app.Main runs.
		assertNull(System.getProperty("test.main.args"));
	}

	@Test
	public void keepsTheServerListAndDownloadsNothingAgain() throws Exception {
		// This URL is opened first and then replaced in the combo box, so it only ever enters the
		// history.
		String other = "http://localhost:1/Zenteno";
		ClasspathUpdater dialog = open(other);
		type(dialog, url);
		connect(dialog);
		// The connected URL becomes the selected one and is appended after the URL Bootstrap was
		// opened with.
		assertEquals(url, config().at("selected").asString());
		assertEquals(Json.array(other, url), config().at("history"));

		ClasspathUpdater again = open(other);
		// After "Eliminar" the saved list holds only other, which is selected again.
		SwingUtilities.invokeAndWait(find(again, AbstractButton.class, "Eliminar")::doClick);
		assertEquals(other, config().at("selected").asString());
		assertEquals(Json.array(other), config().at("history"));

		type(again, url);
		// root is not cleaned within a test, so the files from the first connect are still present
		// and each one should be reported as ignored.
		String out = TestServer.captureOut(() -> {
			connect(again);
			return null;
		});
		assertTrue(out, out.contains("ignored app.jar") && out.contains("ignored common.jar") && out.contains("ignored libnative.so"));
		assertFalse(out, out.contains("downloaded") || out.contains("updated"));
	}

}
