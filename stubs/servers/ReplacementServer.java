// Replacement for the app's servers, which these machines cannot reach. One small server in this
// JVM answers for the three hosts the code names, on this machine: a setting points the host
// names here (jdk.net.hosts.file, see tools/hosts) and the JVM's trust store holds the key it
// serves TLS with (made at build time by tools/android.sh), so the URLs in the code stay.
//   https://imagetool.example/processor/oilify.php   runs an oil-paint filter over the uploaded
//       multipart "fileToUpload" JPEG, keeps the result and answers {"url": ["<its address>"]}
//   https://splashfeed.example/splash.php             answers {"splash": <campaign file>} (not on
//       plain http); the campaign's image is served from the campaign file's folder under /images/
//   http://referral.example/referral/referral.php     records each ping
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    private static ReplacementServer running;

    /** The query strings of the requests each endpoint received, oldest first. */
    public final List<String> uploadQueries = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> splashQueries = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> referralPings = Collections.synchronizedList(new ArrayList<String>());
    /** The image of the last upload, as received. */
    public volatile File lastUpload;
    /** While true the processor refuses uploads with 503 and no body. */
    public volatile boolean refuseUploads;
    /** The splash feed's campaign: a JSON object, served as the "splash" member. */
    public volatile File campaign;

    private final File results;
    /** Names the kept files; not the clock, which Robolectric's sandbox holds still. */
    private final AtomicInteger serial = new AtomicInteger();

    private ReplacementServer() throws IOException {
        results = Files.createTempDirectory("processor").toFile();
    }

    /**
     * Starts the server once per JVM (root binds ports 80 and 443) and returns it.
     */
    public static synchronized ReplacementServer start() throws Exception {
        if (running == null) {
            ReplacementServer server = new ReplacementServer();
            InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", exchange -> {
                if (host(exchange).equals("splashfeed.example")) {
                    server.plain(exchange);
                } else {
                    server.imagetool(exchange);
                }
            });
            https.start();
            HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
            http.createContext("/", server::plain);
            http.start();
            running = server;
        }
        return running;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void imagetool(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/processor/oilify.php")) {
            uploadQueries.add(exchange.getRequestURI().getRawQuery());
            byte[] upload = multipartFile(exchange, "fileToUpload");
            if (refuseUploads || upload == null) {
                answer(exchange, 503, new byte[0]);
                return;
            }
            File received = new File(results, "upload" + serial.incrementAndGet() + ".jpg");
            Files.write(received.toPath(), upload);
            lastUpload = received;
            BufferedImage picture = ImageIO.read(received);
            if (picture == null) {
                answer(exchange, 415, new byte[0]);
                return;
            }
            File result = new File(results, "oil" + serial.incrementAndGet() + ".jpg");
            ImageIO.write(oilPaint(picture, 3, 20), "jpg", result);
            answer(exchange, 200, ("{\"url\": [\"https://imagetool.example/processor/results/" + result.getName() + "\"]}")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/processor/results/")) {
            serveFile(exchange, new File(results, new File(path).getName()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private void plain(HttpExchange exchange) throws IOException {
        String host = host(exchange);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (host.equals("splashfeed.example") && path.equals("/splash.php") && exchange instanceof HttpsExchange) {
            splashQueries.add(query);
            String splash = campaign == null ? "null" : new String(Files.readAllBytes(campaign.toPath()), StandardCharsets.UTF_8);
            answer(exchange, 200, ("{\"splash\": " + splash + "}").getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("splashfeed.example") && path.startsWith("/images/") && campaign != null) {
            serveFile(exchange, new File(campaign.getParentFile(), new File(path).getName()));
        } else if (host.equals("referral.example") && path.equals("/referral/referral.php")) {
            referralPings.add(query);
            answer(exchange, 200, "{\"status\": \"ok\"}".getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static String host(HttpExchange exchange) {
        return String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
    }

    /**
     * The oil-paint filter: each pixel takes the mean colour of the most common intensity level
     * among its neighbours within radius.
     */
    public static BufferedImage oilPaint(BufferedImage source, int radius, int levels) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] rgb = source.getRGB(0, 0, width, height, null, 0, width);
        int[] level = new int[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            int intensity = (((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3;
            level[i] = intensity * (levels - 1) / 255;
        }
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] count = new int[levels];
        int[] red = new int[levels];
        int[] green = new int[levels];
        int[] blue = new int[levels];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                java.util.Arrays.fill(count, 0);
                java.util.Arrays.fill(red, 0);
                java.util.Arrays.fill(green, 0);
                java.util.Arrays.fill(blue, 0);
                for (int ny = Math.max(0, y - radius); ny <= Math.min(height - 1, y + radius); ny++) {
                    for (int nx = Math.max(0, x - radius); nx <= Math.min(width - 1, x + radius); nx++) {
                        int i = ny * width + nx;
                        int l = level[i];
                        count[l]++;
                        red[l] += (rgb[i] >> 16) & 0xff;
                        green[l] += (rgb[i] >> 8) & 0xff;
                        blue[l] += rgb[i] & 0xff;
                    }
                }
                int most = 0;
                for (int l = 1; l < levels; l++) {
                    if (count[l] > count[most]) {
                        most = l;
                    }
                }
                out.setRGB(x, y, (red[most] / count[most]) << 16 | (green[most] / count[most]) << 8 | blue[most] / count[most]);
            }
        }
        return out;
    }

    /**
     * The bytes of the multipart/form-data part with the given name, or null.
     */
    private static byte[] multipartFile(HttpExchange exchange, String name) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf(boundary, start + boundary.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(start + boundary.length(), next);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                // The part's content ends before the CRLF that precedes the next boundary.
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next;
        }
        return null;
    }

    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
