/*
 * Stand-in for the log server that receives the HTTP appender's error posts
 * (com.solsadex.basic.logger.Log4j1HTTPAppenderImpl): it answers
 * GET .../on_appl_error.php?... and prints each request as a readable block on stdout.
 *
 * Run: java stubs/logserver/LogServer.java <port>
 * Point the appender at it with STR_HTTP_APPENDER_SERVER_URL=http://127.0.0.1:<port>/
 * (the URL must end with a slash).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class LogServer {
    private static final String SCRIPT = "/on_appl_error.php";

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java LogServer.java <port>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        // The JDK server drops requests whose request line + headers exceed 384 KiB by default
        // (closes the connection, no response); long Base64 stack traces can pass that. 0 = no limit.
        if (System.getProperty("sun.net.httpserver.maxReqHeaderSize") == null) {
            System.setProperty("sun.net.httpserver.maxReqHeaderSize", "0");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LogServer::handle);
        server.start();
        System.out.println("LogServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path == null || !path.endsWith(SCRIPT)) {
                reply(exchange, 404, "not found\n");
            } else if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "only GET\n");
            } else {
                Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
                print(path, params);
                reply(exchange, 200, "OK logged MsgInd=" + params.get("MsgInd") + "\n");
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static synchronized void print(String path, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("===== ").append(path).append('\n');
        sb.append("action: ").append(params.get("action")).append('\n');
        sb.append("MsgInd: ").append(params.get("MsgInd")).append('\n');
        if (params.containsKey("MsgMaxReached")) {
            sb.append("MsgMaxReached: ").append(params.get("MsgMaxReached")).append('\n');
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            String name = e.getKey();
            if (!name.equals("action") && !name.equals("MsgInd") && !name.equals("MsgMaxReached")
                    && !name.startsWith("gzb64_")) {
                sb.append(name).append(": ").append(e.getValue()).append('\n');
            }
        }
        for (String name : new String[] {"gzb64_msg", "gzb64_stack", "gzb64_env"}) {
            sb.append("--- ").append(name).append(" ---\n");
            if (params.containsKey(name)) {
                String text = decode(params.get(name));
                sb.append(text);
                if (!text.isEmpty() && !text.endsWith("\n")) {
                    sb.append('\n');
                }
            } else {
                sb.append("(absent)\n");
            }
        }
        sb.append("=====\n");
        System.out.print(sb);
        System.out.flush();
    }

    /** Base64, then GZIP when the bytes start with the GZIP magic, else plain UTF-8. */
    private static String decode(String value) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException ex) {
            return "(not Base64: " + ex.getMessage() + ") " + value;
        }
        if (bytes.length >= 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                return "(bad GZIP: " + ex.getMessage() + ")";
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
