package com.belnovio.system.classloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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

	private String launch(int port) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			return TestServer.captureOut(() -> {
				ClasspathServletLauncher._main(new String[] { "--root", cache.toString(), "--org_name", "acme", "--app_name", "ZENTENO",
						"--host", "localhost", "--port", Integer.toString(port), "--main", "app.Main", "--", "a", "b" });
				return null;
			});
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void downloadsTheApplicationAndStartsIt() throws Exception {
		System.clearProperty("test.main.args");
		System.clearProperty("test.main.shared");
		launch(TestServer.start(server));

		assertEquals("[a, b]", System.getProperty("test.main.args"));
		assertEquals("hello from shared", System.getProperty("test.main.shared"));
		assertArrayEquals(Files.readAllBytes(server.resolve("jars/app.jar")), Files.readAllBytes(cache.resolve("acme/ZENTENO/app.jar")));
		assertArrayEquals(Files.readAllBytes(server.resolve("jars/common.jar")), Files.readAllBytes(cache.resolve("acme/shared/common.jar")));
		assertArrayEquals(Files.readAllBytes(server.resolve("libs/libnative.so")), Files.readAllBytes(cache.resolve("acme/ZENTENO/lib/libnative.so")));
		assertEquals(cache.resolve("acme/ZENTENO/lib").toFile().getAbsolutePath(), System.getProperty("java.library.path"));
	}

	@Test
	public void downloadsOnlyWhatChanged() throws Exception {
		String first = launch(TestServer.start(server));
		assertTrue(first, first.contains("downloaded app.jar") && first.contains("downloaded libnative.so"));

		String second = launch(TestServer.start(server));
		assertFalse(second, second.contains("downloaded"));

		// same length, other bytes: only the sum tells them apart
		byte[] changed = TestServer.LIB_CONTENT.toUpperCase().getBytes(StandardCharsets.UTF_8);
		Files.write(server.resolve("libs/libnative.so"), changed);
		String third = launch(TestServer.start(server));
		assertTrue(third, third.contains("downloaded libnative.so"));
		assertFalse(third, third.contains("downloaded app.jar") || third.contains("downloaded common.jar"));
		assertArrayEquals(changed, Files.readAllBytes(cache.resolve("acme/ZENTENO/lib/libnative.so")));
	}

}
