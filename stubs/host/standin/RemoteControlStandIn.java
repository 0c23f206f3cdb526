package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the remote-control service on a home-network computer (a device, so not rebuilt):
 * a TLS port on 127.0.0.1 (key store "tls.p12" of a data folder, password "standin") that takes one
 * order per connection, a line "&lt;mode&gt;n&lt;/mode&gt;&lt;passwordHash&gt;md5&lt;/passwordHash&gt;
 * &lt;commandLine&gt;...&lt;/commandLine&gt;&lt;language&gt;xx&lt;/language&gt;" and a line "done", and
 * answers with lines ending in "done": for mode 7 (screenshot) "&lt;image&gt;" and a Base64 PNG of
 * its screen, for mode 8 the command line it ran, else the mode it carried out; a refusal when the
 * hash is not the MD5 of its password. Each order is kept for the caller to read.
 */
public class RemoteControlStandIn {

    private static final Pattern MODE = Pattern.compile("<mode>(\\d+)</mode>");
    private static final Pattern HASH = Pattern.compile("<passwordHash>(\\w*)</passwordHash>");
    private static final Pattern COMMAND = Pattern.compile("<commandLine>(.*?)</commandLine>");

    private final String passwordHash;
    private final SSLServerSocket server;
    private final List<String> orders = new CopyOnWriteArrayList<>();

    /** Listens on a free port of 127.0.0.1 with the key store of the data folder. */
    public RemoteControlStandIn(Path dataDir, String password) throws Exception {
        passwordHash = md5Hex(password);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataDir.resolve("tls.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::serve, "RemoteControlStandIn");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The orders received so far, one line each. */
    public List<String> orders() {
        return new ArrayList<>(orders);
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder order = new StringBuilder();
                for (String line = in.readLine(); line != null && !line.equals("done"); line = in.readLine()) {
                    order.append(line);
                }
                orders.add(order.toString());
                PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
                out.println(answer(order.toString()));
                out.println("done");
            } catch (Exception e) {
                // closed by stop(), or the client went away
            }
        }
    }

    private String answer(String order) throws Exception {
        if (!passwordHash.equals(group(HASH, order))) {
            return "Wrong password";
        }
        String mode = group(MODE, order);
        if ("7".equals(mode)) {
            return "<image>" + Base64.getEncoder().encodeToString(screen()) + "</image>";
        }
        if ("8".equals(mode)) {
            return "Executed: " + group(COMMAND, order);
        }
        return "Mode " + mode + " carried out";
    }

    /** Its screen: a small picture, blue with a white bar. */
    private static byte[] screen() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 64, 48);
        g.setColor(Color.WHITE);
        g.fillRect(0, 40, 64, 8);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String group(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
