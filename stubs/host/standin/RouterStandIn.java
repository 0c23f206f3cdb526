package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the home router (a device, so not rebuilt): its web pages, TR-064 SOAP services and
 * call-monitor port, answered from files in a data folder, on 127.0.0.1 only.
 *
 * <p>Request to data file (first that exists; "name.ext" means any extension):
 * <ul>
 * <li>The key is the request path without the leading "/" and without a leading "tr064/", so
 *   "/tr064/upnp/control/x_tam" and "/upnp/control/x_tam" are one key. A SOAP request (POST with a
 *   SOAPACTION header "urn:...:service:NAME:1#Action") adds "/Action" to the key.</li>
 * <li>If dataDir/key(.ext) is a file, it is the answer ("jason_boxinfo.xml", "calllist.lua",
 *   "fon_num/fonbook_select.lua", "upnp/control/x_contact/GetCallList.xml").</li>
 * <li>If dataDir/key is a folder, the parameters pick the file inside, in the order sent (query,
 *   form, multipart fields, SOAP arguments; "sid" skipped): first "name=value(.ext)" with the value
 *   cut after its last "/", then "name(.ext)". Examples: "data.lua/page=netMoni.json",
 *   "webservices/homeautoswitch.lua/switchcmd=getdevicelistinfos.xml",
 *   "upnp/control/x_tam/GetInfo/NewIndex=0.xml", "cgi-bin/firmwarecfg/PhonebookId=0.xml",
 *   "cgi-bin/firmwarecfg/FaxUploadFile.txt", "lua/photo.lua/myabfile=rec.0.000.wav".</li>
 * <li>Text files get "${base}" replaced by this stand-in's base URL and "${sid}" by a valid session
 *   id. A SOAP file holds only the out-arguments; it is wrapped in the response envelope.</li>
 * <li>Without a file: GET gets 404, other requests 200 with an empty body, SOAP a 500 UPnP fault
 *   (713 SpecifiedArrayIndexInvalid when the request has NewIndex, else 401 Invalid Action).</li>
 * <li>"callmonitor.txt": lines sent to each call-monitor client on connect ("${now}" = the time).</li>
 * </ul>
 * "/login_sid.lua" (with or without version=2) is answered in code: a challenge (MD5, or PBKDF2
 * "2$iter1$salt1$iter2$salt2" for version=2 when the firmware in jason_boxinfo.xml is 07.24 or
 * later), and a session id only for the right response for the configured user and password; wrong
 * responses in a row answer with a BlockTime of 0, 2, 4, 8 ... s. The path "/" is the key
 * "index". Paths ending in ".lua" (except the login page "/login.lua") and paths under "/cgi-bin/"
 * need a valid session id (parameter sid or header "Authorization: ...-SID id"), else 403. A POST to
 * a key listed in "twofactor.txt" (one key a line) is answered with a two-factor request
 * ({"data":{"twofactor":"button,dtmf;1234"}}) until "/twofactor.lua" is polled with tfa_active: that
 * confirms it ("active":true,"done":true) and lets the next try of that change through once. SOAP
 * needs HTTP Digest with the user and password, else 401 with a challenge. Every request is logged as one line:
 * "METHOD /path name=value&amp;... [soap=Action] [upload=fields] -&gt; status".
 */
public class RouterStandIn extends StandInServer {

    private static final String ZERO_SID = "0000000000000000";
    private static final String REALM = "HTTPS Access";
    private static final Pattern SOAP_ARG = Pattern.compile("(?s)<([\\w-]+)>(.*?)</\\1>");
    private static final Pattern DIGEST_ITEM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Pattern SID_HEADER = Pattern.compile("^\\S+-SID\\s+(\\w+)");
    private static final Pattern SIMPLE = Pattern.compile("[\\w.:-]{1,80}");

