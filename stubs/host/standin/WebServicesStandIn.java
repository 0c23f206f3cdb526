package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app maker's web services that the app reaches through URLs in its string
 * resources, on 127.0.0.1 (default port 18080), answering from a data folder:
 * <ul>
 * <li>POST /update: update/message server; answers "update.txt" (message tags), with any lock,
 *   expiry or voucher tag removed, so it never locks, expires or unlocks the app.</li>
 * <li>POST /speech: speech-to-text upload (multipart, file part "wavFile"); answers
 *   "&lt;transcript&gt;" with the text of "transcript.txt".</li>
 * <li>POST /pdf: PDF renderer (multipart, file part "pdfFile", field "page": -1 = all, else the
 *   0-based page); makes one blank PNG page per PDF page into a zip and answers
 *   "&lt;renderedImage&gt;" with its URL (GET /pdf/N.zip).</li>
 * <li>GET /dyndns/update?id=ID&amp;ip=IP stores the address of an id; GET /dyndns/ip?id=ID answers it
 *   (ids without an update come from "dyndns.txt", lines "id=ip"), else "[uid] unknown id" ("[nid]" without an id).</li>
 * <li>POST /crash: crash report; logged, answers "OK".</li>
 * <li>GET /ad..., /help...: the plain pages "ad.html" and "help.html".</li>
 * <li>GET /reverselookup/control.xml: the reverse-lookup control file ("${base}" replaced);
 *   GET /reverselookup/search?number=N: "reverselookup/DIGITS.html" for the digits of N, else 410.</li>
 * </ul>
 * There is no licence server; anything else gets 404. Every request is logged as one line.
 */
public class WebServicesStandIn extends StandInServer {

    public static final int DEFAULT_PORT = 18080;
    private static final Pattern REFUSED_TAGS = Pattern.compile("(?is)<(locked|lockedmessage|expired|expirationDate|expirationMessage|voucherResponse)>.*?</\\1>");
    private static final Pattern PDF_PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Map<String, String> dynDns = new ConcurrentHashMap<>();
    private final List<byte[]> renderedZips = new CopyOnWriteArrayList<>();

    public WebServicesStandIn(Path dataDir) {
        super(dataDir);
    }

    /** Starts the server on the port (0 = any free port). */
    public void start(int port) throws IOException {
        startHttp(port);
    }

    @Override
    protected Answer answer(Request request) throws Exception {
        String path = request.path;
        if (path.equals("/update")) {
            return Answer.text(200, "text/plain", REFUSED_TAGS.matcher(readData("update.txt")).replaceAll(""));
        } else if (path.equals("/speech")) {
            return Answer.text(200, "text/xml", request.uploads.containsKey("wavFile")
                    ? "<transcript>" + readData("transcript.txt").trim() + "</transcript>" : "<errorMessage>no wavFile</errorMessage>");
        } else if (path.equals("/pdf")) {
            return renderPdf(request);
        } else if (path.startsWith("/pdf/") && path.endsWith(".zip")) {
            int index = Integer.parseInt(path.substring(5, path.length() - 4));
            return index < renderedZips.size() ? new Answer(200, "application/zip", renderedZips.get(index)) : Answer.empty(404);
        } else if (path.equals("/dyndns/update")) {
            dynDns.put(String.valueOf(request.params.get("id")), String.valueOf(request.params.get("ip")));
            return Answer.text(200, "text/plain", "good " + request.params.get("ip"));
        } else if (path.equals("/dyndns/ip")) {
            return Answer.text(200, "text/plain", dynDnsIp(String.valueOf(request.params.get("id"))));
        } else if (path.equals("/crash")) {
            return Answer.text(200, "text/plain", "OK");
        } else if (path.startsWith("/ad") || path.startsWith("/help")) {
            return Answer.text(200, "text/html", readData(path.startsWith("/ad") ? "ad.html" : "help.html"));
        } else if (path.equals("/reverselookup/control.xml")) {
            return Answer.text(200, "text/xml", readData("reverselookup/control.xml").replace("${base}", baseUrl()));
        } else if (path.equals("/reverselookup/search")) {
            String digits = String.valueOf(request.params.get("number")).replaceAll("\\D", "");
            Path page = dataDir.resolve("reverselookup/" + digits + ".html");
            return !digits.isEmpty() && Files.isRegularFile(page) ? Answer.text(200, "text/html", read(page)) : Answer.empty(410);
        }
        return Answer.empty(404);
    }

    private String readData(String name) throws IOException {
        Path file = dataDir.resolve(name);
        return Files.isRegularFile(file) ? read(file) : "";
    }

    private String dynDnsIp(String id) throws IOException {
        if (!dynDns.containsKey(id)) {
            Matcher line = Pattern.compile("(?m)^" + Pattern.quote(id) + "=(\\S+)").matcher(readData("dyndns.txt"));
            if (line.find()) {
                return line.group(1);
            }
        }
        return dynDns.getOrDefault(id, id.isEmpty() || "null".equals(id) ? "[nid] no id" : "[uid] unknown id");
    }

    /** Counts the pages of the uploaded PDF and zips one blank, framed PNG per wanted page. */
    private Answer renderPdf(Request request) throws IOException {
        byte[] pdf = request.uploads.get("pdfFile");
        String text = pdf == null ? "" : new String(pdf, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            return Answer.text(200, "text/xml", "<errorMessage>no PDF file</errorMessage>");
        }
        int pages = 0;
        for (Matcher m = PDF_PAGE.matcher(text); m.find(); ) {
            pages++;
        }
        int page = Integer.parseInt(request.params.getOrDefault("page", "-1").trim());
        if (page >= Math.max(pages, 1)) {
            return Answer.text(200, "text/xml", "<errorMessage>page " + page + " not in PDF</errorMessage>");
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < Math.max(pages, 1); i++) {
                if (page < 0 || page == i) {
                    out.putNextEntry(new ZipEntry("page" + (i + 1) + ".png"));
                    ImageIO.write(blankPage(), "png", out);
                    out.closeEntry();
                }
            }
        }
        renderedZips.add(zip.toByteArray());
        return Answer.text(200, "text/xml", "<renderedImage>" + baseUrl() + "/pdf/" + (renderedZips.size() - 1) + ".zip</renderedImage>");
    }

    private static BufferedImage blankPage() {
        BufferedImage image = new BufferedImage(864, 1200, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean frame = x < 20 || y < 20 || x >= image.getWidth() - 20 || y >= image.getHeight() - 20;
                image.setRGB(x, y, frame ? 0xff000000 : 0xffffffff);
            }
        }
        return image;
    }

    /** Command line: data dir [, port (default 18080) [, log file]]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: WebServicesStandIn <data dir> [port] [log file]");
            System.exit(2);
        }
        WebServicesStandIn services = new WebServicesStandIn(Paths.get(args[0]));
        if (args.length > 2) {
            services.setLogFile(Paths.get(args[2]));
        }
        services.start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
        System.out.println("web services stand-in: " + services.baseUrl() + ", log " + services.getLogFile());
        Thread.currentThread().join();
    }
}
