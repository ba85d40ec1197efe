/*
 * Stand-in for the app's own server, which can't be had here: an HTTP server on 127.0.0.1. POST
 * answers command=initialize from data.json (each server's data_tunnel and ray_config encrypted at
 * startup with the same AES and key strings as the app) and records command=err_ip reports; GET
 * serves the country code, the ping image, the connection check and images. Every URL in its data
 * points back at itself.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import openvpn.security.traffic.Secrets;

public class AppServer {

    private static final Secrets KEYS = new Secrets();
    private static final String ARG = "";
    private final HttpServer http;
    private final byte[] image;
    // The initialize answer; tests may change it before the app asks.
    public final JSONObject data;
    public final int tunnelPort;
    // The country code the country check gets.
    public volatile String country = "DE";
    // The ip of every err_ip report, and every request line ("METHOD path [command]").
    public final List<String> errIpReports = new CopyOnWriteArrayList<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public AppServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        try (ServerSocket free = new ServerSocket(0)) {
            tunnelPort = free.getLocalPort();
        }
        try (InputStream in = AppServer.class.getResourceAsStream("/image.png")) {
            image = in.readAllBytes();
        }
        String text;
        try (InputStream in = AppServer.class.getResourceAsStream("/data.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        data = new JSONObject(text.replace("SERVER", host()).replace("TUNNEL_PORT", String.valueOf(tunnelPort)));
        JSONArray servers = data.getJSONArray("server_list");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            server.put("data_tunnel", encryptTunnel(server.getJSONObject("data_tunnel").toString()));
            server.put("ray_config", encrypt(KEYS.getc5c3b6f1606c45e7462a4fb4babec5f1(ARG) + "." + KEYS.getfc96fdf7c6c6fa130dfdbc406b26e68a(ARG) + "." + KEYS.get294ef20e05970de0c3cecab7e7456f65(ARG),
                    KEYS.getfb39e04e45558c0481b428be4277f04c(ARG) + "." + KEYS.getf592b0b72720d22def62f7f174831e74(ARG) + "." + KEYS.get0907a9e8d3d05cafbb0ed6e92b26a932(ARG),
                    appLayer(server.getString("ray_config"))));
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public String url() {
        return "http://" + host() + "/api";
    }

    // A server URL as the app keeps its server list: encrypted with the URL key strings.
    public static String encryptedUrl(String url) {
        return encrypt(KEYS.get6bc7738a0c8132416105ddef25ae2a62(ARG), KEYS.get16498eb79686a2dc2c552b15c2c1f7a0(ARG), url);
    }

    public void stop() {
        http.stop(0);
    }

    // A server's data_tunnel as the app reads it: the app's layer, then the tunnel key strings.
    public static String encryptTunnel(String json) {
        return encrypt(KEYS.get4c0a51c7cda8932593d21e274efd1dff(ARG) + "." + KEYS.get0cd0ec5955f325c7587f7bda4554bcd6(ARG) + "." + KEYS.get16498eb79686a2dc2c552b15c2c1f7a0(ARG),
                KEYS.get5c61c34891ec5879f6d658a16cf14e99(ARG) + "." + KEYS.get92a03cf1fe62000e7ec664610003135c(ARG) + "." + KEYS.getfe85113606297a309881305f512359e7(ARG),
                appLayer(json));
    }

    // The app's own layer (MainActivity.decrypt).
    private static String appLayer(String text) {
        return encrypt(KEYS.get6cf9409a3d91e55057d28a9114b6747a(ARG) + "openvpnMainActivity", "thisToast" + KEYS.getb65b9f0ca59ce4652474c1aa7e0f15ba(ARG), text);
    }

    static String encrypt(String key, String iv, String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash("SHA-256", key), "AES"), new IvParameterSpec(hash("MD5", iv)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hash(String algorithm, String text) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
    }

    // The hourly token as the app builds it (Latin digits), for the hour that holds the time.
    static String token(long time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = KEYS.getc5c3b6f1606c45e7462a4fb4babec5f1(ARG) + format.format(new Date(time)) + KEYS.get4b01a51dee9e3a205824aea188bb4a02(ARG);
        StringBuilder hex = new StringBuilder();
        for (byte b : hash("SHA-256", text)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("POST") && path.equals("/api")) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                requests.add("POST " + path + " " + form.get("command"));
                reply(exchange, 200, "application/json", api(form).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            requests.add(exchange.getRequestMethod() + " " + path);
            switch (path) {
                case "/country":
                    reply(exchange, 200, "text/plain", country.getBytes(StandardCharsets.UTF_8));
                    break;
                case "/check":
                    reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                    break;
                case "/ping.jpg":
                case "/image.png":
                    reply(exchange, 200, "image/png", image);
                    break;
                default:
                    reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject api(Map<String, String> form) throws Exception {
        long now = System.currentTimeMillis();
        String auth = form.getOrDefault("auth", "");
        // The token of this hour, or of the last one for a request sent just before the hour.
        if (!auth.equals(token(now)) && !auth.equals(token(now - 3600_000L))) {
            return new JSONObject().put("result", "error").put("body", "Authentication failed");
        }
        switch (form.getOrDefault("command", "")) {
            case "initialize":
                JSONObject answer = new JSONObject(data.toString());
                JSONObject languages = (JSONObject) answer.remove("languages");
                answer.put("lang_content", languages.optJSONObject(form.getOrDefault("lang", "en")) != null
                        ? languages.getJSONObject(form.get("lang")) : languages.getJSONObject("en"));
                return answer;
            case "err_ip":
                errIpReports.add(form.get("ip"));
                return new JSONObject().put("result", "success");
            default:
                return new JSONObject().put("result", "error").put("body", "Unknown command");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