    private final String user;
    private final String password;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> sids = ConcurrentHashMap.newKeySet();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Map<String, String> challenges = Collections.synchronizedMap(new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 100;
        }
    });
    private final List<Socket> monitorClients = new CopyOnWriteArrayList<>();
    private ServerSocket monitor;
    private int failures;
    private final Set<String> confirmed = ConcurrentHashMap.newKeySet();
    private volatile String pending;

    public RouterStandIn(Path dataDir, String user, String password) {
        super(dataDir);
        this.user = user;
        this.password = password;
    }

    /** Starts the web server and the call-monitor port (0 = any free port), on 127.0.0.1. */
    public void start(int httpPort, int callMonitorPort) throws IOException {
        startHttp(httpPort);
        monitor = new ServerSocket(callMonitorPort, 10, InetAddress.getByName(LOOPBACK));
        Thread accept = new Thread(this::acceptMonitorClients, "RouterStandIn.callmonitor");
        accept.setDaemon(true);
        accept.start();
    }

    public int getCallMonitorPort() {
        return monitor.getLocalPort();
    }

    @Override
    public void stop() {
        super.stop();
        try {
            if (monitor != null) {
                monitor.close();
            }
            for (Socket client : monitorClients) {
                client.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        monitorClients.clear();
        sids.clear();
    }

    /** Sends one line to every connected call-monitor client. */
    public void sendCallMonitorLine(String line) {
        for (Socket client : monitorClients) {
            try {
                OutputStream out = client.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                monitorClients.remove(client);
            }
        }
    }

    private void acceptMonitorClients() {
        while (!monitor.isClosed()) {
            try {
                Socket client = monitor.accept();
                monitorClients.add(client);
                log("CALLMONITOR connect " + client.getPort());
                Path file = dataDir.resolve("callmonitor.txt");
                if (Files.isRegularFile(file)) {
                    String now = new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date());
                    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                        if (!line.isEmpty()) {
                            sendCallMonitorLine(line.replace("${now}", now));
                        }
                    }
                }
            } catch (IOException e) {
                // socket closed by stop()
            }
        }
    }

    @Override
    protected Answer answer(Request request) throws Exception {
        if (request.path.equals("/login_sid.lua")) {
            return login(request);
        }
        String soapAction = request.header("SOAPACTION");
        if ("POST".equals(request.method) && soapAction != null) {
            return soap(request, soapAction.replace("\"", ""));
        }
        String sid = sidOf(request);
        if ((request.path.endsWith(".lua") && !request.path.equals("/login.lua") || request.path.startsWith("/cgi-bin/")) && !validSid(sid)) {
            return Answer.empty(403);
        }
        if (request.path.equals("/twofactor.lua")) {
            return twoFactor(request);
        }
        String key = key(request.path);
        if ("POST".equals(request.method) && needsTwoFactor(key) && !confirmed.remove(key)) {
            pending = key;
            return Answer.text(200, "application/json", "{\"data\":{\"twofactor\":\"button,dtmf;1234\"}}");
        }
        Path file = find(request, key);
        if (file == null) {
            return Answer.empty("GET".equals(request.method) ? 404 : 200);
        }
        String type = contentType(file);
        if (!isText(type)) {
            return new Answer(200, type, Files.readAllBytes(file));
        }
        return Answer.text(200, type, substitute(read(file), sid));
    }

    private String sidOf(Request request) {
        String auth = request.header("Authorization");
        Matcher header = SID_HEADER.matcher(auth == null ? "" : auth);
        return header.find() ? header.group(1) : request.params.get("sid");
    }

    private static String key(String path) {
        String key = path.startsWith("/") ? path.substring(1) : path;
        return key.isEmpty() ? "index" : key.startsWith("tr064/") ? key.substring("tr064/".length()) : key;
    }

    /** The data file for a request key, as described in the class comment; null if none. */
    private Path find(Request request, String key) throws IOException {
        Path file = dataFile(key);
        if (file != null || !Files.isDirectory(dataDir.resolve(key))) {
            return file;
        }
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            String value = param.getValue().substring(param.getValue().lastIndexOf('/') + 1);
            if (!param.getKey().equals("sid") && SIMPLE.matcher(param.getKey()).matches() && SIMPLE.matcher(value).matches()
                    && (file = dataFile(key + "/" + param.getKey() + "=" + value)) != null) {
                return file;
            }
        }
        for (String name : request.params.keySet()) {
            if (!name.equals("sid") && SIMPLE.matcher(name).matches() && (file = dataFile(key + "/" + name)) != null) {
                return file;
            }
        }
        return null;
    }

    private String substitute(String text, String sid) {
        if (text.contains("${sid}") && !validSid(sid)) {
            sid = newSid();
        }
        return text.replace("${base}", baseUrl()).replace("${sid}", String.valueOf(sid));
    }

    private boolean validSid(String sid) {
        return sid != null && sids.contains(sid);
    }

    private String newSid() {
        String sid = hex(8);
        sids.add(sid);
        return sid;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // --- login_sid.lua ---

    private Answer login(Request request) throws Exception {
        boolean version2 = "2".equals(request.params.get("version")) && firmware().compareTo("07.24") >= 0;
        String sid = ZERO_SID;
        String response = request.params.get("response");
        String username = request.params.get("username");
        if (response != null) {
            if ((username == null || username.isEmpty() || username.equals(user)) && checkResponse(response)) {
                sid = newSid();
                failures = 0;
            } else {
                failures++;
            }
        } else if (validSid(request.params.get("sid"))) {
            sid = request.params.get("sid");
        }
        String challenge = version2 ? "2$10000$" + hex(8) + "$2000$" + hex(8) : hex(4);
        challenges.put(challenge.startsWith("2$") ? challenge.substring(challenge.lastIndexOf('$') + 1) : challenge, challenge);
        String rights = sid.equals(ZERO_SID) ? "<Rights></Rights>" : "<Rights><Name>BoxAdmin</Name><Access>2</Access></Rights>";
        return Answer.text(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><SessionInfo><SID>" + sid + "</SID><Challenge>"
                + challenge + "</Challenge><BlockTime>" + (failures > 1 ? 1 << (failures - 1) : 0) + "</BlockTime>" + rights + "<Users><User last=\"1\">" + user + "</User></Users></SessionInfo>");
    }

    /** The box's firmware ("07.57") from its jason_boxinfo.xml; boxes before 07.24 know only the MD5 login. */
    private String firmware() throws IOException {
        Path file = dataDir.resolve("jason_boxinfo.xml");
        Matcher version = Pattern.compile("<j:Version>\\d+\\.(\\d+\\.\\d+)").matcher(Files.isRegularFile(file) ? read(file) : "");
        return version.find() ? version.group(1) : "99.99";
    }

    /** True if the response answers one of the challenges handed out (each is used once). */
    private boolean checkResponse(String response) throws Exception {
        Matcher m = Pattern.compile("^([0-9a-f]+)[-$]").matcher(response);
        String challenge = m.find() ? challenges.remove(m.group(1)) : null;
        return challenge != null && response.equals(expectedResponse(challenge));
    }

    private String expectedResponse(String challenge) throws Exception {
        if (!challenge.startsWith("2$")) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((challenge + "-" + password).getBytes(StandardCharsets.UTF_16LE));
            return challenge + "-" + toHex(md5);
        }
        String[] parts = challenge.split("\\$");
        byte[] hash1 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), fromHex(parts[2]), Integer.parseInt(parts[1]), 256)).getEncoded();
        // second round: first PBKDF2 block with hash1 as the HMAC key
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hash1, "HmacSHA256"));
        byte[] u = mac.doFinal(concat(fromHex(parts[4]), new byte[] {0, 0, 0, 1}));
        byte[] t = u.clone();
        for (int i = 1; i < Integer.parseInt(parts[3]); i++) {
            u = mac.doFinal(u);
            for (int j = 0; j < t.length; j++) {
                t[j] ^= u[j];
            }
        }
        return parts[4] + "$" + toHex(t);
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // --- two-factor confirmation ---

    private boolean needsTwoFactor(String key) throws IOException {
        Path list = dataDir.resolve("twofactor.txt");
        return Files.isRegularFile(list) && Files.readAllLines(list, StandardCharsets.UTF_8).contains(key);
    }

    /** The user confirms a pending change at the box at once; the next try of that change passes. */
    private Answer twoFactor(Request request) {
        String key = pending;
        if (request.params.containsKey("tfa_active") && key != null) {
            confirmed.add(key);
            pending = null;
        }
        return Answer.text(200, "application/json", "{\"active\":" + (key != null) + ",\"done\":true,\"err\":0}");
    }

    // --- TR-064 ---

    private Answer soap(Request request, String soapAction) throws Exception {
        String serviceType = soapAction.substring(0, Math.max(0, soapAction.indexOf('#')));
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        String body = new String(request.body, StandardCharsets.UTF_8);
        Matcher call = Pattern.compile("(?s)<u:" + Pattern.quote(action) + "[^>]*>(.*?)</u:" + Pattern.quote(action) + ">").matcher(body);
        if (call.find()) {
            Matcher arg = SOAP_ARG.matcher(call.group(1));
            while (arg.find()) {
                request.params.put(arg.group(1), arg.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
            }
        }
        request.note = " soap=" + action;
        if (!digestValid(request)) {
            String nonce = hex(8).toUpperCase();
            nonces.add(nonce);
            Answer challenge = Answer.empty(401);
            challenge.headers.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5, qop=\"auth\"");
            return challenge;
        }
        Path file = find(request, key(request.path) + "/" + action);
        if (file == null) {
            boolean index = request.params.containsKey("NewIndex");
            return fault(index ? 713 : 401, index ? "SpecifiedArrayIndexInvalid" : "Invalid Action");
        }
        String out = substitute(read(file), null).trim();
        return Answer.text(200, "text/xml", envelope("<u:" + action + "Response xmlns:u=\"" + serviceType + "\">\n" + out
                + (out.isEmpty() ? "" : "\n") + "</u:" + action + "Response>"));
    }

    private boolean digestValid(Request request) throws Exception {
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> items = new HashMap<>();
        Matcher m = DIGEST_ITEM.matcher(auth.substring(7));
        while (m.find()) {
            items.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        if (!user.equals(items.get("username")) || items.get("nonce") == null || !nonces.remove(items.get("nonce"))) {
            return false;
        }
        String ha1 = md5Hex(user + ":" + items.get("realm") + ":" + password);
        String ha2 = md5Hex(request.method + ":" + items.get("uri"));
        String expected = md5Hex(ha1 + ":" + items.get("nonce") + ":" + items.get("nc") + ":" + items.get("cnonce") + ":" + items.get("qop") + ":" + ha2);
        return expected.equals(items.get("response"));
    }

    private static String md5Hex(String text) throws Exception {
        return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\"?>\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n<s:Body>\n" + content + "\n</s:Body>\n</s:Envelope>\n";
    }

    private static Answer fault(int code, String description) {
        return Answer.text(500, "text/xml", envelope("<s:Fault>\n<faultcode>s:Client</faultcode>\n<faultstring>UPnPError</faultstring>\n<detail>\n"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">\n<errorCode>" + code + "</errorCode>\n<errorDescription>"
                + description + "</errorDescription>\n</UPnPError>\n</detail>\n</s:Fault>"));
    }

    /** Command line: data dir, user, password, http port, call-monitor port [, log file]. */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: RouterStandIn <data dir> <user> <password> <http port> <call-monitor port> [log file]");
            System.exit(2);
        }
        RouterStandIn router = new RouterStandIn(Paths.get(args[0]), args[1], args[2]);
        if (args.length > 5) {
            router.setLogFile(Paths.get(args[5]));
        }
        router.start(Integer.parseInt(args[3]), Integer.parseInt(args[4]));
        System.out.println("router stand-in: " + router.baseUrl() + ", call monitor port " + router.getCallMonitorPort() + ", log " + router.getLogFile());
        Thread.currentThread().join();
    }
}
