/*
 * Stand-in for the video host (the web server the plug-in streams video files from): a small local
 * file server on a free loopback port that serves the files of one folder by GET and HEAD, with
 * Content-Length and single byte ranges (Range: bytes=first-[last], answered with 206 and
 * Content-Range).
 */
package videohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoHost {
    /**
     * Suffix ranges such as bytes=-500 and lists of ranges, both allowed by the HTTP range
     * standard, fail this pattern and get 416 here.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File root;
    private final HttpServer server;

    private VideoHost(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "VideoHost");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Serves the files of the given folder until {@link #stop()}. */
    public static VideoHost start(File root) throws IOException {
        return new VideoHost(root);
    }

    public String url(String fileName) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + fileName;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            long total = file.length();
            long first = 0;
            long last = total - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                if (!m.matches() || Long.parseLong(m.group(1)) >= total) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                first = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    last = Math.min(last, Long.parseLong(m.group(2)));
                }
                if (last < first) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
            }
            long length = last - first + 1;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, length);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(first);
                byte[] buffer = new byte[64 * 1024];
                while (length > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                    if (n < 0) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    length -= n;
                }
            } catch (IOException clientGone) {
                // the player closed the connection before the end of the range
            }
        } finally {
            exchange.close();
        }
    }
}
