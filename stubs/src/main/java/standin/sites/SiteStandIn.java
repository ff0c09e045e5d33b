// Stand-in for the Bilibili and Douyin web endpoints (not the real sites): serves the media of a local folder.
package standin.sites;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SiteStandIn {
    private static final Pattern NUMBERED = Pattern.compile("\\d+\\.(png|jpe?g|webp|gif|bmp)", Pattern.CASE_INSENSITIVE);
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** One video (mp4 file) or image set (folder of numbered images, optional music). */
    public record Item(int index, String title, File video, List<File> images, File music) {
        public String bvid() { return video == null ? null : String.format("BV1%09d", index); }
        public String douyinId() { return String.valueOf(7000000000000000000L + index); }
    }

    private final Path root;
    private final int requestedPort;
    private final List<Item> items = new ArrayList<>();
    private HttpServer server;
    private ExecutorService pool;

    public SiteStandIn(File folder, int port) {
        this.root = folder.toPath().toAbsolutePath().normalize();
        this.requestedPort = port;
        File[] entries = folder.listFiles();
        if (entries == null) throw new IllegalArgumentException("not a folder: " + folder);
        Arrays.sort(entries, Comparator.comparing(File::getName));
        for (File f : entries) {
            String n = f.getName();
            if (f.isFile() && n.toLowerCase().endsWith(".mp4")) {
                items.add(new Item(items.size() + 1, n.substring(0, n.length() - 4), f, null, null));
            } else if (f.isDirectory()) {
                File[] imgs = f.listFiles(x -> x.isFile() && NUMBERED.matcher(x.getName()).matches());
                if (imgs == null || imgs.length == 0) continue;
                Arrays.sort(imgs, Comparator.comparingLong(x -> Long.parseLong(x.getName().replaceAll("\\..*", ""))));
                File[] audio = f.listFiles(x -> x.isFile() && x.getName().toLowerCase().matches(".*\\.(mp3|m4a|aac)"));
                if (audio != null) Arrays.sort(audio, Comparator.comparing(File::getName));
                items.add(new Item(items.size() + 1, n, null, List.of(imgs), audio == null || audio.length == 0 ? null : audio[0]));
            }
        }
    }

    public List<Item> items() { return List.copyOf(items); }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int port() { return server == null ? requestedPort : server.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port(); }

    public String mediaUrl(File f) {
        StringBuilder sb = new StringBuilder(base()).append("/media");
        for (Path p : root.relativize(f.toPath().toAbsolutePath().normalize()))
            sb.append('/').append(URLEncoder.encode(p.toString(), UTF_8).replace("+", "%20"));
        return sb.toString();
    }

    private Item find(String id, boolean bili) {
        for (Item it : items) if (id != null && id.equals(bili ? it.bvid() : it.douyinId())) return it;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
            Map<String, String> q = new HashMap<>();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            Object body;
            if (path.equals("/x/web-interface/view") || path.equals("/x/player/playurl")) {
                // Only bvid is read; Bilibili's playurl also needs the cid from the view answer,
                // which is ignored here.
                Item it = find(q.get("bvid"), true);
                body = it == null ? obj("code", -404, "message", "啥都木有") : obj("code", 0, "data", path.endsWith("view")
                        ? obj("bvid", it.bvid(), "title", it.title(), "cid", it.index())
                        : obj("durl", List.of(obj("url", mediaUrl(it.video())))));
            } else if (path.matches("/web/api/v2/aweme/iteminfo/?")) {
                Item it = find(q.get("item_ids"), false);
                Map<String, Object> a = it == null ? null : obj("aweme_id", it.douyinId(), "desc", it.title());
                if (it != null && it.video() != null) {
                    a.put("video", obj("play_addr", urls(it.video())));
                    a.put("images", null);
                } else if (it != null) {
                    a.put("images", it.images().stream().map(this::urls).toList());
                    if (it.music() != null) a.put("music", obj("play_url", urls(it.music())));
                }
                body = obj("status_code", 0, "item_list", a == null ? List.of() : List.of(a));
            } else if (path.startsWith("/b23/") || path.startsWith("/v/")) {
                String code = path.replaceAll("^/(b23|v)/|/$", "");
                boolean bili = path.startsWith("/b23/");
                Item it = find(code, bili);
                if (it == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
                ex.getResponseHeaders().set("Location", bili ? "https://www.bilibili.com/video/" + code
                        : "https://www.iesdouyin.com/share/" + (it.video() != null ? "video/" : "note/") + code + "/");
                ex.sendResponseHeaders(302, -1);
                return;
            } else if (path.startsWith("/media/")) {
                Path f = root.resolve(path.substring(7)).normalize();
                if (!f.startsWith(root) || !Files.isRegularFile(f)) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
                ex.getResponseHeaders().set("Content-Type", type(f.getFileName().toString()));
                ex.sendResponseHeaders(200, Files.size(f));
                Files.copy(f, ex.getResponseBody());
                return;
            } else { send(ex, 404, "text/plain", "not found".getBytes()); return; }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Map<String, Object> urls(File f) { return obj("url_list", List.of(mediaUrl(f))); }

    private static String type(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return Map.of("mp4", "video/mp4", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "webp", "image/webp",
                "gif", "image/gif", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac").getOrDefault(ext, "application/octet-stream");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws IOException {
        SiteStandIn s = new SiteStandIn(new File(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        s.start();
        System.out.println("Site stand-in on " + s.base());
        for (Item it : s.items) {
            System.out.println((it.video() != null ? "VIDEO " + it.bvid() + " " : "IMAGES ") + it.douyinId() + "  " + it.title());
            // The links a player types in chat; the plug-in sends their paths to this stand-in's /b23 and /v.
            if (it.video() != null) System.out.println("  https://b23.tv/" + it.bvid());
            System.out.println("  https://v.douyin.com/" + it.douyinId() + "/");
        }
    }
}
