/*
 * Stand-in for a Nacos 1.x config server, which no registry serves: the HTTP calls that
 * nacos-client 1.4.8 makes to publish, read and watch configs and to log in, kept in memory.
 * Run: java stubs/nacos-server/stub/nacos/NacosServer.java [port [username password]]
 */
package stub.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NacosServer {

    private final Map<String, String> configs = new ConcurrentHashMap<>();

    private final String username;

    private final String password;

    /**
     * One token is made per server and its age is never checked, so it stays valid for the
     * server's whole life although login reports a tokenTtl of 18000 seconds; a real Nacos server
     * rejects a token once that time has passed.
     */
    private final String token = UUID.randomUUID().toString();

    private final HttpServer server;

    /**
     * Without a username, no login is asked.
     */
    public NacosServer(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Only login, config publish and read, and the config listener are served; every other
        // Nacos API, such as the naming service, gets a 404 here, where a real server would
        // answer.
        server.createContext("/nacos/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        NacosServer server = new NacosServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848,
                args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/nacos/v1/auth/users/login")) {
                boolean ok = username != null && username.equals(params.get("username"))
                        && password.equals(params.get("password"));
                reply(exchange, ok ? 200 : 403, ok ? "{\"accessToken\":\"" + token + "\",\"tokenTtl\":18000}"
                        : "unknown user or wrong password");
            } else if (username != null && !token.equals(params.get("accessToken"))) {
                reply(exchange, 403, "no access token");
            } else if (path.equals("/nacos/v1/cs/configs/listener")) {
                String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
                boolean hold = timeout != null
                        && exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup") == null;
                reply(exchange, 200, URLEncoder.encode(changed(params.get("Listening-Configs"),
                        hold ? System.currentTimeMillis() + Long.parseLong(timeout) : 0), "UTF-8"));
            } else if (path.equals("/nacos/v1/cs/configs")) {
                String key = key(params.get("dataId"), params.get("group"), params.get("tenant"));
                if ("POST".equals(exchange.getRequestMethod())) {
                    synchronized (this) {
                        configs.put(key, params.get("content"));
                        notifyAll();
                    }
                    reply(exchange, 200, "true");
                } else {
                    String content = configs.get(key);
                    reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
                }
            } else {
                reply(exchange, 404, "no such path: " + path);
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString());
        }
    }

    /**
     * The entries of "dataId^2group^2md5[^2tenant]^1" whose md5 differs from the stored content,
     * waiting until the deadline for a publish to change one.
     */
    private synchronized String changed(String listening, long deadline) throws Exception {
        StringBuilder changed = new StringBuilder();
        for (String entry : listening.split("\1")) {
            String[] words = entry.split("\2", -1);
            String tenant = words.length > 3 ? words[3] : null;
            if (!md5(configs.get(key(words[0], words[1], tenant))).equals(words[2])) {
                changed.append(words[0]).append('\2').append(words[1]).append(tenant == null ? "" : "\2" + tenant)
                        .append('\1');
            }
        }
        long wait = deadline - System.currentTimeMillis();
        if (changed.length() > 0 || wait <= 0) {
            return changed.toString();
        }
        wait(wait);
        return changed(listening, deadline);
    }

    private static String key(String dataId, String group, String tenant) {
        return dataId + '\2' + group + '\2' + tenant;
    }

    private static String md5(String content) throws Exception {
        return content == null ? "" : String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8))));
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        Map<String, String> params = new HashMap<>();
        for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + (body.hasNext() ? body.next() : ""))
                .split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
