/*
 * Runs ClasspathServletLauncher against a TestServer and checks what it leaves behind: the files
 * copied into a cache folder under the org and app names, the system properties app.Main sets, and
 * the library path. Each test gets fresh server and cache folders, and each launch starts a new
 * server on its own port. The last two tests check that unchanged files are not fetched again and
 * that a file whose published MD5 disagrees with its bytes stops the launch.
 */
package com.belnovio.system.classloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import mx.zenteno.httpclassloader.servlet.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClasspathServletLauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path server;
	private Path cache;

	@Before
	public void setUp() throws Exception {
		server = tmp.newFolder("server").toPath();
		TestServer.buildApp(server);
		cache = tmp.newFolder("cache").toPath();
	}

	/**
	 * Builds the launcher's fixed options and appends params after them, e.g. launch(p, "--", "a",
	 * "b") ends with "--main app.Main -- a b". It returns what the launch printed and afterwards
	 * restores the caller's context class loader, whatever the launch set.
	 */
	private String launch(int port, String... params) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String[] options = { "--root", cache.toString(), "--org_name", "acme", "--app_name", "ZENTENO",
				"--host", "localhost", "--port", Integer.toString(port), "--main", "app.Main" };
		String[] args = Arrays.copyOf(options, options.length + params.length);
		System.arraycopy(params, 0, args, options.length, params.length);
		try {
			return TestServer.captureOut(() -> {
				ClasspathServletLauncher._main(args);
				return null;
			});
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void downloadsTheApplicationAndStartsIt() throws Exception {
		// Cleared first, so values left by an earlier test cannot pass the assertions below.
		System.clearProperty("test.main.args");
		System.clearProperty("test.main.shared");
		launch(TestServer.start(server), "--", "a", "b");

		assertEquals("[a, b]", System.getProperty("test.main.args"));
		assertEquals("hello from shared", System.getProperty("test.main.shared"));
		assertArrayEquals(Files.readAllBytes(server.resolve("jars/app.jar")), Files.readAllBytes(cache.resolve("acme/ZENTENO/app.jar")));
		assertArrayEquals(Files.readAllBytes(server.resolve("jars/common.jar")), Files.readAllBytes(cache.resolve("acme/shared/common.jar")));
		assertArrayEquals(Files.readAllBytes(server.resolve("libs/libnative.so")), Files.readAllBytes(cache.resolve("acme/ZENTENO/lib/libnative.so")));
		// java.library.path must point at the folder the native library was copied into.
		assertEquals(cache.resolve("acme/ZENTENO/lib").toFile().getAbsolutePath(), System.getProperty("java.library.path"));
	}

	@Test
	public void downloadsOnlyWhatChanged() throws Exception {
		// The first launch fills the empty cache, so its output reports each download.
		String first = launch(TestServer.start(server));
		assertTrue(first, first.contains("downloaded app.jar") && first.contains("downloaded libnative.so"));

		String second = launch(TestServer.start(server)); // without "--": no arguments for the application
		assertFalse(second, second.contains("downloaded"));
		assertEquals("[]", System.getProperty("test.main.args"));

		// same length, other bytes: only the sum tells them apart
		byte[] changed = TestServer.LIB_CONTENT.toUpperCase().getBytes(StandardCharsets.UTF_8);
		Files.write(server.resolve("libs/libnative.so"), changed);
		// The server starts after the write, so it serves the uppercased bytes; only the library
		// may be fetched again.
		String third = launch(TestServer.start(server));
		assertTrue(third, third.contains("downloaded libnative.so"));
		assertFalse(third, third.contains("downloaded app.jar") || third.contains("downloaded common.jar"));
		assertArrayEquals(changed, Files.readAllBytes(cache.resolve("acme/ZENTENO/lib/libnative.so")));
	}

	@Test
	public void refusesAJarThatDoesNotMatchItsMd5() throws Exception {
		// a stale NAME.MD5 beside the jar: the server publishes a sum that its bytes don't have
		Files.write(server.resolve("jars/app.jar.MD5"), "0123456789abcdef0123456789abcdef  app.jar\n".getBytes(StandardCharsets.UTF_8));
		// Cleared so that a null afterwards shows app.Main never ran.
		System.clearProperty("test.main.args");
		try {
			launch(TestServer.start(server));
			fail("the launcher started a jar that does not match its md5");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("app.jar does not match its md5"));
		}
		assertNull(System.getProperty("test.main.args"));
	}

}
