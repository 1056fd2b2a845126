// A stand-in for the receipts server, for running the app here: the real server can't be had.
// It keeps everything in memory and answers the calls that Api.kt and MainActivity make.
// Start: java stubs/ReceiptServer.java 8080 LOGIN PASSWORD   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceiptServer {
    record Receipt(long id, String date, String json) {}

    static String user, password;
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static final List<Receipt> receipts = new ArrayList<>();
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        user = args[1];
        password = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try { handle(ex); } catch (Exception e) { send(ex, 500, error(String.valueOf(e.getMessage()))); } finally { ex.close(); }
        });
        server.start();
        System.out.println("Receipts server stand-in on http://127.0.0.1:" + port + " for " + user);
    }

    static void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        if (call.equals("POST /api/auth/login")) {
            if (user.equals(field(text, "login")) && password.equals(field(text, "password"))) {
                send(ex, 200, "{\"token\":\"" + newToken() + "\"}");
            } else send(ex, 401, error("Неверный логин или пароль"));
            return;
        }
        if (call.equals("GET /login")) { sendHtml(ex, loginPage("")); return; }
        if (call.equals("POST /login")) {
            Map<String, String> form = form(text);
            if (user.equals(form.get("login")) && password.equals(form.get("password"))) {
                ex.getResponseHeaders().add("Set-Cookie", "telvirel_sid=" + newToken() + "; Path=/");
                ex.getResponseHeaders().add("Location", "/");
                ex.sendResponseHeaders(302, -1);
            } else sendHtml(ex, loginPage("Неверный логин или пароль"));
            return;
        }
        if (!tokens.contains(token(ex))) { send(ex, 401, error("Требуется вход")); return; }
        switch (call) {
            case "GET /api/auth/me" -> send(ex, 200, "{\"login\":" + quote(user) + "}");
            case "POST /api/upload" -> send(ex, 200, upload(ex.getRequestHeaders().getFirst("Content-Type"), body));
            case "GET /api/progress" -> send(ex, 200, "{\"files\":" + files.size() + ",\"receipts\":" + count() + "}");
            case "POST /api/receipts" -> {
                String t = text.trim();
                if (!t.startsWith("{") || !t.endsWith("}")) { send(ex, 400, error("Ожидался JSON-объект чека")); return; }
                send(ex, 200, add(t.substring(1, t.length() - 1).trim()).json());
            }
            case "GET /api/receipts" -> {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                StringBuilder out = new StringBuilder("[");
                for (Receipt r : list(q.getOrDefault("from", ""), q.getOrDefault("to", "9999"))) {
                    out.append(out.length() > 1 ? "," : "").append(r.json());
                }
                send(ex, 200, out.append("]").toString());
            }
            case "GET /" -> sendHtml(ex, site());
            default -> send(ex, 404, error("Нет такого адреса: " + call));
        }
    }

    /** One receipt per uploaded file. Reading a receipt's content is beyond this stand-in: the
     *  receipt it makes has the file's name as the store, total 0 and today's date. */
    static String upload(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return "[]";
        String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + b.group(1);
        StringBuilder out = new StringBuilder("[");
        for (String part : all.split(Pattern.quote(sep))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"files\"; filename=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find()) continue;
            String fileName = new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String data = part.substring(head + 4, part.length() - 2);  // без \r\n перед разделителем
            files.put(UUID.randomUUID() + "_" + fileName, data.getBytes(StandardCharsets.ISO_8859_1));
            Receipt r = add("\"store\":" + quote(fileName) + ",\"total_cents\":0,\"source_name\":" + quote(fileName));
            out.append(out.length() > 1 ? "," : "").append(r.json());
        }
        return out.append("]").toString();
    }

    static synchronized Receipt add(String fields) {
        long id = receipts.size() + 1;
        String date = LocalDate.now().toString();
        Receipt r = new Receipt(id, date, "{\"id\":" + id + ",\"date\":\"" + date + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
        receipts.add(r);
        return r;
    }

    static synchronized int count() { return receipts.size(); }

    static synchronized List<Receipt> list(String from, String to) {
        return receipts.stream().filter(r -> r.date().compareTo(from) >= 0 && r.date().compareTo(to) <= 0).toList();
    }

    static String site() {
        StringBuilder rows = new StringBuilder();
        for (Receipt r : list("", "9999")) {
            String cents = number(r.json(), "total_cents");
            long total = cents == null ? 0 : Long.parseLong(cents);
            rows.append("<li>").append(r.date()).append(" · ").append(html(field(r.json(), "store")))
                .append(" · ").append(total / 100).append(",").append(String.format("%02d", Math.abs(total % 100))).append(" ₽</li>");
        }
        return "<h1>Чеки</h1><ul>" + rows + "</ul>"
            + "<form method=post action=/api/upload enctype=multipart/form-data>"
            + "<input type=file name=files multiple accept=\"image/*,application/pdf\"><button>Загрузить</button></form>"
            + "<p><a href=/login>Выйти</a></p>";
    }

    static String loginPage(String message) {
        return "<h1>Вход</h1><p>" + html(message) + "</p><form method=post action=/login>"
            + "<input name=login placeholder=Логин><input name=password type=password placeholder=Пароль>"
            + "<button>Войти</button></form>";
    }

    static String newToken() {
        String t = UUID.randomUUID().toString();
        tokens.add(t);
        return t;
    }

    static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) return auth.substring(7).trim();
        Matcher m = Pattern.compile("(?:^|;\\s*)telvirel_sid=([^;]*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        return m.find() ? m.group(1) : "";
    }

    /** A string field of a flat JSON object, unescaped; null when it is missing. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            char e = s.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> { out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    static String number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?\\d+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String error(String message) { return "{\"error\":" + quote(message) + "}"; }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", json);
    }

    static void sendHtml(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "text/html; charset=utf-8", "<!doctype html><meta charset=utf-8><title>Чеки</title>" + body);
    }

    static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
