// Stand-in for the app's own server, which can't be had: a small working HTTP server on this machine.
// Every call is a POST with form fields f and body ({"param":{...},"client":{...}}); the answer is
// {"code":0,"data":{...}} or a non-zero code. It serves the catalogue of stubs/server/data, its
// pictures, each package as a zip built from them, and the newer version's APK. Likes and
// favourites are kept in memory per client.uuid.
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExpressionServer {

    public static final File DATA = new File("stubs/server/data");

    private final HttpServer http;
    private final String base;
    private final JSONObject catalogue;
    private final Map<Integer, JSONObject> packages = new HashMap<>();
    private final Map<Integer, Integer> downloads = new HashMap<>();
    private final Map<String, Set<Integer>> likes = new HashMap<>();
    private final Map<String, Set<Integer>> favoriteEmoji = new HashMap<>();
    private final Map<String, Set<String>> favoriteThemes = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();

    private ExpressionServer(int port) throws IOException {
        catalogue = JSON.parseObject(new String(Files.readAllBytes(new File(DATA, "catalogue.json").toPath()),
                StandardCharsets.UTF_8));
        for (Object p : catalogue.getJSONArray("packages")) {
            packages.put(((JSONObject) p).getInteger("id"), (JSONObject) p);
        }
        // Binds only the loopback address, so nothing off this machine can reach it; backlog 0
        // leaves the queue length to the system.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Built from the bound port rather than the argument, so with port 0 every URL handed out
        // names the port actually chosen.
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // Exchanges run on many threads at once, which is why answer is synchronized: every map it
        // touches is a plain HashMap.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at port (0: any free port). */
    public static ExpressionServer start(int port) throws IOException {
        return new ExpressionServer(port);
    }

    /** Starts the server at the port of the app's setting server_url and keeps it running. */
    public static void main(String[] args) throws IOException {
        String settings = new String(Files.readAllBytes(new File("src/main/res/values/settings.xml").toPath()),
                StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("server_url\"[^>]*>http://127\\.0\\.0\\.1:(\\d+)/").matcher(settings);
        if (!m.find()) {
            throw new IllegalStateException("server_url names no port on 127.0.0.1");
        }
        System.out.println("Stand-in server at " + start(Integer.parseInt(m.group(1))).url());
    }

    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    /** The feedback texts received, oldest first. */
    public synchronized List<String> feedback() {
        // A copy, so a caller may iterate while new feedback arrives.
        return new ArrayList<>(feedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/octet-stream";
        int status = 200;
        try {
            if (path.startsWith("/pic/")) {
                // Only the last path segment is used, so "/pic/x/y.png" reads pictures/y.png. The
                // extension must come with the request, as the URLs from item and theme carry it.
                body = Files.readAllBytes(new File(DATA, "pictures/" + new File(path).getName()).toPath());
                type = "image/png";
            } else if (path.startsWith("/zip/")) {
                // "/zip/12.zip" gives package 12; an unknown id gives a null package, whose
                // NullPointerException in zip becomes a 404.
                body = zip(packages.get(Integer.valueOf(new File(path).getName().replace(".zip", ""))));
            } else if (path.startsWith("/apk/")) {
                body = Files.readAllBytes(new File(DATA, new File(path).getName()).toPath());
            } else {
                // Any other path is read as a form call whatever the method; a body without f
                // gives code 1, one without a readable body field gives code 2.
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                body = answer(form.get("f"), form.get("body")).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
        } catch (IOException | RuntimeException e) {
            // The reply body is the exception text, sent under the content type that branch had
            // set, e.g. octet-stream for a zip.
            status = 404;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Pairs without '=' or with an empty name are dropped, a repeated name keeps its last value,
     * and '+' decodes to a space.
     */
    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The JSON answer to one call: code 1 for an unknown call, 2 for a bad body, 3 for an unknown id. */
    synchronized String answer(String f, String body) {
        JSONObject request;
        try {
            request = JSON.parseObject(body);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            return error(2, "bad body");
        }
        JSONObject param = request.getJSONObject("param") != null ? request.getJSONObject("param") : new JSONObject();
        JSONObject client = request.getJSONObject("client") != null ? request.getJSONObject("client") : new JSONObject();
        // String.valueOf turns a missing uuid into "null", so all such clients share one set of
        // likes and favourites.
        String uuid = String.valueOf(client.getString("uuid"));
        try {
            // call may change state before it fails, e.g. theme lookups run after nothing is
            // stored, but a like is stored before the reply is built.
            JSONObject data = call(f == null ? "" : f, param, client, uuid);
            if (data == null) {
                return error(1, "unknown call " + f);
            }
            JSONObject answer = new JSONObject(true);
            answer.put("code", 0);
            answer.put("data", data);
            return answer.toJSONString();
        } catch (NullPointerException | NumberFormatException e) {
            return error(3, "unknown id");
        }
    }

    private static String error(int code, String msg) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("msg", msg);
        return answer.toJSONString();
    }

    private JSONObject call(String f, JSONObject param, JSONObject client, String uuid) {
        JSONObject data = new JSONObject(true);
        // getIntValue gives 0 when absent, so a missing page is 1 and a missing pageSize is 18.
        int page = param.getIntValue("page") < 1 ? 1 : param.getIntValue("page");
        int pageSize = param.getIntValue("pageSize") < 1 ? 18 : param.getIntValue("pageSize");
        switch (f) {
        case "version": {
            JSONObject version = catalogue.getJSONObject("version");
            boolean newer = compareVersions(version.getString("version"), client.getString("clientVersion")) > 0;
            data.put("hasNewVersion", newer);
            if (newer) {
                JSONObject newVersion = new JSONObject(true);
                newVersion.put("version", version.getString("version"));
                newVersion.put("url", base + "apk/" + version.getString("file"));
                newVersion.put("changes", version.getString("changes"));
                data.put("newVersion", newVersion);
            }
            return data;
        }
        case "newIndex":
            return page(data, "indexList", stickers(allStickers(), uuid), page, pageSize);
        case "index": {
            List<Object> rows = new ArrayList<>();
            List<Object> slice = slice(packageList(allPackages()), page, pageSize);
            // Rows of three packages: a page of 7 gives rows of 3, 3 and 1. An empty page leaves
            // "packages" out entirely.
            for (int i = 0; i < slice.size(); i += 3) {
                rows.add(new ArrayList<>(slice.subList(i, Math.min(i + 3, slice.size()))));
            }
            if (!rows.isEmpty()) {
                data.put("packages", rows);
            }
            return data;
        }
        case "categoryList": {
            JSONArray list = new JSONArray();
            for (Object c : catalogue.getJSONArray("categories")) {
                JSONObject category = (JSONObject) c;
                list.add(item(category.getInteger("id"), category.getString("name"), category.getString("picture")));
            }
            data.put("categoryList", list);
            return data;
        }
        case "categoryDetail": {
            int categoryId = param.getInteger("categoryId");
            List<JSONObject> inCategory = new ArrayList<>();
            for (JSONObject p : allPackages()) {
                if (p.getIntValue("category") == categoryId) {
                    inCategory.add(p);
                }
            }
            // A category with no packages answers as an unknown id, even if categoryList names it.
            if (inCategory.isEmpty()) {
                throw new NullPointerException("no category " + categoryId);
            }
            JSONObject category = new JSONObject(true);
            category.put("id", categoryId);
            category.put("packages", slice(packageList(inCategory), page, pageSize));
            data.put("category", category);
            return data;
        }
        case "packageDetail": {
            JSONObject p = packages.get(param.getInteger("id"));
            JSONObject info = packageItem(p);
            info.put("downloadCount", downloadCount(p));
            info.put("likeCount", likeCount(p));
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < p.getJSONArray("pictures").size(); i++) {
                // Same id scheme as sticker: package 12, first picture, gives 1201.
                items.add(item(p.getIntValue("id") * 100 + i + 1, null, p.getJSONArray("pictures").getString(i)));
            }
            info.put("itemCount", items.size());
            info.put("items", slice(items, page, pageSize));
            JSONObject other = new JSONObject(true);
            other.put("userLiked", set(likes, uuid).contains(p.getInteger("id")));
            data.put("packageInfo", info);
            data.put("otherInfo", other);
            return data;
        }
        case "download": {
            // The id is read back from the stored package so an unknown packageId fails with code
            // 3 before anything is counted.
            int id = packages.get(param.getInteger("packageId")).getIntValue("id");
            // Counts live only in memory and add to the catalogue's "downloads" in downloadCount.
            downloads.merge(id, 1, Integer::sum);
            data.put("success", true);
            return data;
        }
        case "like":
        case "dislike": {
            int id = packages.get(param.getInteger("packageId")).getIntValue("id");
            Set<Integer> liked = set(likes, uuid);
            // success is false when the package was already liked, or not liked for dislike.
            data.put("success", f.equals("like") ? liked.add(id) : liked.remove(id));
            return data;
        }
        case "myLike": {
            List<JSONObject> liked = new ArrayList<>();
            for (Integer id : set(likes, uuid)) {
                // Listed in the order they were liked, as set keeps insertion order.
                liked.add(packages.get(id));
            }
            data.put("packages", packageList(liked));
            return data;
        }
        case "hotword": {
            JSONArray words = catalogue.getJSONArray("hotwords");
            // A negative count fails in subList with an exception answer does not catch, so the
            // reply is a 404.
            int count = param.containsKey("count") ? param.getIntValue("count") : words.size();
            data.put("hotwords", words.subList(0, Math.min(count, words.size())));
            return data;
        }
        case "search": {
            String keyword = param.getString("keyword") == null ? "" : param.getString("keyword").trim();
            List<JSONObject> found = new ArrayList<>();
            List<JSONObject> others = new ArrayList<>();
            for (JSONObject p : allPackages()) {
                (!keyword.isEmpty() && p.getString("name").contains(keyword) ? found : others).add(p);
            }
            // Only the recommendations are ranked by downloads; matches stay newest first.
            others.sort((a, b) -> downloadCount(b) - downloadCount(a));
            data.put("packages", packageList(found));
            data.put("recommends", packageList(others.subList(0, Math.min(6, others.size()))));
            return data;
        }
        case "feedBack":
            // A missing content is stored as null.
            feedback.add(param.getString("content"));
            data.put("success", true);
            return data;
        case "themes": {
            JSONArray list = new JSONArray();
            for (Object t : catalogue.getJSONArray("themes")) {
                list.add(theme((JSONObject) t, uuid));
            }
            data.put("themesList", list);
            return data;
        }
        case "themesDetail": {
            JSONObject t = theme(param.getString("themesId"));
            List<JSONObject> stickers = new ArrayList<>();
            for (Object id : t.getJSONArray("stickers")) {
                // A theme's stickers are sticker ids in the package * 100 + place scheme.
                stickers.add(sticker((Integer) id));
            }
            data.put("themes", theme(t, uuid));
            return page(data, "emojiList", stickers(stickers, uuid), page, pageSize);
        }
        case "favoriteThemes":
        case "cancelFavoriteThemes": {
            String id = theme(param.getString("themesId")).getString("id");
            Set<String> favorites = set(favoriteThemes, uuid);
            data.put("result", f.equals("favoriteThemes") ? favorites.add(id) : favorites.remove(id));
            return data;
        }
        case "favoriteEmoji":
        case "cancelFavoriteEmoji": {
            // The id comes back through sticker, so one whose package is unknown gives code 3, and
            // one past the package's pictures a 404.
            int id = sticker(param.getInteger("emojiId")).getIntValue("id");
            Set<Integer> favorites = set(favoriteEmoji, uuid);
            data.put("result", f.equals("favoriteEmoji") ? favorites.add(id) : favorites.remove(id));
            return data;
        }
        case "myFavoriteEmoji": {
            List<JSONObject> stickers = new ArrayList<>();
            for (Integer id : set(favoriteEmoji, uuid)) {
                stickers.add(sticker(id));
            }
            return page(data, "emojiList", stickers(stickers, uuid), page, pageSize);
        }
        case "myFavoriteThemes": {
            List<Object> list = new ArrayList<>();
            for (String id : set(favoriteThemes, uuid)) {
                list.add(theme(theme(id), uuid));
            }
            return page(data, "themesList", list, page, pageSize);
        }
        default:
            return null;
        }
    }

    /** Puts one page of list under key, page 1 of an empty list as []; a page past the end leaves the key out. */
    private static JSONObject page(JSONObject data, String key, List<Object> list, int page, int pageSize) {
        List<Object> slice = slice(list, page, pageSize);
        if (!slice.isEmpty() || page == 1) {
            data.put(key, slice);
        }
        return data;
    }

    private static List<Object> slice(List<Object> list, int page, int pageSize) {
        // Page 3 of 18 on 40 items: from 36 to 40, four items; page 4 starts at 40 and is empty.
        int from = Math.min((page - 1) * pageSize, list.size());
        return new ArrayList<>(list.subList(from, Math.min(from + pageSize, list.size())));
    }

    /** Dotted versions compared number by number: positive when a is newer than b. */
    static int compareVersions(String a, String b) {
        // A client without clientVersion counts as "0", so any version with a non-zero part is
        // newer. A non-numeric part throws NumberFormatException, answered as code 3.
        String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // "1.2.10" against "1.2.9" gives 1; "1.2" against "1.2.0" gives 0, missing parts
            // counting as 0.
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static <T> Set<T> set(Map<String, Set<T>> map, String uuid) {
        // LinkedHashSet keeps the order of adding, which the my-lists rely on.
        return map.computeIfAbsent(uuid, k -> new LinkedHashSet<>());
    }

    /** Packages, newest first. */
    private List<JSONObject> allPackages() {
        List<JSONObject> list = new ArrayList<>(packages.values());
        list.sort((a, b) -> b.getIntValue("id") - a.getIntValue("id"));
        return list;
    }

    /** Every package's items, the stickers of the discovery tab, newest first. */
    private List<JSONObject> allStickers() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : allPackages()) {
            for (int i = 0; i < p.getJSONArray("pictures").size(); i++) {
                list.add(sticker(p.getIntValue("id") * 100 + i + 1));
            }
        }
        return list;
    }

    /** Sticker id = package id * 100 + its place in the package (from 1). */
    private JSONObject sticker(int id) {
        // 1203 is package 12, picture index 2. Only places 1 to 99 can be addressed, so pictures
        // past the 99th get no sticker of their own.
        String picture = packages.get(id / 100).getJSONArray("pictures").getString(id % 100 - 1);
        return item(id, null, picture);
    }

    private List<Object> stickers(List<JSONObject> stickers, String uuid) {
        List<Object> list = new ArrayList<>();
        for (JSONObject s : stickers) {
            JSONObject copy = new JSONObject(true);
            copy.putAll(s);
            // The flag reflects the asking client only, set on a copy of each item.
            copy.put("favorite", set(favoriteEmoji, uuid).contains(s.getInteger("id")));
            list.add(copy);
        }
        return list;
    }

    private JSONObject theme(String id) {
        for (Object t : catalogue.getJSONArray("themes")) {
            if (((JSONObject) t).getString("id").equals(id)) {
                return (JSONObject) t;
            }
        }
        // Thrown so that an unknown theme answers as code 3.
        throw new NullPointerException("no theme " + id);
    }

    private JSONObject theme(JSONObject t, String uuid) {
        JSONObject theme = new JSONObject(true);
        theme.put("id", t.getString("id"));
        theme.put("title", t.getString("title"));
        theme.put("url", base + "pic/" + t.getString("picture") + ".png");
        theme.put("favorite", set(favoriteThemes, uuid).contains(t.getString("id")));
        return theme;
    }

    private JSONObject item(int id, String name, String picture) {
        JSONObject item = new JSONObject(true);
        item.put("id", id);
        if (name != null) {
            item.put("name", name);
        }
        item.put("url", base + "pic/" + picture + ".png");
        return item;
    }

    private JSONObject packageItem(JSONObject p) {
        // The first picture is the cover; a package without pictures throws here.
        JSONObject item = item(p.getIntValue("id"), p.getString("name"), p.getJSONArray("pictures").getString(0));
        item.put("downloadUrl", base + "zip/" + p.getIntValue("id") + ".zip");
        return item;
    }

    private List<Object> packageList(List<JSONObject> list) {
        List<Object> items = new ArrayList<>();
        for (JSONObject p : list) {
            items.add(packageItem(p));
        }
        return items;
    }

    private int downloadCount(JSONObject p) {
        return p.getIntValue("downloads") + downloads.getOrDefault(p.getInteger("id"), 0);
    }

    private int likeCount(JSONObject p) {
        int count = p.getIntValue("likes");
        for (Set<Integer> liked : likes.values()) {
            count += liked.contains(p.getInteger("id")) ? 1 : 0;
        }
        return count;
    }

    /** The package as a zip: its folder, the cover fm, then the items, entry names in GBK. */
    private static byte[] zip(JSONObject p) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, Charset.forName("GBK"))) {
            String folder = p.getString("name") + "/";
            zip.putNextEntry(new ZipEntry(folder));
            JSONArray pictures = p.getJSONArray("pictures");
            // fm.png repeats the first picture, which also appears as 001.png.
            zip.putNextEntry(new ZipEntry(folder + "fm.png"));
            zip.write(Files.readAllBytes(new File(DATA, "pictures/" + pictures.getString(0) + ".png").toPath()));
            for (int i = 0; i < pictures.size(); i++) {
                // Items are numbered from 001.png in catalogue order.
                zip.putNextEntry(new ZipEntry(folder + String.format("%03d.png", i + 1)));
                zip.write(Files.readAllBytes(new File(DATA, "pictures/" + pictures.getString(i) + ".png").toPath()));
            }
        }
        return bytes.toByteArray();
    }
}
