// Stand-in for the reward server the reward SDK talks to, on loopback (the JDK's
// com.sun.net.httpserver, on a port chosen at the first start and kept across restarts). It keeps
// its members in memory and answers in the form the SDK's requests parse:
//   GET  /memberinfo                the member's batch; sets the rpga cookie for a new member, who is
//                                   then a first-session user; 400 for a wrong app code
//   POST /action {"actionCode"}     counts the action into the member's batch; the action that fills
//                                   the batch (the limit given at start) flushes it and earns a record,
//                                   answered with a display event (a modal that persists)
//   POST /presentui {"actionCode"}  the member's records for that action code
//   GET  /claim/<cart>/<date>, /portal   plain pages;   GET /image/<name>.png   a small solid image
//   GET  /signin/config             how sign-in works: enabled when the server was started with a
//                                   login; the form's address, the end address and the fill-in script
// and the sign-in service, which accepts only the login it was started with, on the host name
// localhost (the reward host being 127.0.0.1): GET /signin leads to the form at /auth/login; a
// POST there leads to /signin/complete on the reward host, or to the end address /auth/end.
package jp.co.valvilio.reward.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardServer {
    private final String appCode;
    private final int batchLimit;
    private final String loginId;
    private final String password;
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final List<String> actions = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private int port;

    private static class Member {
        int pending;
        boolean flushed;
        final List<JSONObject> records = new ArrayList<>();
    }

    public RewardServer(String appCode, int batchLimit) {
        this(appCode, batchLimit, null, null);
    }

    public RewardServer(String appCode, int batchLimit, String loginId, String password) {
        this.appCode = appCode;
        this.batchLimit = batchLimit;
        this.loginId = loginId;
        this.password = password;
    }

    public synchronized RewardServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public int getPort() {
        return port;
    }

    /** The action codes posted to /action, in order, whether or not they were counted. */
    public List<String> getActions() {
        return new ArrayList<>(actions);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/image/") && path.endsWith(".png")) {
                BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                int[] green = new int[64];
                Arrays.fill(green, 0x008040);
                image.setRGB(0, 0, 8, 8, green, 0, 8);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (path.equals("/signin")) {
                redirect(exchange, "http://localhost:" + port + "/auth/login");
            } else if (path.equals("/auth/login") && !body.isEmpty()) {
                Map<String, String> form = new HashMap<>();
                for (String field : body.split("&")) {
                    String[] nameValue = field.split("=", 2);
                    form.put(nameValue[0], URLDecoder.decode(nameValue.length == 2 ? nameValue[1] : "", StandardCharsets.UTF_8));
                }
                boolean accepted = loginId != null && loginId.equals(form.get("id")) && password.equals(form.get("password"));
                redirect(exchange, accepted ? "http://127.0.0.1:" + port + "/signin/complete" : "http://localhost:" + port + "/auth/end");
            } else if (path.equals("/auth/login")) {
                page(exchange, 200, "<form method=\"post\"><input name=\"id\"><input name=\"password\""
                        + " type=\"password\"><input type=\"submit\" value=\"Sign in\"></form>");
            } else if (path.equals("/auth/end") || path.equals("/signin/complete")) {
                page(exchange, 200, path.equals("/auth/end") ? "<h1>Sign-in failed</h1>" : "<h1>Signed in</h1>");
            } else if (path.startsWith("/claim/") || path.equals("/portal")) {
                page(exchange, 200, "<h1>" + (path.equals("/portal") ? "Reward portal" : "Claim " + path.substring(7)) + "</h1>");
            } else if (!appCode.equals(exchange.getRequestHeaders().getFirst("appCode"))) {
                json(exchange, 400, new JSONObject().put("error", "app code is invalid"));
            } else if (path.equals("/signin/config")) {
                json(exchange, 200, new JSONObject().put("enabled", loginId != null)
                        .put("startUrl", "http://localhost:" + port + "/auth/login")
                        .put("endUrl", "http://localhost:" + port + "/auth/end")
                        .put("script", "javascript:(function(){var f=document.forms[0];f.id.value='%s';"
                                + "f.password.value='%s';f.submit();})()"));
            } else if (path.equals("/memberinfo")) {
                String id = cookie(exchange, "rpga");
                boolean first = id == null || !members.containsKey(id);
                if (first) {
                    id = UUID.randomUUID().toString();
                    members.put(id, new Member());
                    exchange.getResponseHeaders().add("Set-Cookie", "rpga=" + id + "; Path=/");
                }
                json(exchange, 200, batch(members.get(id)).put("firstSession", first));
            } else {
                Member member = members.get(String.valueOf(cookie(exchange, "rpga")));
                String code = body.isEmpty() ? "" : new JSONObject(body).optString("actionCode");
                if (path.equals("/action")) {
                    actions.add(code);
                }
                if (member == null) {
                    json(exchange, 401, new JSONObject().put("error", "no member"));
                } else if (path.equals("/action")) {
                    json(exchange, 200, action(member, code));
                } else if (path.equals("/presentui")) {
                    JSONArray records = new JSONArray();
                    for (JSONObject record : member.records) {
                        if (code.equals(record.getString("actionCode"))) {
                            records.put(record);
                        }
                    }
                    json(exchange, 200, new JSONObject().put("records", records));
                } else {
                    page(exchange, 404, "<h1>Not found</h1>");
                }
            }
        } catch (JSONException e) {
            json(exchange, 500, new JSONObject());
        }
    }

    private JSONObject action(Member member, String actionCode) throws JSONException {
        synchronized (member) {
            member.pending++;
            member.flushed = member.pending >= batchLimit;
            JSONObject answer = new JSONObject();
            if (member.flushed) {
                member.pending = 0;
                JSONObject record = new JSONObject().put("actionCode", actionCode)
                        .put("label", "cart-" + (member.records.size() + 1)).put("count", batchLimit)
                        .put("timestamp", System.currentTimeMillis()).put("pageName", "reward");
                member.records.add(record);
                answer.put("displayEvent", new JSONObject().put("type", "MODAL").put("persist", true)
                        .put("record", record).put("pausedRecord", new JSONObject(record.toString()).put("pageName", "paused")));
            }
            return answer.put("batch", batch(member));
        }
    }

    private JSONObject batch(Member member) throws JSONException {
        return new JSONObject().put("pendingCount", member.pending).put("limit", batchLimit).put("flushed", member.flushed);
    }

    private static String cookie(HttpExchange exchange, String name) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String pair : cookies == null ? new String[0] : cookies.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (nameValue[0].equals(name) && nameValue.length == 2) {
                return nameValue[1];
            }
        }
        return null;
    }

    private static void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange exchange, int code, String content) throws IOException {
        String html = "<html><body>" + content + "</body></html>";
        send(exchange, code, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
