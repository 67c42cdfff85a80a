// Stands in for the app's backend (u.do / wv.do on its hosts, audio and images) and Weibo's user API.
package com.elritia.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend on 127.0.0.1:80 (every host of stubs/hosts, one handler keyed on path and "m") and
 * api.weibo.com on 127.0.0.1:443. The catalogue comes from stubs/server/catalogue.txt (property
 * "backend.data" overrides the path); users, subscriptions, play logs, downloads and feedback live
 * in memory.
 */
public class BackendStub implements HttpHandler {

    private static final String MEDIA = "http://api.media.example";
    private static final int HOT_COUNT = 20;
    private static final int OFFER_COUNT = 9;
    private static final int RATE = 8000;

    static class Category {
        String id, name;
        List<Category> subs = new ArrayList<Category>();
        String catId;
    }

    static class Album {
        String id, title, src, author;
        Category sub;
        long updateTime, plays;
        List<Track> tracks = new ArrayList<Track>();
    }

    static class Track {
        String id, title;
        int no;
        Album album;
    }

    static class User {
        String uId, name, head;
        Set<String> subs = new LinkedHashSet<String>();
        LinkedList<Track> log = new LinkedList<Track>();
    }

    static class Fail extends Exception {
        Fail(String msg) {
            super(msg);
        }
    }

    private final Map<String, Category> cats = new LinkedHashMap<String, Category>();
    private final Map<String, Category> subs = new LinkedHashMap<String, Category>();
    private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    private final Map<String, Track> tracks = new HashMap<String, Track>();
    private final List<Track> recommend = new ArrayList<Track>();
    private final List<String[]> weibo = new ArrayList<String[]>();

    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, User> usersBySns = new HashMap<String, User>();
    private final Map<String, Integer> downloads = new HashMap<String, Integer>();
    private final List<String[]> feedback = new ArrayList<String[]>();
    private int nextUid = 1001;

    private static boolean started;

