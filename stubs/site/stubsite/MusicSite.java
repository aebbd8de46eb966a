/*
 * Stand-in for the music site, which these machines cannot reach: a small HTTP server on
 * 127.0.0.1 that computes its answers from a catalog (catalog.tsv: id, a tab, the title) and one
 * short audio clip per format (audio/clip.m4a, .mp3 and .opus):
 *   /vi/<id>/mqdefault.jpg      a plain thumbnail for the id, one colour per id
 *   /audio/<id>.<m4a|mp3|opus>  the id's audio in that format
 *   any other path with q       a search page: the titles that hold a word of q, PAGE_SIZE of them
 *                               on page "page" (1 when unset), as div.h-box p a links to
 *                               /watch?v=<id>; no such link past the last page
 *   anything else               404
 * Run from the project's root: java stubs/site/stubsite/MusicSite.java PORT [DATA_DIR]
 */
package stubsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class MusicSite {
    static final int PAGE_SIZE = 5;

    /** Serves the catalog and clips of dir on 127.0.0.1:port (0: any free port). */
    public static HttpServer start(int port, Path dir) throws IOException {
        Map<String, String> catalog = new LinkedHashMap<>();
        for (String line : Files.readAllLines(dir.resolve("catalog.tsv"))) {
            String[] fields = line.split("\t");
            if (fields.length == 2) catalog.put(fields[0], fields[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String[] parts = path.split("/");
                if (parts.length == 4 && parts[1].equals("vi") && parts[3].equals("mqdefault.jpg")
                        && catalog.containsKey(parts[2])) {
                    send(exchange, 200, "image/jpeg", thumbnail(parts[2]));
                } else if (parts.length == 3 && parts[1].equals("audio")
                        && catalog.containsKey(parts[2].replaceFirst("\\.[^.]*$", ""))
                        && parts[2].matches(".*\\.(m4a|mp3|opus)")) {
                    String extension = parts[2].substring(parts[2].lastIndexOf('.') + 1);
                    send(exchange, 200, "audio/" + extension, Files.readAllBytes(dir.resolve("audio/clip." + extension)));
                } else if (query.containsKey("q")) {
                    int page = Integer.parseInt(query.getOrDefault("page", "1").trim());
                    send(exchange, 200, "text/html; charset=utf-8", searchPage(catalog, query.get("q"), page));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    static byte[] searchPage(Map<String, String> catalog, String q, int page) {
        List<String> words = Arrays.asList(q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        List<String> ids = new ArrayList<>();
        catalog.forEach((id, title) -> {
            for (String word : title.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (words.contains(word)) {
                    ids.add(id);
                    return;
                }
            }
        });
        StringBuilder html = new StringBuilder("<html><head><title>" + escape(q) + " - Search</title></head><body>\n");
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(ids.size(), page * PAGE_SIZE); i++) {
            html.append("<div class=\"h-box\"><p><a href=\"/watch?v=").append(ids.get(i)).append("\">")
                    .append(escape(catalog.get(ids.get(i)))).append("</a></p></div>\n");
        }
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] thumbnail(String id) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(id.hashCode() & 0xFFFFFF);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/site"));
        System.out.println("Music site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
