// Stand-in for the four servers the MIDlet calls (channel catalogue, feed relay, ad server,
// stats server), for local runs and tests; not the real services.
// Run from the repo root: java stubs/StandIn.java [port]   (data files are read from ./stubs)
// Point the MIDlet's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class StandIn {
    /** Shared secret of the stats checksum. */
    public static final String SECRET = "k3Rq8vZ1mT6wXy2nB7cF4hJ9pL0sD5gA";
    /** Ad id to total impressions reported to the ad server. */
    public static final Map<Integer, Integer> IMPRESSIONS = Collections.synchronizedMap(new TreeMap<Integer, Integer>());
    /** Stats reports received: "<query> -> 200" or "<query> -> 403". */
    public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<String>());
    private static final AtomicInteger NEXT_USER = new AtomicInteger(1);

    public static HttpServer start(int port, final File dir) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex, dir, server.getAddress().getPort());
                } catch (Exception e) {
                    send(ex, 500, "text/plain", bytes("error: " + e));
                } finally {
                    ex.close();
                }
            }
        });
        // Pooled (the relay calls back into this server); daemon threads so stop() lets a test JVM exit.
        server.setExecutor(Executors.newFixedThreadPool(8, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port, new File("stubs"));
        System.out.println("stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void route(HttpExchange ex, File dir, int port) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (path.equals("/rss/get_rss_list.php")) {
            String text = new String(read(new File(dir, "catalogue.txt")), "UTF-8").trim();
            send(ex, 200, "text/plain; charset=UTF-8", bytes(text.replace("PORT", String.valueOf(port))));
        } else if (path.equals("/rss/get_rss_bylink.php")) {
            relay(ex, q.get("url"));
        } else if (path.matches("/feeds/[A-Za-z0-9_-]+\\.xml")) {
            File f = new File(new File(dir, "feeds"), path.substring(7));
            if (f.isFile()) send(ex, 200, "text/xml", read(f));
            else send(ex, 404, "text/plain", bytes("no such feed"));
        } else if (path.startsWith("/export")) {
            send(ex, 200, "text/plain; charset=UTF-8", bytes(ads(ex, dir)));
        } else if (path.equals("/ads/banner.png")) {
            send(ex, 200, "image/png", read(new File(dir, "banner.png")));
        } else if (path.startsWith("/click")) {
            System.out.println("click: " + ex.getRequestURI().getRawQuery());
            send(ex, 200, "text/plain", bytes("Thank you for your click."));
        } else if (path.startsWith("/log/reportRun")) {
            report(ex, q);
        } else {
            send(ex, 404, "text/plain", bytes("not found: " + path));
        }
    }

    /** Feed relay: fetches the link directly (never through the JVM's proxy) and passes it on. */
    private static void relay(HttpExchange ex, String link) throws IOException {
        if (link == null || link.length() == 0) {
            send(ex, 400, "text/plain", bytes("missing url"));
            return;
        }
        byte[] body;
        int status;
        String type;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            status = c.getResponseCode();
            type = c.getContentType();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            body = in == null ? new byte[0] : readAll(in);
        } catch (IOException e) {
            send(ex, 502, "text/plain", bytes("relay failed: " + e));
            return;
        }
        send(ex, status, type == null ? "text/xml" : type, body);
    }

    /** Ad server: records impressions and answers the user id, click base URL and the ads. */
    private static String ads(HttpExchange ex, File dir) throws IOException {
        Map<String, String> f = params(new String(readAll(ex.getRequestBody()), "UTF-8"));
        String publisher = f.get("publisherID");
        if (publisher == null || publisher.length() == 0) return "no publisher";
        String user = f.get("userID");
        if (user == null || user.length() == 0) user = "u" + NEXT_USER.getAndIncrement();
        String imps = f.get("impressions");
        if (imps != null) {
            for (String pair : imps.split(",")) {
                String[] p = pair.trim().split("-");
                if (p.length != 2) continue;
                try {
                    Integer id = Integer.valueOf(p[0].trim());
                    int n = Integer.parseInt(p[1].trim());
                    synchronized (IMPRESSIONS) {
                        Integer old = IMPRESSIONS.get(id);
                        IMPRESSIONS.put(id, (old == null ? 0 : old) + n);
                    }
                } catch (NumberFormatException e) {
                    // ignore a malformed pair
                }
            }
        }
        System.out.println("ads: publisher=" + publisher + " user=" + user + " impressions=" + imps
                + " totals=" + IMPRESSIONS);
        String base = "http://" + host(ex);
        StringBuilder sb = new StringBuilder("userID=" + user + "\nlink=" + base + "/click/?userID=" + user);
        for (String line : new String(read(new File(dir, "ads.txt")), "UTF-8").split("\r?\n")) {
            String[] a = line.split("__", 3);
            if (a.length < 3 || a[0].trim().length() == 0) continue;
            String pic = a[1].length() == 0 ? "" : base + a[1];
            sb.append("\n=").append(a[0]).append("__").append(pic).append("__").append(a[2]).append("__0");
        }
        return sb.toString();
    }

    /** Stats server: checks the checksum of a run report; 200 if it matches, else 403. */
    private static void report(HttpExchange ex, Map<String, String> q) throws IOException {
        String ua = ex.getRequestHeaders().getFirst("DEVICE_UA");
        String s = "" + q.get("devID") + q.get("softID") + q.get("firstRun") + q.get("runTimes") + q.get("userID");
        if (q.containsKey("downloadSource")) s += q.get("downloadSource");
        if (q.containsKey("downloadID")) s += q.get("downloadID");
        s += ua == null ? "" : ua;
        int status = checksum(s).equals(q.get("checksum")) ? 200 : 403;
        String entry = ex.getRequestURI().getRawQuery() + " -> " + status;
        REPORTS.add(entry);
        System.out.println("report: " + entry + " (DEVICE_UA=" + ua + ")");
        send(ex, status, "text/plain", bytes(status == 200 ? "OK" : "bad checksum"));
    }

    /** The checksum as the client computes it. */
    public static String checksum(String s) {
        int[] d = new int[4];
        for (int i = 0; i < s.length(); i++) d[i % 4] ^= s.charAt(i) ^ SECRET.charAt(i % 32);
        return "" + d[0] + d[1] + d[2] + d[3];
    }

    /** Host (and port) the request was addressed to: the absolute URI's, else the Host header. */
    private static String host(HttpExchange ex) {
        URI u = ex.getRequestURI();
        if (u.getRawAuthority() != null) return u.getRawAuthority();
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    /** Splits a=b&c=d on & and the first =, decoding leniently. */
    private static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            if (part.length() == 0) continue;
            int eq = part.indexOf('=');
            m.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] bytes(String s) throws IOException {
        return s.getBytes("UTF-8");
    }

    private static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
