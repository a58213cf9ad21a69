/*
 * Talks to a remote HTTP service and manages one local helper process that is reached through
 * 127.0.0.1. execute asks the service to open a connection for a uid and returns its JSON reply.
 * launchFrpc takes such parameters, makes sure the executable in rootPath matches the expected
 * digest (downloading it otherwise), writes a config file with a free local port and starts the
 * process. The running process, its uid, port and session are kept in fields that
 * getFrpcParamsForUid and isFrpcStarted read, and that finishFrpc clears while asking the service
 * to close the session.
 */
package mx.zenteno.httpclassloader;

import com.belnovio.system.classloader.ClasspathServletUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import mjson.Json;

public class ZentenoService {

    /**
     * Set once from the run.mode system property; it switches both the service base URL and the
     * debug log section added to the config.
     */
    private boolean devMode;
    private String runningUid;
    private int runningPort;
    private String runningSession;
    private Process runningProcess;
    private long handle;

    ZentenoService() {
        String mode = System.getProperty("run.mode");
        devMode = mode != null && mode.equals("dev");
    }

    public long getHandle() {
        return handle;
    }

    public String getSessionId() {
        return runningSession;
    }

    /**
     * Sends a POST with action, uid and tipo, and returns the parsed reply only when its status is
     * "OK" and its activo value parses as true. Otherwise the reply's message becomes a
     * RuntimeException, and a non-200 code throws with that code.
     */
    public Json execute(String uid) throws IOException {
        String zentenoServiceUrl = devMode ? "http://localhost:8085" : "https://www.service.example";

        Json json = Json.object();
        json.set("action", "frp_new_connection");
        json.set("uid", uid);
        json.set("tipo", "remote");

        URL url = new URL(zentenoServiceUrl + "/api/zenteno/execute");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(5000);
        // Connecting may take up to 5 seconds, while the read may wait 360000 ms, which is six
        // minutes, for the service to answer.
        conn.setReadTimeout(360000);
        conn.setDoOutput(true);

        byte[] input = json.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(input, 0, input.length);
            os.flush();
        }
        try {
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuilder response = new StringBuilder();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String linea;
                    while ((linea = br.readLine()) != null) {
                        // Lines are trimmed and joined without separators before parsing.
                        response.append(linea.trim());
                    }
                }

