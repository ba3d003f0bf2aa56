// Stand-in for the ad network's servers, which can't be had here: a small HTTP server on loopback
// (the JDK's com.sun.net.httpserver, port chosen at start). It serves the creative files of a folder
// under /files/, with Range requests, and answers /ad?slot=ID with the ad of a slot it was given
// (JSON: id, type, movie and resource URLs, width and height), or 204 (no ad) for any other slot.
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class AdNetworkServer {
    public final HttpServer server;
    private final File folder;
    private final Map<String, String> answers = new ConcurrentHashMap<>();

    public AdNetworkServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", this::serveFile);
        server.createContext("/ad", this::answerAd);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The address that the SDK's server setting points at. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public String fileUrl(String name) {
        return baseUrl() + "/files/" + name;
    }

    /** Gives the slot an ad of the slot type, with files of the folder and the ad's size. */
    public void addSlot(String slotId, String type, String movie, List<String> resources, int width, int height) {
        StringBuilder urls = new StringBuilder();
        for (String resource : resources) {
            urls.append(urls.length() == 0 ? "" : ",").append('"').append(fileUrl(resource)).append('"');
        }
        answers.put(slotId, String.format("{\"id\":\"ad-%s\",\"type\":\"%s\",\"movie\":\"%s\",\"resources\":[%s],"
                + "\"width\":%d,\"height\":%d}", slotId, type, fileUrl(movie), urls, width, height));
    }

    public void stop() {
        server.stop(0);
    }

    private void answerAd(HttpExchange exchange) throws IOException {
        String answer = null;
        for (String parameter : exchange.getRequestURI().getRawQuery().split("&")) {
            if (parameter.startsWith("slot=")) {
                answer = answers.get(URLDecoder.decode(parameter.substring("slot=".length()), StandardCharsets.UTF_8));
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(code, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (long left = end - start + 1; left > 0; ) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }
}
