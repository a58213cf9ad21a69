/*
 * Checks both servlets of HttpClassloaderServer over real HTTP against one TestServer started for
 * the whole class. assertServesFiles runs the checks both servlets share (index and listing pages,
 * raw file bodies, not-found messages, closed file handles, escaped markup), using each servlet's
 * own error texts. Each servlet's test then checks its own app_name answer: ClasspathServlet's
 * colon-separated entries with MD5 sums, and HttpClassloaderServlet's JSON with adler32 sums.
 */
package mx.zenteno.httpclassloader.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import mjson.Json;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpClassloaderServerTest {

    private static final String LIB_MD5 = "5fdbde2358535f8a35081b6115169d35"; // md5sum of LIB_CONTENT
    /**
     * The adler32 of LIB_CONTENT in the form HttpClassloaderServlet writes it, 8 lowercase hex
     * digits.
     */
    private static final String LIB_ADLER32 = "2f5e05a7";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Path dir;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        dir = tmp.newFolder("server").toPath();
        TestServer.buildApp(dir);
        base = "http://localhost:" + TestServer.start(dir);
    }

    private static String text(final String url) throws Exception {
        return new String(TestServer.get(url), StandardCharsets.UTF_8);
    }

    /**
     * Builds the line the /classpath answer is expected to hold for one file: type, name, length,
     * last-modified millis and sum, separated by commas. lib_name files are looked up under libs,
     * and all others under jars.
     */
    private static String entry(final String type, final String name, final String md5) throws Exception {
        final File file = dir.resolve(type.equals("lib_name") ? "libs" : "jars").resolve(name).toFile();
        return String.join(",", type, name, Long.toString(file.length()), Long.toString(file.lastModified()), md5);
    }

    /** How many of this JVM's open file descriptors point at the file (Linux). */
    private static long openDescriptors(final Path file) throws IOException {
        // Descriptor links resolve to real paths, so the file is compared by its real path as
        // well.
        final Path real = file.toRealPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch ( final IOException closed ) {
                    // A descriptor can close between the listing and the reading of its link, and
                    // it then no longer counts.
                    return false;
                }
            }).count();
        }
    }

    private void assertServesFiles(final String servlet, final String notFound, final String appNotFound) throws Exception {
        final String url = base + servlet;
        assertTrue(text(url).contains("<h1>Queries to use for the"));
        assertTrue(text(url + "?list=apps").contains(">ZENTENO</a>"));
        final String app = text(url + "?list=app&name=ZENTENO");
        assertTrue(app, app.contains("?jar_name=app.jar\">app.jar</a>"));
        assertTrue(app, app.contains("?sharedjar_name=common.jar\">common.jar</a>"));
        assertTrue(app, app.contains("?lib_name=libnative.so\">libnative.so</a>"));

        assertArrayEquals(Files.readAllBytes(dir.resolve("jars/app.jar")), TestServer.get(url + "?jar_name=app.jar"));
        assertArrayEquals(Files.readAllBytes(dir.resolve("jars/common.jar")), TestServer.get(url + "?sharedjar_name=common.jar"));
        assertArrayEquals(Files.readAllBytes(dir.resolve("libs/libnative.so")), TestServer.get(url + "?lib_name=libnative.so"));
        // Zero once app.jar has been served shows that the servlet closed the file it sent.
        assertEquals(0, openDescriptors(dir.resolve("jars/app.jar")));
        assertTrue(text(url + "?jar_name=missing.jar").contains(notFound));
        assertTrue(text(url + "?list=app&name=missing").contains(appNotFound));

        // markup in the request's path is escaped on the pages that show the request's URL
        for ( final String page : new String[] { "", "?list=apps", "?list=app&name=ZENTENO" } ) {
            // A ';' path parameter carries the '<' into the request's URL.
            final String marked = text(url + ";a<b" + page);
            assertTrue(marked, marked.contains(servlet + ";a&lt;b?") && !marked.contains(";a<b"));
        }
    }

    @Test
    public void classpathServletServesTheApplication() throws Exception {
        assertServesFiles("/classpath", "Resource not found", "Application not found <span style=\"color: red;\">missing</span>");

        // The answer joins the entries for the app's jar, its shared jar and its library with ':',
        // in that order.
        final String[] entries = text(base + "/classpath?app_name=ZENTENO").split(":");
        assertEquals(3, entries.length);
        // Each sum is the text after the entry's last comma. The jars' sums are read from the
        // answer because their bytes include entry times written at build; the library's content,
        // and so its sum, is fixed.
        final String appMd5 = entries[0].substring(entries[0].lastIndexOf(',') + 1);
        final String commonMd5 = entries[1].substring(entries[1].lastIndexOf(',') + 1);
        assertTrue(appMd5.matches("[0-9a-f]{32}") && commonMd5.matches("[0-9a-f]{32}"));
        assertEquals(entry("jar_name", "app.jar", appMd5), entries[0]);
        assertEquals(entry("sharedjar_name", "common.jar", commonMd5), entries[1]);
        assertEquals(entry("lib_name", "libnative.so", LIB_MD5), entries[2]);
    }

    @Test
    public void classpathServletTakesTheSumFromAnMd5FileBeside() throws Exception {
        final String sum = "0123456789abcdef0123456789abcdef";
        Files.write(dir.resolve("libs/libnative.so.MD5"), (sum + "  libnative.so\n").getBytes(StandardCharsets.UTF_8));
        try {
            // A new server on the same folder, started after the sum file is written.
            final String answer = text("http://localhost:" + TestServer.start(dir) + "/classpath?app_name=ZENTENO");
            // For example, the answer ends with "lib_name,libnative.so,15,<mtime>,0123…", where 15
            // is the length of LIB_CONTENT.
            assertTrue(answer, answer.endsWith(entry("lib_name", "libnative.so", sum)));
        } finally {
            // The folder is shared by the whole class, so the sum file must not outlive this test.
            Files.delete(dir.resolve("libs/libnative.so.MD5"));
        }
    }

    @Test
    public void httpClassloaderServletServesTheApplication() throws Exception {
        assertServesFiles("/httpclassloader", "El recurso no existe: missing.jar", "registrada: missing");

        // The JSON has arrays under jars, shared and libs, and the libs entry carries name,
        // length, adler32 and last_modified.
        final Json app = Json.read(text(base + "/httpclassloader?app_name=ZENTENO"));
        assertEquals("app.jar", app.at("jars").at(0).at("name").asString());
        assertEquals("common.jar", app.at("shared").at(0).at("name").asString());
        final Json lib = app.at("libs").at(0);
        assertEquals("libnative.so", lib.at("name").asString());
        assertEquals(TestServer.LIB_CONTENT.length(), lib.at("length").asLong());
        assertEquals(LIB_ADLER32, lib.at("adler32").asString());
        assertEquals(dir.resolve("libs/libnative.so").toFile().lastModified(), lib.at("last_modified").asLong());
    }

}// HttpClassloaderServerTest