    /** Starts the stand-in once per JVM (also across Robolectric's class loaders). */
    public static synchronized void start() {
        if (started || System.getProperty("backend.stub.started") != null) {
            return;
        }
        try {
            BackendStub stub = new BackendStub(System.getProperty("backend.data", "stubs/server/catalogue.txt"));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", stub);
            http.setExecutor(Executors.newFixedThreadPool(8));
            http.start();
            String store = System.getProperty("javax.net.ssl.trustStore");
            if (store != null) {
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "JKS"));
                InputStream in = new FileInputStream(store);
                try {
                    keyStore.load(in, password);
                } finally {
                    in.close();
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                https.createContext("/2/users/show.json", stub);
                https.setExecutor(Executors.newFixedThreadPool(2));
                https.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
        started = true;
        System.setProperty("backend.stub.started", "true");
    }

    public static void main(String[] args) {
        start();
        System.out.println("backend stand-in listening on 127.0.0.1:80 and :443");
    }

    BackendStub(String dataPath) throws IOException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        for (String line : Files.readAllLines(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            if (f[0].equals("C")) {
                Category c = new Category();
                c.id = f[1];
                c.name = f[2];
                cats.put(c.id, c);
            } else if (f[0].equals("S")) {
                Category s = new Category();
                s.id = f[1];
                s.catId = f[2];
                s.name = f[3];
                cats.get(s.catId).subs.add(s);
                subs.put(s.id, s);
            } else if (f[0].equals("A")) {
                Album a = new Album();
                a.id = f[1];
                a.sub = subs.get(f[2]);
                a.title = f[3];
                a.src = f[4];
                a.author = f[5];
                a.updateTime = format.parse(f[6]).getTime();
                a.plays = Long.parseLong(f[7]);
                String[] titles = f[8].matches("\\d+") ? new String[Integer.parseInt(f[8])] : f[8].split(";");
                for (int i = 0; i < titles.length; i++) {
                    Track t = new Track();
                    t.no = i + 1;
                    t.id = a.id + String.format("%03d", t.no);
                    t.title = titles[i] != null ? titles[i] : a.title + " 第" + t.no + "集";
                    t.album = a;
                    a.tracks.add(t);
                    tracks.put(t.id, t);
                    recommend.add(t);
                }
                albums.put(a.id, a);
            } else if (f[0].equals("W")) {
                weibo.add(new String[] {f[1], f[2], f[3]});
            }
        }
        // the recommend list: every album's first track (hottest album first), then every second...
        Collections.sort(recommend, new Comparator<Track>() {
            @Override
            public int compare(Track a, Track b) {
                if (a.no != b.no) {
                    return a.no - b.no;
                }
                return Long.compare(b.album.plays, a.album.plays);
            }
        });
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.equals("/u.do") || path.equals("/wv.do")) {
                String m = p.get("m");
                JSONObject reply = new JSONObject(true);
                reply.put("method", m);
                try {
                    Object data;
                    synchronized (this) {
                        data = call(m, p);
                    }
                    reply.put("status", true);
                    reply.put("msg", "");
                    reply.put("data", data);
                } catch (Fail e) {
                    reply.put("status", false);
                    reply.put("msg", e.getMessage());
                }
                send(ex, 200, "application/json;charset=UTF-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/2/users/show.json")) {
                weiboUser(ex, p);
            } else if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                Track t = tracks.get(path.substring(7, path.length() - 4));
                if (t == null) {
                    error(ex, 404, "no such audio");
                } else {
                    sendRange(ex, wav(t), p);
                }
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png(path));
            } else {
                error(ex, 404, "not found");
            }
        } catch (IOException e) {
            // the client closed the connection (a download that only wanted the length)
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private Object call(String m, Map<String, String> p) throws Fail {
        if (m == null) {
            throw new Fail("缺少参数 m");
        }
        switch (m) {
            case "catList":
                return catList(p);
            case "topZjList":
                return topZjList(p);
            case "zjList":
                return zjList(p);
            case "search":
                return search(p);
            case "zjInfo":
                return zjInfo(p);
            case "index":
                return page(tracksJson(recommend), p);
            case "play":
            case "realPlay":
                return play(p);
            case "playLog":
                return playLog(p);
            case "delAllPl":
                return delAllPl(p);
            case "sub":
            case "cancelSub":
                return sub(m.equals("sub"), p);
            case "getSubZjIds":
                return new JSONArray(new ArrayList<Object>(user(p).subs));
            case "batchSub":
                return batchSub(p);
            case "init":
                return userJson(user(p));
            case "download":
                return download(p);
            case "qqSync":
            case "sinaSync":
                return sync(m, p);
            case "feedback":
                return feedback(p);
            default:
                throw new Fail("未知方法 " + m);
        }
    }

    private JSONObject catList(Map<String, String> p) throws Fail {
        Category c = cats.get(need(p, "cId"));
        if (c == null) {
            throw new Fail("没有分类 " + p.get("cId"));
        }
        JSONArray list = new JSONArray();
        for (Category s : c.subs) {
            JSONObject o = new JSONObject(true);
            o.put("id", s.id);
            o.put("name", s.name);
            o.put("img", MEDIA + "/img/cat" + s.id + ".png");
            o.put("catId", c.id);
            list.add(o);
        }
        return object("subList", list);
    }

    private JSONObject topZjList(Map<String, String> p) throws Fail {
        int type = number(p, "type", 1);
        List<Album> list;
        if (type == 1) {
            list = sorted(albums.values(), true);
            list = list.subList(0, Math.min(HOT_COUNT, list.size()));
        } else if (type == 2) {
            list = new ArrayList<Album>();
            for (String id : user(p).subs) {
                list.add(albums.get(id));
            }
            list = sorted(list, false);
        } else {
            throw new Fail("type 只能是 1 或 2");
        }
        return object("zjList", albumsJson(list));
    }

    private JSONObject zjList(Map<String, String> p) throws Fail {
        List<Album> list = new ArrayList<Album>();
        String catId = p.get("catId");
        if (catId != null && !subs.containsKey(catId)) {
            throw new Fail("没有分类 " + catId);
        }
        for (Album a : albums.values()) {
            if (catId == null || a.sub.id.equals(catId)) {
                list.add(a);
            }
        }
        int type = number(p, "type", 1);
        if (type != 1 && type != 2) {
            throw new Fail("type 只能是 1 或 2");
        }
        return page(albumsJson(sorted(list, type == 1)), p);
    }

    private JSONObject search(Map<String, String> p) throws Fail {
        String condition = need(p, "condition").trim().toLowerCase();
        if (condition.length() == 0) {
            throw new Fail("缺少参数 condition");
        }
        List<Album> list = new ArrayList<Album>();
        for (Album a : albums.values()) {
            if (a.title.toLowerCase().contains(condition)) {
                list.add(a);
            }
        }
        return page(albumsJson(list), p);
    }

    private JSONObject zjInfo(Map<String, String> p) throws Fail {
        Album a = album(need(p, "zjId"));
        JSONObject o = albumJson(a);
        o.put("src", a.src);
        o.put("author", a.author);
        o.put("viewCount", a.plays);
        int collect = 0;
        for (User u : users.values()) {
            collect += u.subs.contains(a.id) ? 1 : 0;
        }
        o.put("collectCount", collect);
        o.put("pb", page(tracksJson(a.tracks), p));
        return o;
    }

    private String play(Map<String, String> p) throws Fail {
        String uId = need(p, "uId");
        Track t = track(need(p, "audioId"));
        if (!uId.equals("-1")) {
            User u = user(p);
            u.log.remove(t);
            u.log.addFirst(t);
        }
        return t.id;
    }

    private JSONArray playLog(Map<String, String> p) throws Fail {
        JSONArray list = new JSONArray();
        for (Track t : user(p).log) {
            JSONObject o = new JSONObject(true);
            o.put("zjId", t.album.id);
            o.put("audioId", t.id);
            o.put("zjName", t.album.title);
            o.put("audioName", t.title);
            o.put("url", MEDIA + "/audio/" + t.id + ".wav");
            o.put("img", MEDIA + "/img/a" + t.id + ".png");
            o.put("zjImg", MEDIA + "/img/zj" + t.album.id + ".png");
            o.put("catId", t.album.sub.id);
            list.add(o);
        }
        return list;
    }

    private String delAllPl(Map<String, String> p) throws Fail {
        if (!need(p, "uId").equals("-1")) {
            user(p).log.clear();
        }
        return p.get("uId");
    }

    private String sub(boolean add, Map<String, String> p) throws Fail {
        User u = user(p);
        Album a = album(need(p, "zjId"));
        if (add) {
            u.subs.add(a.id);
        } else {
            u.subs.remove(a.id);
        }
        return a.id;
    }

    private JSONObject batchSub(Map<String, String> p) throws Fail {
        User u = user(p);
        List<Track> picked = new ArrayList<Track>();
        for (String id : need(p, "zjIds").split("_")) {
            if (id.length() > 0) {
                Album a = album(id);
                u.subs.add(a.id);
                picked.addAll(a.tracks);
            }
        }
        if (picked.isEmpty()) {
            throw new Fail("没有选择专辑");
        }
        JSONObject o = new JSONObject(true);
        o.put("pb", object("data", tracksJson(picked)));
        o.put("subZjIds", new JSONArray(new ArrayList<Object>(u.subs)));
        return o;
    }

    private JSONObject download(Map<String, String> p) throws Fail {
        need(p, "uId");
        Track t = track(need(p, "aId"));
        Integer count = downloads.get(t.id);
        downloads.put(t.id, count == null ? 1 : count + 1);
        JSONObject o = new JSONObject(true);
        o.put("aId", t.id);
        o.put("count", downloads.get(t.id));
        return o;
    }

    private JSONObject sync(String m, Map<String, String> p) throws Fail {
        String key = m + ":" + need(p, "snsId");
        User u = usersBySns.get(key);
        if (u == null) {
            u = new User();
            u.uId = String.valueOf(nextUid++);
            users.put(u.uId, u);
            usersBySns.put(key, u);
        }
        u.name = need(p, "name");
        u.head = p.containsKey("head") ? p.get("head") : "";
        JSONArray offer = new JSONArray();
        List<Album> hot = sorted(albums.values(), true);
        for (Album a : hot.subList(0, Math.min(OFFER_COUNT, hot.size()))) {
            JSONObject o = new JSONObject(true);
            o.put("id", a.id);
            o.put("title", a.title);
            o.put("img", MEDIA + "/img/zj" + a.id + ".png");
            o.put("state", "0");
            offer.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("uId", u.uId);
        o.put("zjList", offer);
        return o;
    }

    private JSONObject feedback(Map<String, String> p) throws Fail {
        String uId = need(p, "uId");
        String content = need(p, "content").trim();
        if (content.length() == 0) {
            throw new Fail("缺少参数 content");
        }
        feedback.add(new String[] {uId, content});
        return object("id", feedback.size());
    }

    private void weiboUser(HttpExchange ex, Map<String, String> p) throws IOException {
        String token = p.get("access_token");
        for (String[] w : weibo) {
            // A token is accepted only if it equals "2.00" followed by the name-based UUID,
            // without dashes, of a catalogue W line's third and first fields joined by a colon.
            // Weibo hands out tokens through its own OAuth sign-in, so a token obtained from the
            // real service gets the 21332 reply here.
            String issued = "2.00" + UUID.nameUUIDFromBytes((w[2] + ":" + w[0]).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
            if (issued.equals(token)) {
                // Only uid is checked against the token's user. This stub ignores a screen_name
                // parameter, whereas Weibo's users/show.json also accepts screen_name to name the
                // user.
                if (p.containsKey("uid") && !p.get("uid").equals(w[0])) {
                    weiboError(ex, 400, 20003, "User does not exists!");
                    return;
                }
                // The reply carries only id, idstr, name, screen_name and avatar_large. Weibo's
                // users/show.json also returns many more profile fields, such as description,
                // location, profile_image_url and follower counts, so app code that reads any of
                // those finds them missing in this stub.
                JSONObject o = new JSONObject(true);
                o.put("id", Long.parseLong(w[0]));
                o.put("idstr", w[0]);
                o.put("name", w[1]);
                o.put("screen_name", w[1]);
                o.put("avatar_large", MEDIA + "/img/weibo" + w[0] + ".png");
                send(ex, 200, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        weiboError(ex, 401, 21332, "invalid_access_token");
    }

    private static void weiboError(HttpExchange ex, int code, int errorCode, String error) throws IOException {
        JSONObject o = new JSONObject(true);
        o.put("error", error);
        o.put("error_code", errorCode);
        o.put("request", "/2/users/show.json");
        send(ex, code, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject userJson(User u) {
        JSONObject o = new JSONObject(true);
        o.put("uId", u.uId);
        o.put("name", u.name);
        o.put("head", u.head);
        return o;
    }

    private User user(Map<String, String> p) throws Fail {
        User u = users.get(need(p, "uId"));
        if (u == null) {
            throw new Fail("请先登录");
        }
        return u;
    }

    private Album album(String id) throws Fail {
        Album a = albums.get(id);
        if (a == null) {
            throw new Fail("没有专辑 " + id);
        }
        return a;
    }

    private Track track(String id) throws Fail {
        Track t = tracks.get(id);
        if (t == null) {
            throw new Fail("没有音频 " + id);
        }
        return t;
    }

    private static List<Album> sorted(Iterable<Album> in, final boolean hot) {
        List<Album> list = new ArrayList<Album>();
        for (Album a : in) {
            list.add(a);
        }
        Collections.sort(list, new Comparator<Album>() {
            @Override
            public int compare(Album a, Album b) {
                return hot ? Long.compare(b.plays, a.plays) : Long.compare(b.updateTime, a.updateTime);
            }
        });
        return list;
    }

    private static JSONObject albumJson(Album a) {
        JSONObject o = new JSONObject(true);
        o.put("id", a.id);
        o.put("title", a.title);
        o.put("img", MEDIA + "/img/zj" + a.id + ".png");
        o.put("catId", a.sub.id);
        o.put("updateTime", a.updateTime);
        return o;
    }

    private static List<JSONObject> albumsJson(List<Album> list) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Album a : list) {
            out.add(albumJson(a));
        }
        return out;
    }

    private static List<JSONObject> tracksJson(List<Track> list) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Track t : list) {
            JSONObject o = new JSONObject(true);
            o.put("id", t.id);
            o.put("title", t.title);
            o.put("zjId", t.album.id);
            o.put("zj", t.album.title);
            o.put("url", MEDIA + "/audio/" + t.id + ".wav");
            o.put("img", MEDIA + "/img/a" + t.id + ".png");
            o.put("zjImg", MEDIA + "/img/zj" + t.album.id + ".png");
            o.put("catId", t.album.sub.id);
            o.put("src", t.album.src);
            o.put("author", t.album.author);
            o.put("fileSize", 44 + seconds(t) * RATE);
            out.add(o);
        }
        return out;
    }

    /** One page of list: {"totalPage","totalCount","data"}; page and size from the request. */
    private static JSONObject page(List<JSONObject> list, Map<String, String> p) throws Fail {
        int page = number(p, "page", 1);
        int size = number(p, "size", 20);
        int from = Math.min(list.size(), (page - 1) * size);
        JSONObject o = new JSONObject(true);
        o.put("totalPage", (list.size() + size - 1) / size);
        o.put("totalCount", list.size());
        o.put("data", new JSONArray(new ArrayList<Object>(list.subList(from, Math.min(list.size(), from + size)))));
        return o;
    }

    private static JSONObject object(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    private static String need(Map<String, String> p, String key) throws Fail {
        String value = p.get(key);
        if (value == null || value.length() == 0) {
            throw new Fail("缺少参数 " + key);
        }
        return value;
    }

    private static int number(Map<String, String> p, String key, int fallback) throws Fail {
        String value = p.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            int n = Integer.parseInt(value.trim());
            if (n >= 1) {
                return n;
            }
        } catch (NumberFormatException e) {
        }
        throw new Fail("参数 " + key + " 不对: " + value);
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if (ex.getRequestMethod().equals("POST")) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parse(String form, Map<String, String> p) throws IOException {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.length() > 0) {
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** 1 to 3 seconds by track number. */
    private static int seconds(Track t) {
        return 1 + (t.no - 1) % 3;
    }

    /** The track's audio: 8 kHz mono 8-bit PCM, a tone whose pitch follows the track number. */
    private static byte[] wav(Track t) {
        int n = seconds(t) * RATE;
        double hz = 220 * (1 + t.no % 4);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / RATE)));
        }
        return b.array();
    }

    /** A 32x32 PNG of one colour picked from the path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (path.hashCode() & 0xbfbfbf);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** ?whole: a server that ignores Range; ?chunked: one that sends a range with no length; ?cut: one that closes halfway. */
    private static void sendRange(HttpExchange ex, byte[] body, Map<String, String> p) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = p.containsKey("whole") ? null : ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            send(ex, 200, "audio/wav", body);
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).length() == 0 ? body.length - 1 : Math.min(body.length - 1, Long.parseLong(m.group(2)));
        if (from >= body.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(body, (int) from, part, 0, part.length);
        if (p.containsKey("chunked") || p.containsKey("cut")) {
            ex.sendResponseHeaders(206, p.containsKey("cut") ? part.length : 0);
            ex.getResponseBody().write(part, 0, p.containsKey("cut") ? part.length / 2 : part.length);
            ex.getResponseBody().flush();
            return;
        }
        send(ex, 206, "audio/wav", part);
    }

    private static void error(HttpExchange ex, int code, String msg) throws IOException {
        JSONObject o = new JSONObject(true);
        o.put("status", false);
        o.put("msg", msg);
        send(ex, code, "application/json;charset=UTF-8", o.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
