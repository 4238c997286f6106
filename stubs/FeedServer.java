/*
 * Stand-in for the Picasa and Instagram photo feeds, which can't be reached from here. It serves,
 * from the photo files of one folder, on 127.0.0.1:
 *   /featured and /all  a Picasa Atom feed: featured = the photos in the folder's "featured"
 *                       subfolder, all = every photo; tag=T keeps the photos whose file names
 *                       hold T; paged by start-index (from 1) and max-results
 *   /popular            the Instagram popular answer: data[].images.standard_resolution.url
 *   /photos/NAME        the photo files themselves
 * Run: java stubs/FeedServer.java <photo folder> <port>
 * The app reaches it with -Dslideshow.picasa=http://127.0.0.1:<port>
 * and -Dslideshow.instagram=http://127.0.0.1:<port>/popular.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedServer {
    private static File folder;

    public static void main(String[] args) throws IOException {
        folder = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", FeedServer::handle);
        server.start();
        System.out.println("Feed server on http://127.0.0.1:" + args[1] + " serving " + folder);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/photos/";
        if (path.startsWith("/photos/")) {
            File file = new File(folder, path.substring("/photos/".length()));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
            }
            return;
        }
        if (path.equals("/popular")) {
            StringBuilder json = new StringBuilder("{\"data\":[");
            List<String> photos = photos(false, null);
            for (int i = 0; i < photos.size(); i++) {
                // Each item holds only images.standard_resolution.url, while the Instagram answer
                // also gave width and height, the low_resolution and thumbnail images, and a meta
                // object; any client_id in the query is ignored here.
                json.append(i == 0 ? "" : ",").append("{\"images\":{\"standard_resolution\":{\"url\":\"")
                        .append(base).append(photos.get(i)).append("\"}}}");
            }
            send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!path.equals("/featured") && !path.equals("/all")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> photos = photos(path.equals("/featured"), query.get("tag"));
        int start = Math.max(1, Integer.parseInt(query.getOrDefault("start-index", "1")));
        int max = Integer.parseInt(query.getOrDefault("max-results", "200"));
        // The feed has no id, title, updated or openSearch totalResults and startIndex elements,
        // all of which Picasa feeds carry.
        StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns='http://www.w3.org/2005/Atom'>\n");
        for (int i = start - 1; i < photos.size() && i < start - 1 + max; i++) {
            // Each entry holds only a title and a content src, whereas Picasa photo entries also
            // carry id, updated and media:group elements.
            feed.append("<entry><title>").append(photos.get(i)).append("</title><content type='image/jpeg' src='")
                    .append(base).append(photos.get(i)).append("'/></entry>\n");
        }
        send(exchange, 200, "application/atom+xml", feed.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    // Paths relative to the folder: the featured subfolder's photos, or every photo.
    private static List<String> photos(boolean featuredOnly, String tag) {
        List<String> photos = new ArrayList<>();
        for (String sub : featuredOnly ? new String[] {"featured/"} : new String[] {"", "featured/"}) {
            String[] names = new File(folder, sub).list();
            if (names == null) {
                continue;
            }
            Arrays.sort(names);
            for (String name : names) {
                if (new File(folder, sub + name).isFile() && !name.startsWith(".")
                        && (tag == null || name.toLowerCase().contains(tag.toLowerCase()))) {
                    photos.add(sub + name);
                }
            }
        }
        return photos;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
