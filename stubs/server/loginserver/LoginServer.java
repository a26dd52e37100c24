/*
 * Stand-in for the SDK's login server, which can't be had here. A small JDK-only HTTP server on
 * this machine's loopback address:
 *   GET /resource/game_center2.htm  the config that ConfigFetcher reads
 *   GET /oauth2/authorize.do        the sign-in page: redirects to redirect_uri with a fresh code
 *   GET /sdk/report.do              records (prints) a CommonStore report
 * Run: java stubs/server/loginserver/LoginServer.java PORT [CONFIG_FAILURES]
 * CONFIG_FAILURES makes that many config requests answer 503 first.
 */
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class LoginServer {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private int configFailures;
    private volatile CountDownLatch configGate = new CountDownLatch(0);

    public LoginServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/resource/game_center2.htm", this::config);
        server.createContext("/oauth2/authorize.do", this::authorize);
        server.createContext("/sdk/report.do", this::report);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        LoginServer server = new LoginServer(Integer.parseInt(args[0]));
        server.failConfig(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("login server stand-in on " + server.url());
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public synchronized void failConfig(int times) {
        configFailures = times;
    }

    /** Config answers wait until releaseConfig, as from a slow server. */
    public void holdConfig() {
        configGate = new CountDownLatch(1);
    }

    public void releaseConfig() {
        configGate.countDown();
    }

    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        try {
            configGate.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (configFailures > 0) {
                configFailures--;
                send(exchange, 503, "{}");
                return;
            }
        }
        String template = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/oauth2/authorize.do?"
                + "client_id=%s&redirect_uri=%s&response_type=%s&auth_action=%s";
        send(exchange, 200, "{\"status\":\"up\",\"login_and_register_url\":\"" + template + "\"}");
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String redirect = query(exchange).get("redirect_uri");
        if (redirect == null || redirect.isEmpty()) {
            send(exchange, 400, "{\"error\":\"redirect_uri missing\"}");
            return;
        }
        String code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        synchronized (this) {
            reports.add(params);
        }
        System.out.println("report: " + params);
        send(exchange, 200, "{\"result\":\"recorded\"}");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
