package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Shared part of the loopback stand-ins (router, web services): an HTTP server on 127.0.0.1 (HTTPS
 * when the data folder holds a key store "tls.p12", password "standin", as a router's remote port has),
 * reading of query, form and multipart parameters, answers from a data folder, and the request log
 * (one line per request, in a file and in memory).
 */
abstract class StandInServer {

    static final String LOOPBACK = "127.0.0.1";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";\\s]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"(.*?)\"");

    protected final Path dataDir;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private Path logFile;
    private HttpServer server;
    private ExecutorService executor;

    StandInServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    /** One request as the stand-ins see it; params keep the order sent (query first). */
    static final class Request {
        String method;
        String path;
        String contentType;
        byte[] body;
        HttpExchange exchange;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> uploads = new LinkedHashMap<>();
        String note = "";

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** One answer: status, content type, body and extra headers. */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer text(int status, String contentType, String body) {
            return new Answer(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        static Answer empty(int status) {
            return new Answer(status, "text/plain", new byte[0]);
        }
    }

    protected abstract Answer answer(Request request) throws Exception;

    void startHttp(int port) throws IOException {
        if (logFile == null) {
            logFile = Files.createTempFile(getClass().getSimpleName(), ".log");
            logFile.toFile().deleteOnExit();
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(LOOPBACK), port);
        Path keyStoreFile = dataDir.resolve("tls.p12");
        if (Files.isRegularFile(keyStoreFile)) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(keyStoreFile)));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    private static SSLContext tls(Path keyStoreFile) throws IOException {
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            char[] secret = "standin".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, secret);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, secret);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("key store " + keyStoreFile, e);
        }
    }

    public int getHttpPort() {
        return server.getAddress().getPort();
    }

    String baseUrl() {
        return (server instanceof HttpsServer ? "https://" : "http://") + LOOPBACK + ":" + getHttpPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Sets the log file; call before start (default: a new temp file). */
    public void setLogFile(Path logFile) {
        this.logFile = logFile;
    }

    public Path getLogFile() {
        return logFile;
    }

    /** The log lines so far. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    synchronized void log(String line) {
        requests.add(line);
        try {
            Files.write(logFile, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        Answer answer;
        try {
            request.exchange = exchange;
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            try (InputStream in = exchange.getRequestBody()) {
                request.body = in.readAllBytes();
            }
            readParams(request);
            answer = answer(request);
        } catch (Exception e) {
            answer = Answer.text(500, "text/plain", String.valueOf(e));
        }
        String params = paramsForLog(request);
        log(request.method + " " + request.path + (params.isEmpty() ? "" : " " + params) + request.note + " -> " + answer.status);
        answer.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().set("Content-Type", answer.contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private static void readParams(Request request) {
        addPairs(request.params, request.exchange.getRequestURI().getRawQuery());
        String type = request.contentType == null ? "" : request.contentType;
        Matcher boundary = BOUNDARY.matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) {
            readMultipart(request, boundary.group(1));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            addPairs(request.params, new String(request.body, StandardCharsets.UTF_8));
        }
    }

    private static void addPairs(Map<String, String> params, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the parts leniently: the delimiter is "--boundary" when the body has it, else the
     * boundary itself (some clients use it bare). Parts with a file name go to uploads as bytes.
     */
    private static void readMultipart(Request request, String boundary) {
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        String delimiter = body.contains("--" + boundary) ? "--" + boundary : boundary;
        for (String part : body.split(Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, split).contains("filename=")) {
                request.uploads.put(name.group(1), bytes);
            }
            request.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static String paramsForLog(Request request) {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            String value = param.getValue().length() > 200 ? "<" + param.getValue().length() + " chars>" : param.getValue();
            line.append(line.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        if (!request.uploads.isEmpty()) {
            line.append(" upload=").append(String.join(",", request.uploads.keySet()));
        }
        return line.toString();
    }

    /** The file for a key: dataDir/key itself, or dataDir/key.&lt;ext&gt;; null if none. */
    Path dataFile(String key) throws IOException {
        Path path = dataDir.resolve(key).normalize();
        if (!path.startsWith(dataDir) || path.equals(dataDir)) {
            return null;
        }
        if (Files.isRegularFile(path)) {
            return path;
        }
        if (!Files.isDirectory(path.getParent())) {
            return null;
        }
        String prefix = path.getFileName() + ".";
        try (var siblings = Files.list(path.getParent())) {
            return siblings.filter(p -> p.getFileName().toString().startsWith(prefix) && Files.isRegularFile(p)).sorted().findFirst().orElse(null);
        }
    }

    String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static String contentType(Path file) {
        String name = file.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "xml": return "text/xml";
            case "json": return "application/json";
            case "html": case "lua": return "text/html";
            case "txt": case "csv": return "text/plain";
            case "wav": return "audio/wav";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    static boolean isText(String contentType) {
        return contentType.startsWith("text/") || contentType.equals("application/json");
    }
}
