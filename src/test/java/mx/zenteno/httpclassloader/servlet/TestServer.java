/*
 * buildApp compiles two small classes and packs them into separate jars, so app.Main runs only
 * when the shared jar is on its classpath too. start writes a config naming the folder's jars and
 * libs and runs the server on a free port. buildApp must run before start, and start may be called
 * again on the same folder, since each server gets its own port and config file. get and
 * captureOut serve the tests' HTTP reads and output checks.
 */
package mx.zenteno.httpclassloader.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/**
 * Test helper: builds the application ZENTENO in a folder (jars/app.jar with app.Main, jars/common.jar
 * with shared.Greeting, libs/libnative.so) and serves it through {@link HttpClassloaderServer#main}.
 */
public class TestServer {

    /**
     * Plain ASCII text of 15 bytes, so tests can change the case of every letter and keep the
     * length.
     */
    public static final String LIB_CONTENT = "native library\n";

    private static final String GREETING = "package shared; public class Greeting {"
            + " public static String hello() { return \"hello from shared\"; } }";

    /**
     * Main records its arguments and the result of shared.Greeting.hello() in system properties,
     * which is what the launcher tests check.
     */
    private static final String MAIN = "package app; public class Main { public static void main(String[] args) {"
            + " System.setProperty(\"test.main.args\", java.util.Arrays.toString(args));"
            + " System.setProperty(\"test.main.shared\", shared.Greeting.hello()); } }";

    public static void buildApp(final Path dir) throws IOException {
        final Path src = Files.createDirectories(dir.resolve("src"));
        final Path classes = Files.createDirectories(dir.resolve("classes"));
        Files.write(src.resolve("Greeting.java"), GREETING.getBytes(StandardCharsets.UTF_8));
        Files.write(src.resolve("Main.java"), MAIN.getBytes(StandardCharsets.UTF_8));
        // Needs a JDK, because getSystemJavaCompiler gives null on a runtime without a compiler.
        // Both sources are compiled in one run because Main refers to Greeting.
        if ( ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                src.resolve("Greeting.java").toString(), src.resolve("Main.java").toString()) != 0 )
            throw new IOException("the test application did not compile");
        Files.createDirectories(dir.resolve("jars"));
        Files.createDirectories(dir.resolve("libs"));
        // Each jar gets one class, so Main's reference to Greeting resolves only when both jars
        // are loaded.
        jar(classes, "app/Main.class", dir.resolve("jars/app.jar"));
        jar(classes, "shared/Greeting.class", dir.resolve("jars/common.jar"));
        Files.write(dir.resolve("libs/libnative.so"), LIB_CONTENT.getBytes(StandardCharsets.UTF_8));
    }

    private static void jar(final Path classes, final String entry, final Path jar) throws IOException {
        // One entry per jar and no manifest; the entry's path inside the jar is the class file's
        // path under classes.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(Files.readAllBytes(classes.resolve(entry)));
        }
    }

    /** Starts a server over the folder on a free port and returns the port once it answers. */
    public static int start(final Path dir) throws Exception {
        final int port;
        // Binding port 0 takes a free port from the system, and the socket is closed again so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final String config = String.format("{\"port\": %d, \"jarDirectories\": [\"%s\"], \"libDirectories\": [\"%s\"],"
                + " \"apps\": [{\"application\": \"ZENTENO\", \"jarNames\": [\"app.jar\"],"
                + " \"sharedJarNames\": [\"common.jar\"], \"libNames\": [\"libnative.so\"]}]}",
                port, dir.resolve("jars"), dir.resolve("libs"));
        // Named by port, so servers started on the same folder don't overwrite each other's
        // config.
        final Path configFile = dir.resolve("config-" + port + ".json");
        Files.write(configFile, config.getBytes(StandardCharsets.UTF_8));
        final Thread thread = new Thread(() -> {
            try {
                HttpClassloaderServer.main(new String[] { configFile.toString() });
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        });
        // main does not return while the server runs, and a daemon thread lets the JVM exit after
        // the tests.
        thread.setDaemon(true);
        thread.start();
        // Waits up to 200 × 50 ms, 10 seconds in all, for a connection to succeed.
        for ( int i = 0; i < 200; i++ ) {
            try (Socket socket = new Socket("localhost", port)) {
                return port;
            } catch ( IOException notYet ) {
                Thread.sleep(50);
            }
        }
        throw new IOException("the server did not start on port " + port);
    }

    public static byte[] get(final String url) throws IOException {
        final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Reads the whole body; getInputStream throws for an error status instead of returning the
        // error page.
        try (InputStream in = con.getInputStream()) {
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for ( int n; (n = in.read(buffer)) >= 0; )
                data.write(buffer, 0, n);
            return data.toByteArray();
        }
    }

    /** Runs the call and returns what it printed to System.out (printed on as well). */
    public static String captureOut(final Callable<Void> call) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Each byte goes both to the buffer and to the old stream, so the output still shows while
        // it is captured; autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(final int b) {
                captured.write(b);
                out.write(b);
            }
        }, true));
        try {
            call.call();
        } finally {
            // Restored even when the call throws, so later output is not captured.
            System.setOut(out);
        }
        // Decoded as UTF-8 after the call; when the call throws, nothing is returned.
        return new String(captured.toByteArray(), StandardCharsets.UTF_8);
    }

}// TestServer
