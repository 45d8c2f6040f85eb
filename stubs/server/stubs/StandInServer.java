/*
 * Stand-in for the app's two outside servers, one HTTP server on 127.0.0.1:
 * - the config server: api.php?action=getUserConfig and ad.php (request, set_status);
 * - the Lanzou file-sharing cloud: folder share pages, filemoreajax.php, search/s.php, file share
 *   pages, the pages behind their download link, and the files themselves.
 * It answers from a data folder: users/<user>.json is the config data of that user, lanzou/<code>/
 * is the folder shared as /<code> (each file in it, with <file>.txt as its description and
 * <file>.png as its cover where they exist), pic/ holds pictures. "http://stand-in/" in the data is
 * answered as this server's own address.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    private static final String SELF = "http://stand-in/";
    private static final int PAGE_SIZE = 3;
    private static final int FIRST_FOLDER_ID = 1001;

    private final File data;
    private final File[] folders;
    private final HttpServer server;
    private final String base;
    /** t -> k of every folder page given out. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> signs = ConcurrentHashMap.newKeySet();
    /** ad id -> whether set_status marked it watched. */
    public final Map<String, Boolean> ads = new ConcurrentHashMap<>();
    private final AtomicInteger nextAdId = new AtomicInteger(1);
    /** app_config values that replace those of the data files, for every user. */
    public final Map<String, Object> appConfig = new ConcurrentHashMap<>();

    public StandInServer(File data, int port) throws IOException {
        this.data = data;
        folders = new File(data, "lanzou").listFiles(File::isDirectory);
        Arrays.sort(folders);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.start();
    }

    /** This server's own address, ending with a slash. */
    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String[] part = path.split("/", 2);
            if (path.equals("api.php")) {
                config(ex, q.get("user"));
            } else if (path.equals("ad.php")) {
                ad(ex, q);
            } else if (path.equals("filemoreajax.php")) {
                fileList(ex, q);
            } else if (path.equals("search/s.php")) {
                search(ex, q);
            } else if (part[0].equals("pic") && part.length == 2) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(data, "pic/" + part[1]).toPath()));
            } else if (part[0].equals("cover") && part.length == 2) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(file(part[1]).getPath() + ".png").toPath()));
            } else if (part[0].equals("tp") && part.length == 2) {
                text(ex, "text/html", "<script>\nvar vkjxld = '" + base + "go/';\nvar hyggid = '" + part[1] + "';\n</script>");
            } else if (part[0].equals("go") && part.length == 2) {
                text(ex, "text/html", "<script>\nwindow.location.href=\"" + base + "dl/" + part[1] + "\";\n</script>");
            } else if (part[0].equals("dl") && part.length == 2) {
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file(part[1]).toPath()));
            } else if (folder(path) != null) {
                folderPage(ex, folder(path));
            } else if (file(path) != null) {
                filePage(ex, path, file(path));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void config(HttpExchange ex, String user) throws IOException, JSONException {
        File file = new File(data, "users/" + user + ".json");
        JSONObject answer = new JSONObject();
        if (user == null || !user.matches("\\w+") || !file.isFile()) {
            answer.put("code", 404).put("msg", "用户不存在");
        } else {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JSONObject config = new JSONObject(text.replace(SELF, base));
            for (Map.Entry<String, Object> e : appConfig.entrySet()) {
                config.getJSONObject("app_config").put(e.getKey(), e.getValue());
            }
            answer.put("code", 200).put("msg", "获取成功").put("data", config);
        }
        text(ex, "application/json", answer.toString());
    }

    private void ad(HttpExchange ex, Map<String, String> q) throws IOException {
        if ("request".equals(q.get("action"))) {
            String id = String.valueOf(nextAdId.getAndIncrement());
            ads.put(id, false);
            text(ex, "text/plain", id);
        } else if ("set_status".equals(q.get("action")) && ads.containsKey(q.get("id"))) {
            ads.put(q.get("id"), true);
            text(ex, "text/plain", "ok");
        } else {
            send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void folderPage(HttpExchange ex, File folder) throws IOException {
        String t = UUID.randomUUID().toString().replace("-", "");
        String k = UUID.randomUUID().toString().replace("-", "");
        String sign = UUID.randomUUID().toString().replace("-", "");
        tokens.put(t, k);
        signs.add(sign);
        int fid = folderId(folder);
        text(ex, "text/html", "<html><head><title>" + folder.getName() + "</title></head><body><script>\n"
                + "var pgs = 1;\nvar ib4s = '" + t + "';\nvar ie2x = '" + k + "';\n"
                + "function more() { $.ajax({ type : 'post', url : '/filemoreajax.php?file=" + fid + "',\n"
                + "  data : { 'lx':2, 'fid':" + fid + ", 'uid':'1', 'pg':pgs, 'rep':'0', 't':ib4s, 'k':ie2x,"
                + " 'up':1, 'vip':'0', 'webfoldersign':'', } }); }\n"
                + "function so(wd) { $.ajax({ type : 'post', url : '/search/s.php?file=" + fid + "',\n"
                + "  data : { 'wd':wd, 'sign':'" + sign + "', } }); }\n"
                + "</script></body></html>");
    }

    private void fileList(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        File folder = folderById(q.get("file"));
        JSONObject answer = new JSONObject();
        if (folder == null || !String.valueOf(q.get("fid")).equals(q.get("file"))) {
            answer.put("zt", 3).put("info", "文件夹不存在");
        } else if (q.get("t") == null || !String.valueOf(q.get("k")).equals(tokens.get(q.get("t")))) {
            answer.put("zt", 4).put("info", "验证失败，请刷新");
        } else {
            List<File> files = files(folder);
            int from = (Integer.parseInt(q.get("pg")) - 1) * PAGE_SIZE;
            if (from < 0 || from >= files.size()) {
                answer.put("zt", 2).put("info", "没有更多数据了");
            } else {
                answer.put("zt", 1).put("info", "sucess")
                        .put("text", rows(folder, files.subList(from, Math.min(from + PAGE_SIZE, files.size()))));
            }
        }
        text(ex, "application/json", answer.toString());
    }

    private void search(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        File folder = folderById(q.get("file"));
        JSONObject answer = new JSONObject();
        if (folder == null || !signs.contains(String.valueOf(q.get("sign")))) {
            answer.put("zt", 0).put("info", "sign错误");
        } else {
            List<File> hits = new ArrayList<>();
            for (File f : files(folder)) {
                if (f.getName().toLowerCase().contains(String.valueOf(q.get("wd")).toLowerCase())) {
                    hits.add(f);
                }
            }
            answer.put("zt", hits.isEmpty() ? 0 : 1).put("info", hits.isEmpty() ? "没有找到文件" : "搜索成功");
            if (!hits.isEmpty()) {
                answer.put("item", rows(folder, hits));
            }
        }
        text(ex, "application/json", answer.toString());
    }

    private void filePage(HttpExchange ex, String id, File file) throws IOException {
        File desc = new File(file.getPath() + ".txt");
        String description = desc.isFile()
                ? new String(Files.readAllBytes(desc.toPath()), StandardCharsets.UTF_8).trim().replace("\n", "<br />\n") : "";
        String cover = new File(file.getPath() + ".png").isFile()
                ? "<span style=\"color:#81bf7e\">" + base + "cover/" + id + "</span>" : "";
        text(ex, "text/html", "<html><head><title>" + file.getName() + "</title></head><body>\n"
                + "<div class=\"appname\">" + file.getName() + "</div>\n"
                + "<div class=\"appdes\">" + description + cover + "</div>\n"
                + "<div id=\"applink\" class=\"applink\" onclick=\"m_load();\">\n"
                + "<a href=\"/tp/" + id + "\" class=\"appa\" id=\"downurl\">下载</a></div>\n</body></html>");
    }

    private JSONArray rows(File folder, List<File> files) throws JSONException {
        JSONArray rows = new JSONArray();
        for (File f : files) {
            long size = f.length();
            rows.put(new JSONObject().put("id", fileId(folder, f)).put("name_all", f.getName())
                    .put("size", size < 1024 ? size + " B" : String.format("%.1f K", size / 1024.0))
                    .put("time", new SimpleDateFormat("yyyy-MM-dd").format(new Date(f.lastModified())))
                    .put("icon", "apk").put("ico", ""));
        }
        return rows;
    }

    private List<File> files(File folder) {
        List<File> files = new ArrayList<>();
        for (File f : folder.listFiles(File::isFile)) {
            if (!f.getName().endsWith(".txt") && !f.getName().endsWith(".png")) {
                files.add(f);
            }
        }
        files.sort(null);
        return files;
    }

    private int folderId(File folder) {
        return FIRST_FOLDER_ID + Arrays.asList(folders).indexOf(folder);
    }

    private File folder(String code) {
        for (File folder : folders) {
            if (folder.getName().equals(code)) {
                return folder;
            }
        }
        return null;
    }

    private File folderById(String fid) {
        for (File folder : folders) {
            if (String.valueOf(folderId(folder)).equals(fid)) {
                return folder;
            }
        }
        return null;
    }

    /** A file's id: "i", its folder's id, "a", its place in the folder. */
    private String fileId(File folder, File file) {
        return "i" + folderId(folder) + "a" + files(folder).indexOf(file);
    }

    private File file(String id) {
        for (File folder : folders) {
            for (File f : files(folder)) {
                if (fileId(folder, f).equals(id)) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Map<String, String> params(String query) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static void text(HttpExchange ex, String type, String body) throws IOException {
        send(ex, 200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
