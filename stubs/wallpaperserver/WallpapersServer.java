/*
 * Replacement for the wallpapers server that the app talks to (it can't be had here): a small
 * HTTP server on the JDK's com.sun.net.httpserver that answers the app's API from a data folder
 * (catalog.json and images/). It listens where the wallpapers.server setting points, the same
 * setting that native-lib is built from (http://127.0.0.1:8089 by default).
 *   GET  /api.php?action=categories
 *   GET  /api.php?action=previews&page=P&limit=L&type=ico_v|ico_h&category=C (or text=T)
 *   GET  /api.php?action=info&id=N
 *   POST /api.php  action=increment&field=loads&id=N
 *   GET  /pages/{ico_v|ico_h|pic_v|orsrc}/FILE
 * Special categories: 10 newest first, 12 most loads first, 11 our choice, 0 a random order.
 */
package wallpaperserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

/**
 * Reads catalog.json once with Gson in the constructor, then serves every request from that
 * in-memory catalog; start() builds the server and must run before any request is answered, and
 * stop() ends it at once. Routes /api.php to api, which merges query and POST-body parameters and
 * dispatches on action, and /pages/ to file, which streams one image from images/. The random
 * order for category 0 is shuffled once at construction, so the same server returns the same order
 * on every page. Load counts rise only in memory, under the instance lock that select also holds,
 * and are never written back to catalog.json.
 */
public class WallpapersServer {
    static class Category {
        int id;
        String name;
        List<Category> children = new ArrayList<>();
    }

    static class Wallpaper {
        int id;
        String file;
        List<Integer> categories;
        String tags;
        boolean choice;
        String added;
        int loads;
    }

    static class Catalog {
        List<Category> categories;
        List<Wallpaper> wallpapers;
    }

    private static final String SERVER = System.getProperty("wallpapers.server", "http://127.0.0.1:8089");
    private final File dataDir;
    private final String base;
    private final Catalog catalog;
    private final List<Wallpaper> randomOrder;
    private final HttpServer server;

    public WallpapersServer(String base, File dataDir) throws IOException {
        this.base = base;
        this.dataDir = dataDir;
        try (Reader reader = Files.newBufferedReader(new File(dataDir, "catalog.json").toPath())) {
            catalog = new Gson().fromJson(reader, Catalog.class);
        }
        randomOrder = new ArrayList<>(catalog.wallpapers);
        Collections.shuffle(randomOrder, new Random());
        URI uri = URI.create(base);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/api.php", this::api);
        server.createContext("/pages/", this::file);
    }

