/*
 * Calls ZentenoService.launchFrpc on a shell script written as the helper file in a temporary
 * root, with parameters built by params: the helper's MD5, a base64 config and a session id. The
 * tests cover fetching the helper again when its file does not match, turning an early exit into
 * an exception message, and reading the output of a helper that keeps running. They need POSIX
 * file permissions and /bin/sh.
 */
package mx.zenteno.httpclassloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;

import com.belnovio.system.classloader.ClasspathServletUtils;

import mjson.Json;
import mx.zenteno.httpclassloader.servlet.TestServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Launches ZenteNo Enlace's helper (frpc.exe), here a shell script, as ClasspathUpdater does for a uid. */
public class ZentenoServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path root;
	private Path frpc;
	private final ZentenoService service = new ZentenoService();

	@Before
	public void setUp() throws IOException {
		root = tmp.newFolder("root").toPath();
		frpc = root.resolve("frpc.exe");
	}

	/** What the ZenteNo service answers for a helper with the file's content. */
	private Json params(Path helper) throws IOException {
		// frpcMd5 is the sum of the given file, so passing the script itself describes a helper
		// that is already in place.
		return Json.object().set("frpcMd5", ClasspathServletUtils.md5(helper.toFile()))
				.set("configBase64", Base64.getEncoder().encodeToString("localPort =".getBytes(StandardCharsets.UTF_8))).set("sessionId", "s");
	}

	private void helper(String script) throws IOException {
		Files.write(frpc, ("#!/bin/sh\n" + script + "\n").getBytes(StandardCharsets.UTF_8));
		// The script must be executable before the launch can run it.
		Files.setPosixFilePermissions(frpc, PosixFilePermissions.fromString("rwxr-xr-x"));
	}

	private String launchFailure(Json params) throws Exception {
		try {
			// The progress callbacks do nothing; only the exception's message matters.
			service.launchFrpc(root, "DR23R6YH3Q", params, length -> {}, (length, read) -> {});
		} catch (RuntimeException ex) {
			return ex.getMessage();
		}
		throw new AssertionError("the launch did not fail");
	}

	@Test
	public void downloadsTheHelperAgainWhenItIsEmpty() throws Exception {
		Path server = tmp.newFolder("server").toPath();
		TestServer.buildApp(server);
		String url = "http://localhost:" + TestServer.start(server) + "/httpclassloader?lib_name=libnative.so";
		Json params = params(server.resolve("libs/libnative.so")).set("frpcUrl", url).set("user", "u").set("pass", "p");
		// An empty file, whose MD5 differs from frpcMd5 (taken from the served library), so the
		// helper is fetched from frpcUrl first.
		Files.write(frpc, new byte[0]);
		try {
			service.launchFrpc(root, "DR23R6YH3Q", params, length -> {}, (length, read) -> {});
			fail("a downloaded file has no execute permission here");
		} catch (IOException notExecutable) {
			// Cannot run program ".../frpc.exe": the download came before it
		}
		// The helper file now holds exactly the served bytes.
		assertArrayEquals(Files.readAllBytes(server.resolve("libs/libnative.so")), Files.readAllBytes(frpc));
	}

	@Test
	public void reportsAHelperThatStopsAtOnce() throws Exception {
		helper("echo 'puerto ocupado' >&2; exit 1");
		// Text that the helper wrote to stderr becomes the message.
		assertEquals("puerto ocupado", launchFailure(params(frpc)));

		helper("exit 3");
		// With nothing on stderr, the message reports the exit code.
		assertEquals("ZenteNo Enlace terminó al iniciar con código 3", launchFailure(params(frpc)));
	}

	@Test
	public void drainsTheOutputOfARunningHelper() throws Exception {
		// more output than a pipe holds, then a mark that it was all taken
		helper("head -c 1000000 /dev/zero; touch \"$(dirname \"$0\")/drained\"");
		launchFailure(params(frpc)); // no Windows process handle here: the launch fails after the helper started
		// Waits up to 100 × 100 ms, 10 seconds in all, for the mark to appear.
		for (int i = 0; i < 100 && Files.notExists(root.resolve("drained")); i++)
			Thread.sleep(100);
		assertTrue("the helper blocked on its output", Files.exists(root.resolve("drained")));
	}

}
