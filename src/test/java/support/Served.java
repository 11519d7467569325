package support;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Files served over HTTP from this machine, honouring "Range: bytes=N-" unless told to ignore it;
 * it keeps the Range headers it was asked for.
 */
public class Served implements AutoCloseable {

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** Answers a Range with the whole file and 200, as some servers do. */
    public volatile boolean ignoreRange;
    /** An answer breaks off, dropping its connection, once it reaches this byte of the file. */
    public volatile int cutAt = Integer.MAX_VALUE;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    public Served() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                ranges.add(range);
            }
            if (ignoreRange) {
                range = null;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                int from = 0;
                if (range != null) {
                    from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                }
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Paths under /slow come in 64 KB pieces, so that a download can be caught
                    // midway; under /stall the first piece is followed by 12 s of silence.
                    boolean slow = path.startsWith("/slow"), stall = path.startsWith("/stall");
                    for (int at = from; at < body.length; at += 65536) {
                        if (at >= cutAt) {
                            out.flush();
                            throw new IllegalStateException("cut short");
                        }
                        out.write(body, at, Math.min(65536, body.length - at));
                        if (slow || stall) {
                            out.flush();
                            Thread.sleep(slow ? 20 : at == from ? 12000 : 0);
                        }
                    }
                } catch (InterruptedException | java.io.IOException ignored) {
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String put(String path, byte[] body) {
        files.put(path, body);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An RSS 2.0 feed of items given as title, pubDate and enclosure path, in that order, triples.
     */
    public String feed(String path, String... items) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
                + " xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>Feed</title><link>" + url("/site") + "</link>");
        for (int i = 0; i < items.length; i += 3) {
            xml.append("<item><title>").append(items[i]).append("</title><link>").append(url("/page/" + i / 3))
                    .append("</link><pubDate>").append(items[i + 1]).append("</pubDate><description>About ").append(items[i])
                    .append("</description><content:encoded><![CDATA[<p><img src=\"").append(url("/img.png"))
                    .append("\"/>Text</p>]]></content:encoded><itunes:duration>12:34</itunes:duration><enclosure url=\"")
                    .append(url(items[i + 2])).append("\" length=\"2048\" type=\"audio/mpeg\"/></item>");
        }
        return put(path, xml.append("</channel></rss>").toString().getBytes());
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}