    /** The server at the wallpapers.server setting, on the data folder beside this source. */
    public static WallpapersServer start() throws IOException {
        WallpapersServer s = new WallpapersServer(SERVER,
                new File(System.getProperty("wallpapers.data", "stubs/data")));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Wallpapers server at " + SERVER);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String action = params.getOrDefault("action", "");
        try {
            switch (action) {
                case "categories":
                    send(exchange, 200, categories());
                    break;
                case "previews":
                    send(exchange, 200, previews(params));
                    break;
                case "info":
                    send(exchange, 200, info(Integer.parseInt(params.get("id"))));
                    break;
                case "increment":
                    Wallpaper w = find(Integer.parseInt(params.get("id")));
                    if (w == null || !"loads".equals(params.get("field"))) {
                        send(exchange, 404, "{\"error\":\"not found\"}");
                    } else {
                        synchronized (this) {
                            w.loads++;
                        }
                        send(exchange, 200, "{\"loads\":" + w.loads + "}");
                    }
                    break;
                default:
                    send(exchange, 400, "{\"error\":\"unknown action\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    /** Names come HTML-escaped, as the app expects ("&amp;"). */
    private String categories() {
        JsonArray array = new JsonArray();
        for (Category c : catalog.categories) {
            JsonObject o = named(c);
            JsonArray children = new JsonArray();
            for (Category child : c.children) children.add(named(child));
            o.addProperty("count", c.children.size());
            o.add("children", children);
            array.add(o);
        }
        return array.toString();
    }

    private static JsonObject named(Category c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name.replace("&", "&amp;"));
        return o;
    }

    private String previews(Map<String, String> params) {
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(params.getOrDefault("limit", "24")));
        String type = params.getOrDefault("type", "ico_v");
        List<Wallpaper> matching = select(params);
        JsonArray previews = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(matching.size(), page * limit); i++) {
            Wallpaper w = matching.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", w.id);
            o.addProperty("url", String.format("%s/pages/%s/%s", base, type, w.file));
            o.addProperty("tags", w.tags);
            previews.add(o);
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("prev", page > 1 ? pageLink(params, page - 1) : null);
        paging.addProperty("next", page * limit < matching.size() ? pageLink(params, page + 1) : null);
        JsonObject response = new JsonObject();
        response.add("previews", previews);
        response.add("paging", paging);
        response.addProperty("count", matching.size());
        return response.toString();
    }

    private String pageLink(Map<String, String> params, int page) {
        Map<String, String> link = new HashMap<>(params);
        link.put("page", String.valueOf(page));
        return base + "/api.php?" + link.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    private synchronized List<Wallpaper> select(Map<String, String> params) {
        if (params.containsKey("text") && !params.containsKey("category")) {
            String text = params.get("text").toLowerCase(Locale.ROOT);
            return catalog.wallpapers.stream().filter(w -> w.tags.toLowerCase(Locale.ROOT).contains(text))
                    .collect(Collectors.toList());
        }
        int category = Integer.parseInt(params.getOrDefault("category", "0"));
        List<Wallpaper> list = new ArrayList<>(catalog.wallpapers);
        switch (category) {
            case 10:
                list.sort(Comparator.comparing((Wallpaper w) -> w.added).reversed());
                return list;
            case 12:
                list.sort(Comparator.comparingInt((Wallpaper w) -> w.loads).reversed());
                return list;
            case 11:
                return list.stream().filter(w -> w.choice).collect(Collectors.toList());
            case 0:
                return randomOrder;
            default:
                return list.stream().filter(w -> w.categories.contains(category)).collect(Collectors.toList());
        }
    }

    /** One element per category of the wallpaper, with the image's real width and height. */
    private String info(int id) throws IOException {
        Wallpaper w = find(id);
        JsonArray array = new JsonArray();
        if (w == null) return array.toString();
        int[] size = pngSize(new File(dataDir, "images/" + w.file));
        for (int categoryId : w.categories) {
            JsonObject o = new JsonObject();
            o.addProperty("category_id", categoryId);
            o.addProperty("category", categoryName(categoryId));
            o.addProperty("width", String.valueOf(size[0]));
            o.addProperty("height", String.valueOf(size[1]));
            array.add(o);
        }
        return array.toString();
    }

    private String categoryName(int id) {
        for (Category c : catalog.categories) {
            if (c.id == id) return c.name;
            for (Category child : c.children) if (child.id == id) return child.name;
        }
        return "";
    }

    private Wallpaper find(int id) {
        for (Wallpaper w : catalog.wallpapers) if (w.id == id) return w;
        return null;
    }

    /** Width and height from a PNG's IHDR chunk. */
    static int[] pngSize(File png) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(png))) {
            in.skipBytes(16);
            return new int[]{in.readInt(), in.readInt()};
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File image = new File(dataDir, "images/" + parts[parts.length - 1]);
        boolean known = parts.length == 4 && parts[2].matches("ico_v|ico_h|pic_v|orsrc");
        if (!known || !image.isFile() || !image.getParentFile().equals(new File(dataDir, "images"))) {
            send(exchange, 404, "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : image.length());
        try (OutputStream out = exchange.getResponseBody(); InputStream in = new FileInputStream(image)) {
            in.transferTo(out);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