                json = Json.read(response.toString());
                if (!"OK".equals(json.at("status").asString())) {
                    throw new RuntimeException(json.at("message").asString());
                }
                // Boolean.parseBoolean accepts only the text true, ignoring case.
                if (!Boolean.parseBoolean(json.at("activo").asString())) {
                    throw new RuntimeException(json.at("message").asString());
                }
                return json;
            } else {
                conn.disconnect();
                throw new RuntimeException("Respues inválida del servidor ZenteNo: " + status);
            }
        } finally {
            conn.disconnect();
        }
    }
    
    /**
     * Returns the local endpoint only for the uid the process was launched for, and only while
     * that process is alive; otherwise it returns null.
     */
    public Json getFrpcParamsForUid(String forUid) {
        if (forUid.equals(runningUid) && isFrpcStarted()) {
            return Json.object()
                    .set("host", "127.0.0.1")
                    .set("port", runningPort);
        }
        return null;
    }
    
    public boolean isFrpcStarted() {
        if (runningProcess != null && runningProcess.isAlive()) {
            return true;
        }
        return false;
    }    
    
    /**
     * Local state is cleared before the close request is sent, so even if the service call fails
     * this object is ready for a new launch. The saved session id is the one reported to the
     * service.
     */
    public void finishFrpc() throws IOException, InterruptedException {
        if (runningProcess != null && runningProcess.isAlive()) {
            runningProcess.destroy();
        }
        String tmpSession = runningSession;
        runningUid = null;
        runningPort = 0;
        runningSession = null;
        runningProcess = null;

        String zentenoServiceUrl = devMode ? "http://localhost:8085" : "https://www.service.example";

        Json json = Json.object();
        json.set("action", "frp_close_connection");
        json.set("sessionId", tmpSession);

        URL url = new URL(zentenoServiceUrl + "/api/zenteno/execute");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; utf-8");
        conn.setRequestProperty("Accept", "application/json");
        // The close request uses one-second timeouts and discards the response code, so a slow
        // service only delays shutdown briefly.
        conn.setConnectTimeout(1000);
        conn.setReadTimeout(1000);
        conn.setDoOutput(true);

        byte[] input = json.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(input, 0, input.length);
            os.flush();
        }
        try {
            conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }
    

    /**
     * Only one process may be launched per instance; a call made while one is recorded throws
     * before touching the file.
     */
    public Json launchFrpc(Path rootPath, String forUid, Json params, Consumer<Long> initialProgress, BiConsumer<Long, Long> updateProgress) throws IOException, InterruptedException {
        if (runningProcess != null) {
            throw new RuntimeException("frpc.exe has started");
        }
        Path frpcPath = rootPath.resolve("frpc.exe");

        // An existing executable is kept only if it is non-empty and its digest equals the frpcMd5
        // value in params. An empty or mismatched file is deleted, and if deletion fails the call
        // stops with a message asking the user to remove it.
        if (Files.exists(frpcPath)) {
            if (Files.size(frpcPath) == 0 && !deleteQuietly(frpcPath)) {
                throw new RuntimeException("El archivo para ZenteNo Enlace existe vacio y no se pudo borrar, elimínelo manualmente");
            }
            if (Files.exists(frpcPath)) {
                try {
                    String frpcMd5 = params.at("frpcMd5").asString();
                    String localMd5 = ClasspathServletUtils.md5(frpcPath.toFile());
                    if (!frpcMd5.equals(localMd5) && !deleteQuietly(frpcPath)) {
                        throw new RuntimeException("El archivo para ZenteNo Enlace existe en una versión diferente y no se pudo borrar, elimínelo manualmente");
                    }
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }
        if (!Files.exists(frpcPath)) {
            String user = params.at("user").asString();
            String pass = params.at("pass").asString();
            String frpcUrl = params.at("frpcUrl").asString();
            URL url = new URL(frpcUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // The download uses HTTP Basic credentials built as base64 of "user:pass", taken from
            // params.
            con.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(String.format("%s:%s", user, pass).getBytes()));
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            int status = con.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException("Ocurrió un error durante la descarga de frpc.exe");
            }
            long length = con.getContentLengthLong();
            // initialProgress receives the Content-Length, which HttpURLConnection reports as -1
            // when the header is absent. updateProgress then gets that length together with the
            // running total of bytes reported by the callback channel.
            initialProgress.accept(length);
            try (InputStream is = con.getInputStream()) {
                AtomicLong resRead = new AtomicLong();
                try (ReadableByteChannel rbc = Channels.newChannel(is);
                     FileChannel out = FileChannel.open(frpcPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
                    out.transferFrom(new ClasspathUpdater.CallbackByteChannel(rbc, read -> updateProgress.accept(length, resRead.addAndGet(read))), 0, Long.MAX_VALUE);
                }
                // The byte count must equal the advertised length, so the server has to send a
                // Content-Length for the download to pass.
                if (resRead.get() != length) {
                    throw new IOException("La conexión fue interrumpida inesperadamente");
                }
            }
            String expectedMd5 = params.at("frpcMd5").asString();
            String downloadedMd5 = ClasspathServletUtils.md5(frpcPath.toFile());
            // A downloaded file whose digest differs from frpcMd5, or a missing frpcMd5, causes
            // the file to be deleted, so the next launch downloads it again.
            if (expectedMd5 == null || !expectedMd5.equals(downloadedMd5)) {
                deleteQuietly(frpcPath);
                throw new RuntimeException("El archivo descargado para ZenteNo Enlace no coincide con la versión esperada");
            }
        }

        String LS = System.getProperty("line.separator");
        int port = openRandomPort();
        StringBuilder config = new StringBuilder();
        // The chosen port is appended after a single space directly to the end of the decoded
        // config text, followed by a line separator.
        config.append(new String(Base64.getDecoder().decode(params.at("configBase64").asString())));
        config.append(" ");
        config.append(port);
        config.append(LS);
        if (devMode) {
            config.append(LS);
            config.append("[log]");
            config.append(LS);
            config.append("to = \"frpc.log\"");
            config.append(LS);
            config.append("level = \"debug\"");
            config.append(LS);
            config.append("disablePrintColor = true");
            config.append(LS);
        }
        // The file name carries the current time in milliseconds, as remoto-<millis>.toml in
        // java.io.tmpdir.
        Path configFile = Paths.get(System.getProperty("java.io.tmpdir"), String.format("remoto-%s.toml", System.currentTimeMillis()));
        Files.write(configFile, config.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        ProcessBuilder pb = new ProcessBuilder(frpcPath.toFile().getAbsolutePath(), "-c", configFile.toFile().getAbsolutePath());
        pb.redirectErrorStream(true);
        Process process = pb.start();
        // The process counts as started only if it is still alive after 5 seconds. If it exits
        // sooner, its first non-blank output line, or else its exit code, becomes the exception
        // message.
        boolean finished = process.waitFor(5, TimeUnit.SECONDS);
        if (finished) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        throw new RuntimeException(line.trim());
                    }
                }
            }
            throw new RuntimeException("ZenteNo Enlace terminó al iniciar con código " + process.exitValue());
        }
        // Se descarta la salida del proceso para que no se bloquee al llenarse el buffer
        Thread drain = new Thread(() -> {
            try (InputStream is = process.getInputStream()) {
                while (is.read() >= 0);
            } catch (IOException ioe) {
                // Se ignora porque el proceso ya terminó
            }
        });
        drain.setDaemon(true);
        drain.start();
        // State is recorded only after a successful start, so a failed launch leaves
        // runningProcess null and a later call may retry.
        runningProcess = process;
        handle = getHandle(runningProcess);
        runningUid = forUid;
        runningPort = port;
        runningSession = params.at("sessionId").asString();

        return Json.object()
                .set("host", "127.0.0.1")
                .set("port", port);
    }

    /**
     * Returns false instead of throwing when the delete fails, including when the file is already
     * gone.
     */
    private boolean deleteQuietly(Path path) {
        try {
            Files.delete(path);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private int openRandomPort() throws IOException {
        int maxTries = 500;
        for (int i = 0; i < maxTries; i++) {
            // Generar puerto aleatorio en el rango 20000-65535
            int port = ThreadLocalRandom.current().nextInt(20000, 65535);
            try (ServerSocket serverSocket = new ServerSocket()) {
                serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                return port;
            } catch (BindException e) {
                // El puerto está ocupado, intentar con otro
                continue;
            }
        }
        throw new IOException("No se encontró ningún puerto disponible tras " + maxTries + " intentos.");
    }

    /**
     * Reads, by reflection, a long field named handle declared on the runtime Process class. Any
     * failure, such as a class without that field, becomes a RuntimeException.
     */
    private long getHandle(Process process) {
        try {
            Field field = process.getClass().getDeclaredField("handle");
            field.setAccessible(true);
            return field.getLong(process);
        } catch (Exception e) {
            throw new RuntimeException("No se pudo obtener el PID", e);
        }
    }
}
