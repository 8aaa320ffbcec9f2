// Stand-in for the app's real server: the in-memory data behind StandInServer, for tests and local
// runs. Seeded from stubs/server/seed.json; every request reads and changes this state.
package com.melvidex.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * All state is guarded by this object's monitor: every public method is synchronized. Times on the
 * wire follow the app's DTOs: book and chapter dates in epoch seconds, login, reward and
 * entitlement times in epoch milliseconds.
 */
public final class StubState {
    static final Gson GSON = new Gson();
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final long CHALLENGE_TTL_MS = 120_000L;
    static final long LOGIN_CLOCK_SKEW_MS = 5 * 60_000L;
    static final long REWARD_SESSION_TTL_MS = 10 * 60_000L;
    static final long REWARD_GRANT_MS = 30 * 60_000L;
    static final int SYNC_BATCH = 50;

    /** One API answer: the BaseResponse fields plus the HTTP status to send it with. */
    public static final class Reply {
        public final int http;
        public final int code;
        public final String message;
        public final JsonElement data;
        Boolean hasMore;
        Boolean publicCache;
        boolean unchanged;

        Reply(int http, int code, String message, JsonElement data) {
            this.http = http;
            this.code = code;
            this.message = message;
            this.data = data;
        }

        static Reply ok(JsonElement data) { return new Reply(200, 200, "success", data); }
        static Reply ok(String message, JsonElement data) { return new Reply(200, 200, message, data); }
        static Reply err(int code, String message) { return new Reply(200, code, message, JsonNull.INSTANCE); }
        static Reply http(int status, int code, String message) { return new Reply(status, code, message, JsonNull.INSTANCE); }

        Reply more(boolean v) { hasMore = v; return this; }
        Reply cache(Boolean v) { publicCache = v; return this; }
        Reply unchanged(boolean v) { unchanged = v; return this; }

        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("code", code);
            o.addProperty("message", message);
            o.add("data", data == null ? JsonNull.INSTANCE : data);
            if (hasMore != null) o.addProperty("hasMore", hasMore);
            if (publicCache != null) o.addProperty("publicCache", publicCache);
            if (unchanged) o.addProperty("unchanged", true);
            return o;
        }
    }

    static final class Chapter {
        int id;
        String name;
        String text;
        long postdate;
        long lastupdate;
        JsonArray images;
        int order;              // 0-based position across all volumes
        Volume volume;
    }

    static final class Volume {
        int id;
        String name;
        String cover;
        int volNew;
        final List<Chapter> chapters = new ArrayList<>();
    }

    static final class Book {
        JsonObject info;        // NovelResponseEntity keys, counters included
        final List<Volume> volumes = new ArrayList<>();
        final List<Chapter> chapters = new ArrayList<>();

        int id() { return info.get("articleid").getAsInt(); }
        int rgroup() { return intOr(info, "rgroup", 0); }
        long lastUpdate() {
            long t = longOr(info, "postdate", 0);
            for (Chapter c : chapters) t = Math.max(t, c.lastupdate);
            return t;
        }
        int words() {
            if (info.has("words")) return info.get("words").getAsInt();
            int n = 0;
            for (Chapter c : chapters) n += c.text.replaceAll("\\s", "").length();
            return n;
        }
        double rating() {
            int num = intOr(info, "ratenum", 0);
            return num > 0 ? intOr(info, "ratesum", 0) / (double) num : 0.0;
        }
        Chapter chapter(int id) {
            for (Chapter c : chapters) if (c.id == id) return c;
            return null;
        }
    }

    static final class Challenge {
        String id;
        String value;
        String uname;
        long expiresAt;
    }

    static final class RewardSession {
        String customData;
        int uid;
        long expiresAt;
        boolean used;
    }

    /** Open notice sockets get events through this; the dispatcher implements it. */
    interface NoticeSink {
        void send(int uid, JsonObject frame);
    }

    private final SecureRandom random = new SecureRandom();
    private final Path seedPath;
    private JsonObject seed;
    private final List<Runnable> resetHooks = new ArrayList<>();
    private String stubOrigin = "http://127.0.0.1/phone/api/stub";
    private NoticeSink noticeSink = (uid, frame) -> { };

    // Seeded content.
    final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> uidByName = new HashMap<>();
    final Map<Integer, Book> books = new LinkedHashMap<>();
    private final List<String> tags = new ArrayList<>();
    private final List<JsonObject> carousel = new ArrayList<>();
    private final Map<Integer, List<Integer>> fixedRankings = new HashMap<>();
    private final List<String> seedHotSearch = new ArrayList<>();
    private JsonObject startupAnnouncement;
    private JsonObject loginAnnouncement;
    private final List<JsonObject> changelog = new ArrayList<>();
    private String latestName = "";
    private int latestCode;
    private String latestContent = "";
    private String appUrl = "";
    private boolean updateRequired;
    private boolean registrationOpen = true;
    private int signInPoints = 5;

    // Runtime state.
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Deque<String> recentNonces = new ArrayDeque<>();
    private final Set<String> recentNonceSet = new HashSet<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, List<JsonObject>> shelves = new HashMap<>();
    private int nextCaseId = 1;
    private final Map<Integer, LocalDate> lastSignIn = new HashMap<>();
    private final Map<String, RewardSession> rewardSessions = new HashMap<>();
    private final Map<Integer, Long> adFreeUntil = new HashMap<>();
    final Map<Integer, List<JsonObject>> notifications = new HashMap<>();
    private long nextNotifyId = 1;
    private final Map<String, Integer> searchCounts = new LinkedHashMap<>();
    private final Deque<JsonObject> appLogs = new ArrayDeque<>();
    private final Map<Integer, List<JsonObject>> chatMessages = new HashMap<>();
    private long nextMessageId = 1;

    StubState(Path seedPath) throws IOException {
        this.seedPath = seedPath;
        load();
    }

    synchronized void setStubOrigin(String origin) { stubOrigin = origin; }
    synchronized void setNoticeSink(NoticeSink sink) { noticeSink = sink; }

    // ------------------------------------------------------------------ seed

    /** Drops all runtime state and reads the seed file again. */
    public synchronized void reset() throws IOException {
        users.clear(); uidByName.clear(); books.clear(); tags.clear(); carousel.clear();
        fixedRankings.clear(); seedHotSearch.clear(); changelog.clear();
        challenges.clear(); recentNonces.clear(); recentNonceSet.clear(); tokens.clear();
        shelves.clear(); lastSignIn.clear(); rewardSessions.clear(); adFreeUntil.clear();
        notifications.clear(); searchCounts.clear(); appLogs.clear(); chatMessages.clear();
        votesToday.clear(); bookReviews.clear(); bookFans.clear();
        circleSections.clear(); circleTopics.clear(); circleReplies.clear(); circleReactions.clear();
        nextCirclePostId = 1;
        nextCaseId = 1; nextNotifyId = 1; nextMessageId = 1;
        load();
        for (Runnable hook : resetHooks) hook.run();
    }

    /** Area desks (files beside this one) keep their own state; reset() clears them through these hooks. */
    synchronized void onReset(Runnable hook) { resetHooks.add(hook); }

    /** The seed as last read, for the desks. */
    synchronized JsonObject seed() { return seed; }

    private void load() throws IOException {
        seed = JsonParser.parseString(
            new String(Files.readAllBytes(seedPath), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : arr(seed, "users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            int uid = u.get("uid").getAsInt();
            users.put(uid, u);
            uidByName.put(u.get("uname").getAsString().toLowerCase(Locale.ROOT), uid);
        }
        for (JsonElement e : arr(seed, "tags")) tags.add(e.getAsString());
        for (JsonElement e : arr(seed, "books")) {
            Book b = parseBook(e.getAsJsonObject());
            books.put(b.id(), b);
        }
        for (JsonElement e : arr(seed, "carousel")) carousel.add(e.getAsJsonObject().deepCopy());
        if (seed.has("rankings")) {
            for (Map.Entry<String, JsonElement> r : seed.getAsJsonObject("rankings").entrySet()) {
                List<Integer> ids = new ArrayList<>();
                for (JsonElement id : r.getValue().getAsJsonArray()) ids.add(id.getAsInt());
                fixedRankings.put(Integer.parseInt(r.getKey()), ids);
            }
        }
        for (JsonElement e : arr(seed, "hotSearch")) seedHotSearch.add(e.getAsString());
        JsonObject ann = seed.has("announcements") ? seed.getAsJsonObject("announcements") : new JsonObject();
        startupAnnouncement = ann.has("startup") ? ann.getAsJsonObject("startup").deepCopy() : null;
        loginAnnouncement = ann.has("login") ? ann.getAsJsonObject("login").deepCopy() : null;
        JsonObject version = seed.has("version") ? seed.getAsJsonObject("version") : new JsonObject();
        if (version.has("latest")) {
            JsonObject l = version.getAsJsonObject("latest");
            latestName = strOr(l, "versionName", "");
            latestCode = intOr(l, "versionCode", 0);
            latestContent = strOr(l, "updateContent", "");
            appUrl = strOr(l, "appUrl", "");
        }
        updateRequired = version.has("required") && version.get("required").getAsBoolean();
        for (JsonElement e : arr(version, "changelog")) changelog.add(e.getAsJsonObject().deepCopy());
        if (seed.has("registrationOpen")) registrationOpen = seed.get("registrationOpen").getAsBoolean();
        if (seed.has("signInPoints")) signInPoints = seed.get("signInPoints").getAsInt();
        for (JsonElement e : arr(seed, "bookcase")) {
            JsonObject c = e.getAsJsonObject();
            JsonObject req = c.deepCopy();
            req.remove("uid");
            addBookcase(c.get("uid").getAsInt(), req);
        }
        for (JsonElement e : arr(seed, "notifications")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            long id = n.has("notifyid") ? n.get("notifyid").getAsLong() : nextNotifyId;
            n.addProperty("notifyid", id);
            nextNotifyId = Math.max(nextNotifyId, id + 1);
            notifications.computeIfAbsent(n.get("uid").getAsInt(), k -> new ArrayList<>()).add(n);
        }
        for (JsonElement e : arr(seed, "bookReviews")) bookReviews.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : arr(seed, "circleSections")) circleSections.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : arr(seed, "circleTopics")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            circleTopics.add(t);
            nextCirclePostId = Math.max(nextCirclePostId, longOr(t, "id", 0) + 1);
        }
        for (JsonElement e : arr(seed, "circleReplies")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            circleReplies.add(r);
            nextCirclePostId = Math.max(nextCirclePostId, longOr(r, "postid", 0) + 1);
        }
        for (JsonElement e : arr(seed, "bookFans")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            bookFans.computeIfAbsent(f.get("articleid").getAsInt(), k -> new ArrayList<>()).add(f);
        }
    }

    private static Book parseBook(JsonObject src) {
        Book b = new Book();
        b.info = src.deepCopy();
        b.info.remove("volumes");
        int order = 0;
        for (JsonElement ve : arr(src, "volumes")) {
            JsonObject vo = ve.getAsJsonObject();
            Volume v = new Volume();
            v.id = vo.get("volumeid").getAsInt();
            v.name = strOr(vo, "name", "");
            v.cover = strOr(vo, "cover", "");
            v.volNew = intOr(vo, "volNew", 0);
            for (JsonElement ce : arr(vo, "chapters")) {
                JsonObject co = ce.getAsJsonObject();
                Chapter c = new Chapter();
                c.id = co.get("chapterid").getAsInt();
                c.name = strOr(co, "chaptername", "");
                c.text = strOr(co, "text", "");
                c.postdate = longOr(co, "postdate", longOr(src, "postdate", 0));
                c.lastupdate = longOr(co, "lastupdate", c.postdate);
                c.images = co.has("images") ? co.getAsJsonArray("images").deepCopy() : new JsonArray();
                c.order = order++;
                c.volume = v;
                v.chapters.add(c);
                b.chapters.add(c);
            }
            b.volumes.add(v);
        }
        return b;
    }

    // ------------------------------------------------------------------ author edits (AuthorDesk)

    /** Adds a user or a book given in seed form (a desk's own seed key). */
    synchronized void addSeedUser(JsonObject u) {
        JsonObject copy = u.deepCopy();
        users.put(copy.get("uid").getAsInt(), copy);
        uidByName.put(copy.get("uname").getAsString().toLowerCase(Locale.ROOT), copy.get("uid").getAsInt());
    }

    synchronized void addSeedBook(JsonObject src) {
        Book b = parseBook(src);
        books.put(b.id(), b);
    }

    /** Volumes and chapters share one id space, as in the catalog. */
    synchronized int nextContentId() {
        int max = 0;
        for (Book b : books.values()) {
            for (Volume v : b.volumes) max = Math.max(max, v.id);
            for (Chapter c : b.chapters) max = Math.max(max, c.id);
        }
        return max + 1;
    }

    /** Creates the volume (volumeId 0) at the end of the book, or renames it. */
    synchronized Volume putVolume(Book b, int volumeId, String name) {
        for (Volume v : b.volumes) {
            if (v.id == volumeId) {
                v.name = name;
                return v;
            }
        }
        Volume v = new Volume();
        v.id = nextContentId();
        v.name = name;
        v.cover = "";
        b.volumes.add(v);
        return v;
    }

    /** Drops a volume with its chapters. */
    synchronized void removeVolume(Book b, Volume v) {
        b.volumes.remove(v);
        renumber(b);
    }

    /** Adds a chapter at the end of the volume (chapterId 0), or changes its name, text and volume. */
    synchronized Chapter putChapter(Book b, Volume v, int chapterId, String name, String text, JsonArray images) {
        long now = System.currentTimeMillis() / 1000;
        Chapter c = b.chapter(chapterId);
        if (c == null) {
            c = new Chapter();
            c.id = nextContentId();
            c.postdate = now;
            v.chapters.add(c);
        } else if (c.volume != v) {
            c.volume.chapters.remove(c);
            v.chapters.add(c);
        }
        c.volume = v;
        c.name = name;
        c.text = text;
        c.images = images;
        c.lastupdate = now;
        renumber(b);
        return c;
    }

    synchronized void setChapterText(int articleId, int chapterId, String text) {
        books.get(articleId).chapter(chapterId).text = text;
    }

    synchronized void removeChapter(Book b, Chapter c) {
        c.volume.chapters.remove(c);
        renumber(b);
    }

    /** Rebuilds the book's reading order from its volumes. */
    private static void renumber(Book b) {
        b.chapters.clear();
        for (Volume v : b.volumes) b.chapters.addAll(v.chapters);
        for (int i = 0; i < b.chapters.size(); i++) b.chapters.get(i).order = i;
    }

    // ------------------------------------------------------------------ switches for tests

    public synchronized void setLatestVersion(String name, int code, String updateContent) {
        latestName = name;
        latestCode = code;
        latestContent = updateContent == null ? "" : updateContent;
        boolean listed = false;
        for (JsonObject e : changelog) listed |= name.equals(strOr(e, "versionName", null));
        if (!listed) {
            JsonObject e = new JsonObject();
            e.addProperty("versionName", name);
            e.addProperty("updateContent", latestContent);
            changelog.add(0, e);
        }
    }

    public synchronized void setUpdateRequired(boolean required) { updateRequired = required; }
    public synchronized boolean isUpdateRequired() { return updateRequired; }
    public synchronized void setRegistrationOpen(boolean open) { registrationOpen = open; }

    /** Issues a token for a seeded user without the challenge round trip. */
    public synchronized String issueToken(String uname) {
        Integer uid = uidByName.get(uname.toLowerCase(Locale.ROOT));
        if (uid == null) throw new IllegalArgumentException("no such user: " + uname);
        return newToken(uid);
    }

    public synchronized Integer uidOfToken(String token) { return token == null ? null : tokens.get(token); }

    public synchronized long adFreeUntil(int uid) { return adFreeUntil.getOrDefault(uid, 0L); }

    public synchronized List<JsonObject> appLogs() { return new ArrayList<>(appLogs); }

    // ------------------------------------------------------------------ helpers

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(bytes * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte x : d) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean constantTimeEquals(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private String newToken(int uid) {
        String t = hex(24);
        tokens.put(t, uid);
        return t;
    }

    String url(String s) { return s == null ? "" : s.replace("{stub}", stubOrigin); }

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static int intOr(JsonObject o, String key, int def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return def;
        try { return e.getAsInt(); } catch (RuntimeException ex) { return def; }
    }

    static long longOr(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return def;
        try { return e.getAsLong(); } catch (RuntimeException ex) { return def; }
    }

    static String strOr(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsString();
    }

    static JsonElement page(List<JsonObject> all, int page, int limit, boolean[] more) {
        int p = Math.max(1, page);
        int l = Math.max(1, Math.min(limit, 100_000));
        long from = (long) (p - 1) * l;
        JsonArray out = new JsonArray();
        for (long i = from; i < Math.min(all.size(), from + l); i++) out.add(all.get((int) i));
        more[0] = from + l < all.size();
        return out;
    }

    private static Reply pageReply(List<JsonObject> all, int page, int limit) {
        boolean[] more = new boolean[1];
        JsonElement data = page(all, page, limit, more);
        return Reply.ok(data).more(more[0]);
    }

    // ------------------------------------------------------------------ accounts

    /** The uid named by an Authorization header, or null. A "Bearer " prefix is tolerated. */
    synchronized Integer authorize(String header) {
        if (header == null) return null;
        String t = header.trim();
        if (t.regionMatches(true, 0, "Bearer ", 0, 7)) t = t.substring(7).trim();
        return t.isEmpty() ? null : tokens.get(t);
    }

    synchronized Reply loginChallenge(JsonObject body) {
        String uname = strOr(body, "uname", "").trim();
        if (uname.isEmpty()) return Reply.err(400, "请输入用户名");
        long now = System.currentTimeMillis();
        challenges.values().removeIf(c -> c.expiresAt < now);
        Challenge c = new Challenge();
        c.id = java.util.UUID.randomUUID().toString();
        c.value = hex(16);
        c.uname = uname;
        c.expiresAt = now + CHALLENGE_TTL_MS;
        challenges.put(c.id, c);
        JsonObject d = new JsonObject();
        d.addProperty("challengeId", c.id);
        d.addProperty("challenge", c.value);
        d.addProperty("expiresIn", CHALLENGE_TTL_MS / 1000);
        d.addProperty("timestamp", now);
        return Reply.ok(d);
    }

    /**
     * Checks the proof the client computed in http/Service/Login.kt:
     * proof = md5_hex(challenge|uname|pass|nonce|timestamp), over the challenge this server issued for
     * that user name. The challenge is single use, the timestamp must be within five minutes of the
     * server clock and a nonce is never accepted twice; then the password must match the account.
     */
    synchronized Reply login(JsonObject body) {
        String uname = strOr(body, "uname", "").trim();
        String pass = strOr(body, "pass", "");
        String challengeId = strOr(body, "challengeId", "");
        String proof = strOr(body, "proof", "");
        String nonce = strOr(body, "nonce", "");
        long ts = longOr(body, "timestamp", -1);
        if (uname.isEmpty() || pass.isEmpty()) return Reply.err(400, "用户名和密码不能为空");
        if (challengeId.isEmpty() || proof.isEmpty() || nonce.isEmpty() || ts < 0) {
            return Reply.err(400, "登录请求不完整");
        }
        Challenge c = challenges.remove(challengeId);
        long now = System.currentTimeMillis();
        if (c == null || c.expiresAt < now) return Reply.err(400, "登录验证已过期，请重试");
        if (!c.uname.equals(uname)) return Reply.err(400, "登录验证与用户名不匹配");
        if (Math.abs(now - ts) > LOGIN_CLOCK_SKEW_MS) return Reply.err(400, "设备时间与服务器相差过大");
        if (!nonce.matches("[0-9a-fA-F]{16,64}")) return Reply.err(400, "登录请求无效");
        if (recentNonceSet.contains(nonce)) return Reply.err(400, "重复的登录请求");
        rememberNonce(nonce);
        String expected = md5Hex(String.join("|", c.value, uname, pass, nonce, Long.toString(ts)));
        if (!constantTimeEquals(expected, proof.toLowerCase(Locale.ROOT))) {
            return Reply.err(400, "登录签名校验失败");
        }
        Integer uid = uidByAccount(uname);
        JsonObject user = uid == null ? null : users.get(uid);
        if (user == null || !constantTimeEquals(strOr(user, "password", "\u0000"), pass)) {
            return Reply.err(400, "用户名或密码错误");
        }
        if (user.has("banned") && user.get("banned").getAsBoolean()) {
            return Reply.err(666, "账号已被封禁，请联系管理员");
        }
        user.addProperty("lastlogin", now / 1000);
        JsonObject d = new JsonObject();
        d.addProperty("token", newToken(uid));
        return Reply.ok("登录成功", d);
    }

    private void rememberNonce(String nonce) {
        recentNonces.addLast(nonce);
        recentNonceSet.add(nonce);
        while (recentNonces.size() > 10_000) recentNonceSet.remove(recentNonces.removeFirst());
    }

    synchronized Reply logout(String token) {
        if (token != null && token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
        tokens.remove(token);
        return Reply.ok("已退出登录", JsonNull.INSTANCE);
    }

    /** The uid of a user name or, for an address with '@', of the account bound to that email. */
    synchronized Integer uidByAccount(String account) {
        String key = account.trim().toLowerCase(Locale.ROOT);
        Integer uid = uidByName.get(key);
        if (uid != null || !key.contains("@")) return uid;
        for (JsonObject u : users.values()) {
            if (key.equals(strOr(u, "email", "").trim().toLowerCase(Locale.ROOT))) return u.get("uid").getAsInt();
        }
        return null;
    }

    /** The stored account itself (AccountDesk changes passwords, emails and profiles in it). */
    synchronized JsonObject account(int uid) { return users.get(uid); }

    /** Adds a registered account under the next free uid and returns that uid. */
    synchronized int createUser(JsonObject u) {
        int uid = users.keySet().stream().mapToInt(Integer::intValue).max().orElse(1000) + 1;
        u.addProperty("uid", uid);
        users.put(uid, u);
        uidByName.put(u.get("uname").getAsString().toLowerCase(Locale.ROOT), uid);
        return uid;
    }

    /** Ends every session of a user (after a password change or reset). */
    synchronized void revokeTokens(int uid) { tokens.values().removeIf(v -> v == uid); }

    synchronized JsonObject userJson(int uid, boolean self) {
        JsonObject u = users.get(uid).deepCopy();
        u.remove("password");
        u.remove("banned");
        u.addProperty("state", users.get(uid).has("banned") && users.get(uid).get("banned").getAsBoolean() ? 1 : 0);
        if (u.has("avatarUrl")) u.addProperty("avatarUrl", url(u.get("avatarUrl").getAsString()));
        if (!self) {
            for (String k : new String[] {"email", "mobile", "qq", "weixin", "weibo", "setting", "egold", "esilver",
                "lastlogin", "paidmoney", "paidemoney", "summoney", "sumemoney"}) {
                u.remove(k);
            }
        }
        return u;
    }

    synchronized Reply userInfo(int uid) {
        return Reply.ok(userJson(uid, true));
    }

    synchronized Reply userDetail(JsonObject body) {
        long uid = longOr(body, "uid", -1);
        if (uid <= 0 || uid > Integer.MAX_VALUE || !users.containsKey((int) uid)) return Reply.err(404, "用户不存在");
        return Reply.ok(userJson((int) uid, false));
    }

    synchronized Reply signIn(int uid) {
        LocalDate today = LocalDate.now(ZONE);
        if (today.equals(lastSignIn.get(uid))) return Reply.err(400, "今日已签到");
        lastSignIn.put(uid, today);
        JsonObject u = users.get(uid);
        int total = intOr(u, "score", 0) + signInPoints;
        u.addProperty("score", total);
        JsonObject d = new JsonObject();
        d.addProperty("points", signInPoints);
        d.addProperty("totalScore", total);
        return Reply.ok("签到成功", d);
    }

    synchronized Reply registrationStatus() {
        JsonObject d = new JsonObject();
        d.addProperty("cvalue", registrationOpen ? 1 : 0);
        return Reply.ok(d);
    }

    synchronized Reply uploadLogs(Integer uid, JsonObject body) {
        JsonArray logs = arr(body, "logs");
        if (strOr(body, "sessionId", "").isEmpty()) return Reply.err(400, "缺少 sessionId");
        int accepted = 0;
        for (JsonElement e : logs) {
            if (accepted >= 500) break;
            if (!e.isJsonObject()) continue;
            JsonObject entry = e.getAsJsonObject().deepCopy();
            entry.addProperty("_sessionId", strOr(body, "sessionId", ""));
            entry.addProperty("_reason", strOr(body, "uploadReason", ""));
            if (uid != null) entry.addProperty("_uid", uid);
            appLogs.addLast(entry);
            while (appLogs.size() > 2000) appLogs.removeFirst();
            accepted++;
        }
        JsonObject d = new JsonObject();
        d.addProperty("acceptedCount", accepted);
        return Reply.ok(d);
    }

    // ------------------------------------------------------------------ system and version

    /** -1 when the client's version is unknown; compares dotted names numerically. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    /** True when the client (by version code or name, either may be null) is older than the latest. */
    synchronized boolean isOutdated(Integer clientCode, String clientName) {
        if (clientCode != null) return clientCode < latestCode;
        if (clientName != null && !clientName.isBlank()) return compareVersions(clientName, latestName) < 0;
        return true;
    }

    synchronized String upgradeMessage() {
        return "当前版本过低，请更新至 " + latestName + " 后继续使用";
    }

    synchronized Reply versionCheck(Integer clientCode, String clientName) {
        JsonObject d = new JsonObject();
        d.addProperty("versionName", latestName);
        d.addProperty("versionCode", latestCode);
        d.addProperty("updateContent", latestContent);
        d.addProperty("appUrl", url(appUrl));
        d.addProperty("required", updateRequired);
        d.addProperty("forceUpdate", updateRequired ? 1 : 0);
        if (clientCode != null || clientName != null) d.addProperty("hasUpdate", isOutdated(clientCode, clientName));
        return Reply.ok(d);
    }

    synchronized Reply changelog(String clientName) {
        JsonArray out = new JsonArray();
        for (JsonObject e : changelog) {
            JsonObject o = e.deepCopy();
            o.addProperty("current", clientName != null && clientName.equals(strOr(e, "versionName", null)));
            out.add(o);
        }
        return Reply.ok(out);
    }

    synchronized Reply announcement(boolean startup, Integer clientCode, String clientName) {
        JsonObject src = startup ? startupAnnouncement : loginAnnouncement;
        JsonObject d = src == null ? new JsonObject() : src.deepCopy();
        if (d.has("actionUrl")) d.addProperty("actionUrl", url(d.get("actionUrl").getAsString()));
        if (startup && latestCode > 0 && isOutdated(clientCode, clientName)) {
            d.addProperty("latestVersionName", latestName);
            d.addProperty("latestVersionCode", latestCode);
            d.addProperty("latestUpdateContent", latestContent);
        }
        if (src == null && d.size() == 0) return Reply.ok(JsonNull.INSTANCE);
        return Reply.ok(d);
    }

    // ------------------------------------------------------------------ books

    JsonObject bookJson(Book b) {
        JsonObject o = b.info.deepCopy();
        o.addProperty("cover", url(strOr(o, "cover", "")));
        o.addProperty("words", b.words());
        long last = b.lastUpdate();
        o.addProperty("lastupdate", Long.toString(last));
        o.addProperty("lastupdates", DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochSecond(last).atZone(ZONE)));
        if (!o.has("infoupdate")) o.addProperty("infoupdate", longOr(o, "postdate", 0));
        if (!b.chapters.isEmpty()) {
            Chapter lc = b.chapters.get(b.chapters.size() - 1);
            o.addProperty("lastchapter", lc.name);
            o.addProperty("lastchaptervolume", lc.volume.name);
        }
        if (!b.volumes.isEmpty()) o.addProperty("lastvolume", b.volumes.get(b.volumes.size() - 1).name);
        if (!o.has("rgroup")) o.addProperty("rgroup", 0);
        return o;
    }

    private List<JsonObject> toJson(List<Book> list) {
        List<JsonObject> out = new ArrayList<>(list.size());
        for (Book b : list) out.add(bookJson(b));
        return out;
    }

    private List<Book> sortedBy(ToDoubleFunction<Book> key, java.util.function.Predicate<Book> keep) {
        List<Book> list = new ArrayList<>();
        for (Book b : books.values()) if (keep.test(b)) list.add(b);
        list.sort(Comparator.comparingDouble(key).reversed().thenComparingInt(Book::id));
        return list;
    }

    private static ToDoubleFunction<Book> counter(String field) {
        return b -> intOr(b.info, field, 0);
    }

    synchronized Reply tags() {
        JsonArray a = new JsonArray();
        for (String t : tags) a.add(t);
        return Reply.ok(a);
    }

    synchronized Reply carousel() {
        JsonArray a = new JsonArray();
        for (JsonObject c : carousel) {
            Book b = books.get(intOr(c, "articleid", -1));
            if (b == null) continue;
            JsonObject o = c.deepCopy();
            o.addProperty("coverImg", url(strOr(c, "coverImg", strOr(b.info, "cover", ""))));
            o.addProperty("rgroup", b.rgroup());
            a.add(o);
        }
        return Reply.ok(a);
    }

    /**
     * Ranking boards by type, as the book store uses them: 0 editor picks, 1 visits, 2 new books,
     * 3 finished, 4 flowers, 5 all votes, 6 recommendation votes for the period (day/week/month),
     * 7 last update, 8 words. A type listed under "rankings" in the seed keeps that fixed order.
     */
    synchronized Reply ranking(JsonObject body, Integer forcedType) {
        int type = forcedType != null ? forcedType : intOr(body, "type", 0);
        String period = strOr(body, "period", "");
        String sort = strOr(body, "sort", "");
        List<Book> list;
        List<Integer> fixed = fixedRankings.get(type);
        if (fixed != null) {
            list = new ArrayList<>();
            for (int id : fixed) if (books.containsKey(id)) list.add(books.get(id));
        } else {
            switch (type) {
                case 1: list = sortedBy(counter("allvisit"), b -> true); break;
                case 2: list = "hot".equals(sort) || "visit".equals(sort)
                        ? sortedBy(counter("allvisit"), b -> true)
                        : sortedBy(b -> longOr(b.info, "postdate", 0), b -> true); break;
                case 3: list = sortedBy(counter("allvisit"), b -> intOr(b.info, "fullflag", 0) == 1); break;
                case 4: list = sortedBy(counter("allflower"), b -> true); break;
                case 6: {
                    String f = "day".equals(period) ? "dayvote" : "week".equals(period) ? "weekvote"
                        : "month".equals(period) ? "monthvote" : "allvote";
                    list = sortedBy(counter(f), b -> true);
                    break;
                }
                case 7: list = sortedBy(b -> b.lastUpdate(), b -> true); break;
                case 8: list = sortedBy(b -> b.words(), b -> true); break;
                default: list = sortedBy(counter("allvote"), b -> true);
            }
        }
        return pageReply(toJson(list), intOr(body, "page", 1), intOr(body, "limit", 12));
    }

    synchronized Reply weekHot(JsonObject body) {
        return pageReply(toJson(sortedBy(counter("weekvisit"), b -> true)), intOr(body, "page", 1), intOr(body, "limit", 12));
    }

    private static Set<String> keywords(Book b) {
        Set<String> s = new LinkedHashSet<>();
        for (String k : strOr(b.info, "keywords", "").split("\\s+")) if (!k.isEmpty()) s.add(k);
        return s;
    }

    /** GetNovelListRequest filters; page and size come from the query when given, else from the body. */
    synchronized Reply search(JsonObject body, Integer pageNum, Integer pageSize) {
        String key = strOr(body, "searchKey", "").trim();
        String tag = strOr(body, "tagName", "").trim();
        List<String> tagNames = new ArrayList<>();
        for (JsonElement e : arr(body, "tagNames")) if (!e.getAsString().isBlank()) tagNames.add(e.getAsString().trim());
        if (!tag.isEmpty()) tagNames.add(tag);
        boolean anyTag = "any".equalsIgnoreCase(strOr(body, "tagMatchMode", "")) || "or".equalsIgnoreCase(strOr(body, "tagMatchMode", ""));
        // Absent means any. The tag filter sends 1/0 for finished/serialising and animated/not, and its category as filterRGroup.
        int full = intOr(body, "filterFullFlag", -1);
        int anime = intOr(body, "animeFilter", -1);
        int rGroup = intOr(body, "filterRGroup", 0);
        double minRating = body.has("minRating") && !body.get("minRating").isJsonNull() ? body.get("minRating").getAsDouble() : -1;
        double maxRating = body.has("maxRating") && !body.get("maxRating").isJsonNull() ? body.get("maxRating").getAsDouble() : 99;
        int minWords = intOr(body, "minWords", 0);
        int maxWords = intOr(body, "maxWords", Integer.MAX_VALUE);
        int authorId = intOr(body, "authorid", 0);
        int translatorId = intOr(body, "translatorid", 0);
        int proofreaderId = intOr(body, "proofreaderid", 0);
        String translator = strOr(body, "translator", "").trim();
        String illustrator = strOr(body, "illustrator", "").trim();
        String lowerKey = key.toLowerCase(Locale.ROOT);

        List<Book> hits = new ArrayList<>();
        for (Book b : books.values()) {
            JsonObject i = b.info;
            if (!key.isEmpty()) {
                String hay = (strOr(i, "articlename", "") + "\n" + strOr(i, "author", "") + "\n"
                    + strOr(i, "translator", "") + "\n" + strOr(i, "illustrator", "")).toLowerCase(Locale.ROOT);
                if (!hay.contains(lowerKey)) continue;
            }
            if (!tagNames.isEmpty()) {
                Set<String> kw = keywords(b);
                boolean ok = anyTag ? tagNames.stream().anyMatch(kw::contains) : kw.containsAll(tagNames);
                if (!ok) continue;
            }
            if (full >= 0 && (intOr(i, "fullflag", 0) == 1) != (full == 1)) continue;
            if (anime >= 0 && (intOr(i, "anime", 0) == 1) != (anime == 1)) continue;
            if (rGroup > 0 && b.rgroup() != rGroup) continue;
            double r = b.rating();
            if (r < minRating || r > maxRating) continue;
            int w = b.words();
            if (w < minWords || w > maxWords) continue;
            if (authorId > 0 && intOr(i, "authorid", 0) != authorId) continue;
            if (translatorId > 0 && intOr(i, "translatorid", 0) != translatorId) continue;
            if (proofreaderId > 0 && intOr(i, "proofreaderid", 0) != proofreaderId) continue;
            if (!translator.isEmpty() && !translator.equals(strOr(i, "translator", ""))) continue;
            if (!illustrator.isEmpty() && !illustrator.equals(strOr(i, "illustrator", ""))) continue;
            hits.add(b);
        }
        String sortBy = strOr(body, "sortBy", "lastupdate");
        // The tag filter's "最早…" sorts end in _asc; its other keys (monthvisit, weekvote, goodnum...) are book counters.
        boolean ascending = sortBy != null && sortBy.endsWith("_asc");
        if (ascending) sortBy = sortBy.substring(0, sortBy.length() - 4);
        ToDoubleFunction<Book> k;
        switch (sortBy == null ? "" : sortBy) {
            case "postdate": k = b -> longOr(b.info, "postdate", 0); break;
            case "allvisit": case "hot": case "visit": k = counter("allvisit"); break;
            case "weekvisit": k = counter("weekvisit"); break;
            case "allvote": case "vote": k = counter("allvote"); break;
            case "allflower": case "flower": k = counter("allflower"); break;
            case "words": k = b -> b.words(); break;
            case "rating": case "score": k = Book::rating; break;
            case "monthvisit": case "dayvote": case "weekvote": case "monthvote": case "goodnum":
            case "weekflower": case "monthflower": k = counter(sortBy); break;
            default: k = b -> b.lastUpdate();
        }
        Comparator<Book> order = Comparator.comparingDouble(k);
        hits.sort((ascending ? order : order.reversed()).thenComparingInt(Book::id));
        if (!key.isEmpty() && body.has("recordKeyword") && !body.get("recordKeyword").isJsonNull()
            && body.get("recordKeyword").getAsBoolean()) {
            searchCounts.merge(key, 1, Integer::sum);
        }
        int p = pageNum != null ? pageNum : intOr(body, "page", 1);
        int l = pageSize != null ? pageSize : intOr(body, "limit", 20);
        return pageReply(toJson(hits), p, l);
    }

    /** Recorded searches by count first, then the seeded list; never more than limit. */
    synchronized Reply hotSearch(int limit) {
        List<Map.Entry<String, Integer>> recorded = new ArrayList<>(searchCounts.entrySet());
        recorded.sort((a, b) -> b.getValue() - a.getValue());
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> e : recorded) out.add(e.getKey());
        out.addAll(seedHotSearch);
        JsonArray a = new JsonArray();
        for (String s : out) {
            if (a.size() >= Math.max(0, limit)) break;
            a.add(s);
        }
        return Reply.ok(a);
    }

    private static Boolean publicCacheFor(Book b) { return b.rgroup() != 1; }

    synchronized Reply novelInfo(JsonObject body, boolean countVisit) {
        Book b = books.get(intOr(body, "articleid", -1));
        if (b == null) return Reply.err(404, "作品不存在");
        if (countVisit) {
            b.info.addProperty("allvisit", intOr(b.info, "allvisit", 0) + 1);
            b.info.addProperty("weekvisit", intOr(b.info, "weekvisit", 0) + 1);
        }
        return Reply.ok(bookJson(b)).cache(publicCacheFor(b));
    }

    /** Conditional book info: unchanged when the client's three timestamps all still match. */
    synchronized Reply novelState(JsonObject body, boolean countVisit, Long postdate, Long lastupdate, Long infoupdate) {
        Reply r = novelInfo(body, countVisit);
        if (r.code != 200) return r;
        Book b = books.get(intOr(body, "articleid", -1));
        boolean same = postdate != null && lastupdate != null && infoupdate != null
            && postdate == longOr(b.info, "postdate", 0)
            && lastupdate == b.lastUpdate()
            && infoupdate == longOr(b.info, "infoupdate", longOr(b.info, "postdate", 0));
        return r.unchanged(same);
    }

    private Reply readable(Book b, Integer uid) {
        if (b == null || intOr(b.info, "display", 0) == 2) return Reply.err(404, "作品不存在");
        if (b.rgroup() == 1 && uid == null) return Reply.err(401, "请登录后阅读本书");
        return null;
    }

    synchronized Reply catalog(JsonObject body, Integer uid) {
        Book b = books.get(intOr(body, "articleid", -1));
        Reply denied = readable(b, uid);
        if (denied != null) return denied;
        JsonArray vols = new JsonArray();
        for (Volume v : b.volumes) {
            JsonObject vo = new JsonObject();
            vo.addProperty("chapterid", v.id);
            vo.addProperty("chaptername", v.name);
            vo.addProperty("articleid", b.id());
            vo.addProperty("cover", url(v.cover));
            vo.addProperty("volNew", v.volNew);
            JsonArray list = new JsonArray();
            for (Chapter c : v.chapters) {
                JsonObject co = new JsonObject();
                co.addProperty("chapterid", c.id);
                co.addProperty("chaptername", c.name);
                co.addProperty("articleid", b.id());
                co.addProperty("chapterorder", c.order);
                co.addProperty("postdate", c.postdate);
                co.addProperty("lastupdate", c.lastupdate);
                list.add(co);
            }
            vo.add("chapterList", list);
            vols.add(vo);
        }
        JsonObject d = new JsonObject();
        d.addProperty("articlename", strOr(b.info, "articlename", ""));
        d.addProperty("articleid", b.id());
        d.add("chapters", vols);
        return Reply.ok(d).cache(publicCacheFor(b));
    }

    /** Chapter text; chapterid 0 or less means the first chapter. Unchanged when both known stamps match. */
    synchronized Reply chapterText(int articleId, int chapterId, Long knownPostdate, Long knownLastupdate, Integer uid) {
        Book b = books.get(articleId);
        Reply denied = readable(b, uid);
        if (denied != null) return denied;
        Chapter c = chapterId <= 0 ? (b.chapters.isEmpty() ? null : b.chapters.get(0)) : b.chapter(chapterId);
        if (c == null) return Reply.err(404, "章节不存在");
        JsonObject d = new JsonObject();
        d.addProperty("articleid", b.id());
        d.addProperty("chapterid", c.id);
        d.addProperty("chaptername", c.name);
        d.addProperty("postdate", c.postdate);
        d.addProperty("lastupdate", c.lastupdate);
        boolean same = knownPostdate != null && knownLastupdate != null
            && knownPostdate == c.postdate && knownLastupdate == c.lastupdate;
        if (!same) {
            d.addProperty("text", c.text);
            JsonArray imgs = new JsonArray();
            for (JsonElement e : c.images) {
                JsonObject io = e.getAsJsonObject().deepCopy();
                io.addProperty("path", url(strOr(io, "path", "")));
                imgs.add(io);
            }
            d.add("images", imgs);
            d.addProperty("isImage", imgs.size() > 0);
            d.addProperty("isbody", 1);
        }
        return Reply.ok(d).cache(publicCacheFor(b)).unchanged(same);
    }

    // ------------------------------------------------------------------ bookshelf

    private List<JsonObject> shelf(int uid) { return shelves.computeIfAbsent(uid, k -> new ArrayList<>()); }

    private JsonObject findCase(int uid, int caseid) {
        for (JsonObject c : shelf(uid)) if (intOr(c, "caseid", -1) == caseid) return c;
        return null;
    }

    private JsonObject itemJson(JsonObject c) {
        Book b = books.get(c.get("articleid").getAsInt());
        JsonObject o = c.deepCopy();
        if (b == null) return o;
        o.addProperty("articlename", strOr(b.info, "articlename", ""));
        o.addProperty("author", strOr(b.info, "author", ""));
        o.addProperty("intro", strOr(b.info, "intro", ""));
        o.addProperty("poster", url(strOr(b.info, "cover", "")));
        o.addProperty("lastupdate", (int) b.lastUpdate());
        if (!b.chapters.isEmpty()) {
            Chapter last = b.chapters.get(b.chapters.size() - 1);
            o.addProperty("lastchapter", last.name);
            o.addProperty("lastchapterid", last.id);
        }
        int total = b.chapters.size();
        Chapter at = b.chapter(intOr(c, "chapterid", 0));
        o.addProperty("progress", at == null || total == 0 ? 0 : (at.order + 1) * 100 / total);
        o.addProperty("words", b.words());
        o.addProperty("allvote", intOr(b.info, "allvote", 0));
        o.addProperty("goodnum", intOr(b.info, "goodnum", 0));
        o.addProperty("rgroup", b.rgroup());
        return o;
    }

    synchronized Reply listBookcase(int uid, JsonObject body) {
        int classid = intOr(body, "classid", -1);
        String sort = strOr(body, "sortorder", "lastupdate");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject c : shelf(uid)) {
            if (classid != -1 && intOr(c, "classid", 0) != classid) continue;
            items.add(itemJson(c));
        }
        String field = "lastvisit".equals(sort) || "joindate".equals(sort) ? sort : "lastupdate";
        if ("articlename".equals(sort)) {
            items.sort(Comparator.comparing((JsonObject o) -> strOr(o, "articlename", "")));
        } else {
            items.sort(Comparator.comparingLong((JsonObject o) -> longOr(o, field, 0)).reversed()
                .thenComparing(Comparator.comparingInt((JsonObject o) -> intOr(o, "caseid", 0)).reversed()));
        }
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return Reply.ok(a);
    }

    /** Also accepts the reader's field names (aid, indexid, chapterindex) for the same request. */
    synchronized Reply addBookcase(int uid, JsonObject body) {
        int articleId = intOr(body, "articleid", intOr(body, "aid", -1));
        Book b = books.get(articleId);
        if (b == null) return Reply.err(404, "作品不存在");
        int classid = intOr(body, "classid", 0);
        if (classid < 0 || classid > 5) return Reply.err(400, "书架分类无效");
        long now = System.currentTimeMillis() / 1000;
        JsonObject existing = null;
        for (JsonObject c : shelf(uid)) if (intOr(c, "articleid", -1) == articleId) existing = c;
        if (existing == null && shelf(uid).size() >= 500) return Reply.err(400, "书架已满");
        JsonObject c = existing;
        if (c == null) {
            c = new JsonObject();
            c.addProperty("caseid", nextCaseId++);
            c.addProperty("articleid", articleId);
            c.addProperty("joindate", now);
            c.addProperty("chapterid", 0);
            c.addProperty("chaptername", "");
            c.addProperty("chapterorder", 0);
            c.addProperty("pageid", 1);
            shelf(uid).add(c);
        }
        c.addProperty("classid", classid);
        c.addProperty("lastvisit", now);
        int chapterId = intOr(body, "chapterid", intOr(body, "indexid", 0));
        if (chapterId > 0) {
            Chapter ch = b.chapter(chapterId);
            if (ch == null) return Reply.err(400, "章节不属于该作品");
            c.addProperty("chapterid", ch.id);
            c.addProperty("chaptername", strOr(body, "chaptername", ch.name));
            c.addProperty("chapterorder", intOr(body, "chapterorder", intOr(body, "chapterindex", ch.order + 1)));
            c.addProperty("pageid", intOr(body, "pageid", 1));
        }
        String caseid = Integer.toString(c.get("caseid").getAsInt());
        return Reply.ok(existing == null ? "加入书架成功" : "已在书架中", new JsonPrimitive(caseid));
    }

    synchronized Reply deleteBookcase(int uid, JsonObject body) {
        int caseid = intOr(body, "caseid", -1);
        for (Iterator<JsonObject> it = shelf(uid).iterator(); it.hasNext(); ) {
            if (intOr(it.next(), "caseid", -2) == caseid) {
                it.remove();
                return Reply.ok("已移出书架", new JsonPrimitive(Integer.toString(caseid)));
            }
        }
        return Reply.err(404, "书架记录不存在");
    }

    synchronized Reply checkBookcase(int uid, JsonObject body) {
        int articleId = intOr(body, "articleid", -1);
        if (!books.containsKey(articleId)) return Reply.err(404, "作品不存在");
        JsonObject d = new JsonObject();
        JsonObject found = null;
        for (JsonObject c : shelf(uid)) if (intOr(c, "articleid", -1) == articleId) found = c;
        d.addProperty("inBookcase", found != null);
        if (found != null) d.add("bookcase", itemJson(found));
        return Reply.ok(d);
    }

    synchronized Reply updateClass(int uid, JsonObject body) {
        JsonObject c = findCase(uid, intOr(body, "caseid", -1));
        if (c == null) return Reply.err(404, "书架记录不存在");
        int classid = intOr(body, "classid", -1);
        if (classid < 0 || classid > 5) return Reply.err(400, "书架分类无效");
        c.addProperty("classid", classid);
        return Reply.ok("分类已更新", new JsonPrimitive(Integer.toString(classid)));
    }

    synchronized Reply updateProgress(int uid, JsonObject body) {
        JsonObject c = findCase(uid, intOr(body, "caseid", -1));
        if (c == null) return Reply.err(404, "书架记录不存在");
        Book b = books.get(c.get("articleid").getAsInt());
        int chapterId = intOr(body, "chapterid", 0);
        if (chapterId > 0) {
            Chapter ch = b == null ? null : b.chapter(chapterId);
            if (ch == null) return Reply.err(400, "章节不属于该作品");
            c.addProperty("chapterid", ch.id);
            c.addProperty("chaptername", strOr(body, "chaptername", ch.name));
            c.addProperty("chapterorder", intOr(body, "chapterorder", ch.order + 1));
        }
        if (body.has("pageid") && !body.get("pageid").isJsonNull()) c.addProperty("pageid", Math.max(1, intOr(body, "pageid", 1)));
        c.addProperty("lastvisit", System.currentTimeMillis() / 1000);
        return Reply.ok("进度已保存", new JsonPrimitive(Integer.toString(c.get("caseid").getAsInt())));
    }

    // ------------------------------------------------------------------ ad reward

    synchronized Reply rewardSession(int uid) {
        long now = System.currentTimeMillis();
        rewardSessions.values().removeIf(s -> s.expiresAt < now - REWARD_SESSION_TTL_MS);
        RewardSession s = new RewardSession();
        s.customData = "rs_" + hex(16);
        s.uid = uid;
        s.expiresAt = now + REWARD_SESSION_TTL_MS;
        rewardSessions.put(s.customData, s);
        JsonObject d = new JsonObject();
        d.addProperty("customData", s.customData);
        d.addProperty("expiresAt", s.expiresAt);
        return Reply.ok(d);
    }

    /** The ad network's server-side verification: each live session grants 30 minutes once. */
    public synchronized Reply verifyReward(String customData) {
        RewardSession s = customData == null ? null : rewardSessions.get(customData);
        long now = System.currentTimeMillis();
        if (s == null) return Reply.err(404, "奖励会话不存在");
        if (s.used) return Reply.err(409, "奖励已发放");
        if (s.expiresAt < now) return Reply.err(410, "奖励会话已过期");
        s.used = true;
        long until = Math.max(now, adFreeUntil.getOrDefault(s.uid, 0L)) + REWARD_GRANT_MS;
        adFreeUntil.put(s.uid, until);
        JsonObject d = new JsonObject();
        d.addProperty("uid", s.uid);
        d.addProperty("adFreeUntil", until);
        return Reply.ok("奖励已发放", d);
    }

    synchronized Reply entitlement(int uid) {
        long now = System.currentTimeMillis();
        long until = adFreeUntil.getOrDefault(uid, 0L);
        JsonObject d = new JsonObject();
        d.addProperty("active", until > now);
        d.addProperty("adFreeUntil", until);
        d.addProperty("serverTime", now);
        return Reply.ok(d);
    }

    // ------------------------------------------------------------------ notices

    synchronized int unreadNotices(int uid) {
        int n = 0;
        for (JsonObject o : notifications.getOrDefault(uid, List.of())) if (intOr(o, "isread", 0) == 0) n++;
        return n;
    }

    static JsonObject frame(String type, JsonElement data) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.add("data", data == null ? JsonNull.INSTANCE : data);
        return f;
    }

    static JsonObject unreadData(int unread) {
        JsonObject d = new JsonObject();
        d.addProperty("unread", unread);
        d.addProperty("unreadCount", unread);
        return d;
    }

    /** Frames answering {"type":"sync","since":N}: replays after N (oldest first), then sync_done. */
    synchronized List<JsonObject> noticeSync(int uid, long since) {
        List<JsonObject> all = new ArrayList<>(notifications.getOrDefault(uid, List.of()));
        all.sort(Comparator.comparingLong(o -> longOr(o, "notifyid", 0)));
        List<JsonObject> out = new ArrayList<>();
        int remaining = 0;
        for (JsonObject n : all) {
            if (longOr(n, "notifyid", 0) <= since) continue;
            if (out.size() < SYNC_BATCH) {
                JsonObject f = frame("notification", n.deepCopy());
                f.addProperty("replay", true);
                out.add(f);
            } else {
                remaining++;
            }
        }
        JsonObject done = new JsonObject();
        done.addProperty("truncated", remaining > 0);
        done.addProperty("count", out.size());
        out.add(frame("notice_sync_done", done));
        return out;
    }

    /**
     * Adds a notification for uid and pushes it to that user's open notice sockets, followed by the
     * new unread count. Fields use AppNotification's keys (ntype, ncontent, fuid, ...).
     */
    public long pushNotification(int uid, JsonObject fields) {
        JsonObject n;
        int unread;
        NoticeSink sink;
        synchronized (this) {
            n = fields == null ? new JsonObject() : fields.deepCopy();
            long id = nextNotifyId++;
            n.addProperty("notifyid", id);
            n.addProperty("uid", uid);
            if (users.containsKey(uid)) n.addProperty("uname", strOr(users.get(uid), "uname", ""));
            if (!n.has("addtime")) n.addProperty("addtime", System.currentTimeMillis() / 1000);
            if (!n.has("isread")) n.addProperty("isread", 0);
            notifications.computeIfAbsent(uid, k -> new ArrayList<>()).add(n);
            unread = unreadNotices(uid);
            sink = noticeSink;
        }
        JsonObject f = frame("notification", n.deepCopy());
        f.addProperty("replay", false);
        sink.send(uid, f);
        sink.send(uid, frame("notice_unread", unreadData(unread)));
        return longOr(n, "notifyid", 0);
    }

    /** Sends uid's open notice sockets the current unread count (after notices were marked read). */
    void sendUnread(int uid) {
        NoticeSink sink;
        int unread;
        synchronized (this) {
            sink = noticeSink;
            unread = unreadNotices(uid);
        }
        sink.send(uid, frame("notice_unread", unreadData(unread)));
    }

    // ------------------------------------------------------------------ chat

    /** uid's sent and received messages, the live list: read or change it holding this monitor. */
    List<JsonObject> chatMessagesOf(int uid) { return chatMessages.getOrDefault(uid, List.of()); }

    synchronized boolean hasUser(long uid) { return uid > 0 && uid <= Integer.MAX_VALUE && users.containsKey((int) uid); }

    /** Stores a private message from uid; returns the PrivateMessage JSON or an error text. */
    synchronized Object chatSend(int fromUid, JsonObject frame) {
        long to = longOr(frame, "toid", longOr(frame, "toId", longOr(frame, "to", -1)));
        String content = strOr(frame, "content", "").trim();
        if (to <= 0 || to > Integer.MAX_VALUE || !users.containsKey((int) to)) return "收信人不存在";
        if (to == fromUid) return "不能给自己发私信";
        if (content.isEmpty()) return "消息内容不能为空";
        if (content.length() > 2000) return "消息过长";
        JsonObject from = users.get(fromUid);
        JsonObject toU = users.get((int) to);
        JsonObject m = new JsonObject();
        m.addProperty("messageid", nextMessageId++);
        m.addProperty("siteid", 0);
        m.addProperty("postdate", System.currentTimeMillis() / 1000);
        m.addProperty("fromid", fromUid);
        m.addProperty("fromname", strOr(from, "uname", ""));
        m.addProperty("toid", to);
        m.addProperty("toname", strOr(toU, "uname", ""));
        m.addProperty("title", "");
        m.addProperty("content", content);
        m.addProperty("messagetype", 0);
        m.addProperty("isread", 0);
        m.addProperty("fromAvatar", intOr(from, "avatar", 0));
        m.addProperty("toAvatar", intOr(toU, "avatar", 0));
        m.addProperty("fromAvatarUrl", url(strOr(from, "avatarUrl", "")));
        m.addProperty("toAvatarUrl", url(strOr(toU, "avatarUrl", "")));
        long quote = longOr(frame, "quoteMessageId", 0);
        if (quote > 0) {
            for (JsonObject q : chatMessages.getOrDefault(fromUid, List.of())) {
                if (longOr(q, "messageid", 0) == quote) {
                    m.addProperty("quoteMessageId", quote);
                    m.addProperty("quoteFromid", longOr(q, "fromid", 0));
                    m.addProperty("quoteFromname", strOr(q, "fromname", ""));
                    m.addProperty("quoteContent", strOr(q, "content", ""));
                }
            }
        }
        chatMessages.computeIfAbsent(fromUid, k -> new ArrayList<>()).add(m);
        chatMessages.computeIfAbsent((int) to, k -> new ArrayList<>()).add(m);
        return m;
    }

    // ------------------------------------------------------------------ book detail

    private final Map<Integer, Map<Integer, LocalDate>> votesToday = new HashMap<>();
    final List<JsonObject> bookReviews = new ArrayList<>();
    private final Map<Integer, List<JsonObject>> bookFans = new HashMap<>();

    private boolean votedToday(Integer uid, int articleId) {
        if (uid == null) return false;
        LocalDate d = votesToday.getOrDefault(uid, Map.of()).get(articleId);
        return LocalDate.now(ZONE).equals(d);
    }

    synchronized Reply novelVotes(Integer uid, JsonObject body) {
        Book b = books.get(intOr(body, "articleid", -1));
        if (b == null) return Reply.err(404, "作品不存在");
        JsonObject d = new JsonObject();
        d.addProperty("articleid", b.id());
        for (String k : new String[] {"dayVote", "weekVote", "monthVote", "allVote"}) {
            d.addProperty(k, intOr(b.info, k.toLowerCase(), 0));
        }
        boolean today = votedToday(uid, b.id());
        d.addProperty("userVoted", uid != null && votesToday.getOrDefault(uid, Map.of()).containsKey(b.id()));
        d.addProperty("todayVoted", today);
        return Reply.ok(d);
    }

    /** One recommendation ticket per user, book and day; it counts on every vote period. */
    synchronized Reply addVote(int uid, JsonObject body) {
        Book b = books.get(intOr(body, "articleid", -1));
        if (b == null) return Reply.err(404, "作品不存在");
        if (votedToday(uid, b.id())) return Reply.err(400, "今日已给该书投过推荐票");
        for (String k : new String[] {"dayvote", "weekvote", "monthvote", "allvote"}) {
            b.info.addProperty(k, intOr(b.info, k, 0) + 1);
        }
        votesToday.computeIfAbsent(uid, k -> new HashMap<>()).put(b.id(), LocalDate.now(ZONE));
        JsonObject d = new JsonObject();
        d.addProperty("msg", "投票成功");
        return Reply.ok("投票成功", d);
    }

    synchronized Reply flowerStat(Integer articleId) {
        Book b = articleId == null ? null : books.get(articleId);
        if (b == null) return Reply.err(404, "作品不存在");
        JsonObject d = new JsonObject();
        for (String k : new String[] {"dayflower", "weekflower", "monthflower", "allflower", "lastflower"}) {
            d.addProperty(k, intOr(b.info, k, 0));
        }
        return Reply.ok(d);
    }

    /** Reviews of one book, top ones first, then by time, views or replies. */
    synchronized Reply bookReviewList(Integer articleId, Integer pageNum, Integer pageSize, String sortBy) {
        if (articleId == null || !books.containsKey(articleId)) return Reply.err(404, "作品不存在");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : bookReviews) if (intOr(r, "articleid", -1) == articleId) list.add(r);
        String key = "views".equals(sortBy) ? "views" : "replies".equals(sortBy) ? "replies" : "posttime";
        list.sort(Comparator.comparingInt((JsonObject r) -> intOr(r, "istop", 0))
            .thenComparingLong(r -> longOr(r, key, 0)).reversed());
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? 10 : Math.max(1, pageSize);
        boolean[] more = new boolean[1];
        JsonObject d = new JsonObject();
        d.add("list", page(list, page, size, more));
        d.addProperty("total", list.size());
        d.addProperty("pageNum", page);
        d.addProperty("pageSize", size);
        d.addProperty("pages", (list.size() + size - 1) / size);
        return Reply.ok(d);
    }

    /** Fans of one book by points, positions numbered from 1. */
    synchronized Reply fans(JsonObject body, Integer pageNum, Integer pageSize) {
        Book b = books.get(intOr(body, "articleid", -1));
        if (b == null) return Reply.err(404, "作品不存在");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject f : bookFans.getOrDefault(b.id(), List.of())) all.add(f.deepCopy());
        all.sort(Comparator.comparingLong((JsonObject f) -> longOr(f, "point", 0)).reversed());
        for (int i = 0; i < all.size(); i++) {
            JsonObject f = all.get(i);
            f.addProperty("position", i + 1);
            JsonObject u = users.get(intOr(f, "uid", -1));
            if (u != null) {
                f.addProperty("uname", strOr(u, "name", strOr(u, "uname", "")));
                f.addProperty("avatar", intOr(u, "avatar", 0));
                f.addProperty("avatarUrl", url(strOr(u, "avatarUrl", "")));
            }
        }
        boolean[] more = new boolean[1];
        JsonObject d = new JsonObject();
        d.add("list", page(all, pageNum == null ? 1 : pageNum, pageSize == null ? 20 : pageSize, more));
        d.addProperty("total", all.size());
        d.addProperty("hasMore", more[0]);
        return Reply.ok(d);
    }

    /** Other books sharing the given creator id field with this one. */
    synchronized Reply sameCreator(JsonObject body, String idField) {
        Book b = books.get(intOr(body, "articleid", -1));
        if (b == null) return Reply.err(404, "作品不存在");
        int id = intOr(b.info, idField, 0);
        List<Book> list = sortedBy(counter("allvisit"),
            o -> id > 0 && o.id() != b.id() && intOr(o.info, idField, 0) == id);
        JsonArray a = new JsonArray();
        for (JsonObject o : toJson(list)) a.add(o);
        return Reply.ok(a);
    }

    /** Books on the shelves of other readers who shelved this one, then this week's hot books. */
    synchronized Reply alsoReading(Integer uid, JsonObject body) {
        Book b = books.get(intOr(body, "articleid", -1));
        if (b == null) return Reply.err(404, "作品不存在");
        Map<Integer, Integer> counts = new HashMap<>();
        for (Map.Entry<Integer, List<JsonObject>> s : shelves.entrySet()) {
            if (s.getKey().equals(uid)) continue;
            boolean has = false;
            for (JsonObject c : s.getValue()) if (intOr(c, "articleid", -1) == b.id()) has = true;
            if (!has) continue;
            for (JsonObject c : s.getValue()) counts.merge(intOr(c, "articleid", -1), 1, Integer::sum);
        }
        List<Book> list = sortedBy(o -> counts.getOrDefault(o.id(), 0) * 1_000_000.0 + intOr(o.info, "weekvisit", 0),
            o -> o.id() != b.id());
        JsonArray a = new JsonArray();
        for (JsonObject o : toJson(list)) a.add(o);
        return Reply.ok(a);
    }

    // ------------------------------------------------------------------ circle

    private final List<JsonObject> circleSections = new ArrayList<>();
    final List<JsonObject> circleTopics = new ArrayList<>();      // id, sectionId, title, content, authorId, postTime, ...
    final List<JsonObject> circleReplies = new ArrayList<>();     // postid, topicid, replypid, posterid, posttime, posttext
    /** "t:topicId" or "p:postId" to uid to reaction (1 like, 2 dislike). */
    private final Map<String, Map<Integer, Integer>> circleReactions = new HashMap<>();
    private long nextCirclePostId = 1;

    private JsonObject circleTopic(long topicId) {
        for (JsonObject t : circleTopics) if (longOr(t, "id", -1) == topicId) return t;
        return null;
    }

    private JsonObject circleReplyById(long postId) {
        for (JsonObject r : circleReplies) if (longOr(r, "postid", -1) == postId) return r;
        return null;
    }

    private int circleReplyCount(long topicId) {
        int n = 0;
        for (JsonObject r : circleReplies) if (longOr(r, "topicid", -1) == topicId) n++;
        return n;
    }

    /** Fills like/dislike counts and the caller's own reaction from the reaction map. */
    private void addReactions(JsonObject o, String key, Integer uid) {
        Map<Integer, Integer> m = circleReactions.getOrDefault(key, Map.of());
        int like = 0, bad = 0;
        for (int v : m.values()) if (v == 1) like++; else if (v == 2) bad++;
        o.addProperty("likeNum", like);
        o.addProperty("badNum", bad);
        o.addProperty("myReaction", uid == null ? 0 : m.getOrDefault(uid, 0));
    }

    JsonObject circleTopicJson(JsonObject t, Integer uid) {
        JsonObject o = t.deepCopy();
        long id = longOr(t, "id", 0);
        o.addProperty("topicId", id);
        JsonObject u = users.get(intOr(t, "authorId", -1));
        if (u != null) {
            o.addProperty("author", strOr(u, "name", strOr(u, "uname", "")));
            o.addProperty("authorLevel", strOr(u, "level", ""));
            o.addProperty("avatar", intOr(u, "avatar", 0));
            o.addProperty("avatarUrl", url(strOr(u, "avatarUrl", "")));
        }
        o.addProperty("replies", circleReplyCount(id));
        JsonArray urls = new JsonArray();
        for (JsonElement e : arr(t, "attachmentUrls")) urls.add(url(e.getAsString()));
        o.add("attachmentUrls", urls);
        if (t.has("attachmentUrl")) o.addProperty("attachmentUrl", url(strOr(t, "attachmentUrl", "")));
        addReactions(o, "t:" + id, uid);
        return o;
    }

    JsonObject circleReplyJson(JsonObject r, Integer uid) {
        JsonObject o = r.deepCopy();
        JsonObject t = circleTopic(longOr(r, "topicid", 0));
        o.addProperty("istopic", 0);
        o.addProperty("display", 0);
        o.addProperty("ownerid", intOr(t, "authorId", 0));
        o.addProperty("subject", strOr(t, "title", ""));
        o.addProperty("topicTitle", strOr(t, "title", ""));
        if (!o.has("replypid")) o.addProperty("replypid", 0);
        if (!o.has("replyppid")) o.addProperty("replyppid", 0);
        JsonObject u = users.get(intOr(r, "posterid", -1));
        o.addProperty("poster", u == null ? "" : strOr(u, "name", strOr(u, "uname", "")));
        if (u != null) {
            o.addProperty("posterLevel", strOr(u, "level", ""));
            o.addProperty("avatar", intOr(u, "avatar", 0));
            o.addProperty("avatarUrl", url(strOr(u, "avatarUrl", "")));
        }
        JsonArray urls = new JsonArray();
        for (JsonElement e : arr(r, "attachmentUrls")) urls.add(url(e.getAsString()));
        o.add("attachmentUrls", urls);
        if (r.has("attachmentUrl")) o.addProperty("attachmentUrl", url(strOr(r, "attachmentUrl", "")));
        addReactions(o, "p:" + longOr(r, "postid", 0), uid);
        return o;
    }

    static JsonObject pageData(JsonElement list, int total, int page, int size) {
        JsonObject d = new JsonObject();
        d.add("list", list);
        d.addProperty("total", total);
        d.addProperty("pageNum", page);
        d.addProperty("pageSize", size);
        d.addProperty("pages", Math.max(1, (total + size - 1) / size));
        return d;
    }

    /** Sections with their topic and post counts. */
    synchronized Reply circleSections() {
        JsonArray a = new JsonArray();
        for (JsonObject s : circleSections) {
            JsonObject o = s.deepCopy();
            int id = intOr(s, "sectionId", -1);
            int topics = 0, posts = 0;
            for (JsonObject t : circleTopics) {
                if (intOr(t, "sectionId", -2) != id) continue;
                topics++;
                posts += 1 + circleReplyCount(longOr(t, "id", 0));
            }
            o.addProperty("topicCount", topics);
            o.addProperty("postCount", posts);
            a.add(o);
        }
        return Reply.ok(a);
    }

    /** Newest topics first, optionally of one section and matching a keyword in title or content. */
    synchronized Reply circleList(Integer uid, String category, Integer sectionId, Integer pageNum, Integer pageSize, String keyword) {
        List<JsonObject> list = new ArrayList<>();
        String kw = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        for (JsonObject t : circleTopics) {
            if (sectionId != null && intOr(t, "sectionId", -1) != sectionId) continue;
            String text = (strOr(t, "title", "") + "\n" + strOr(t, "content", "")).toLowerCase(Locale.ROOT);
            if (!kw.isEmpty() && !text.contains(kw)) continue;
            list.add(t);
        }
        list.sort(Comparator.comparingLong((JsonObject t) -> longOr(t, "postTime", 0))
            .thenComparingLong(t -> longOr(t, "id", 0)).reversed());
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? 10 : Math.max(1, pageSize);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : list) out.add(circleTopicJson(t, uid));
        boolean[] more = new boolean[1];
        return Reply.ok(pageData(page(out, page, size, more), out.size(), page, size));
    }

    /** One topic; each call counts a view. */
    synchronized Reply circleDetail(Integer uid, Long topicId) {
        JsonObject t = topicId == null ? null : circleTopic(topicId);
        if (t == null) return Reply.err(404, "帖子不存在或已删除");
        t.addProperty("views", intOr(t, "views", 0) + 1);
        return Reply.ok(circleTopicJson(t, uid));
    }

    /** Replies of one topic, oldest first. */
    synchronized Reply circleReplies(Integer uid, Long topicId, Integer pageNum, Integer pageSize) {
        if (topicId == null || circleTopic(topicId) == null) return Reply.err(404, "帖子不存在或已删除");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : circleReplies) if (longOr(r, "topicid", -1) == topicId) list.add(circleReplyJson(r, uid));
        list.sort(Comparator.comparingLong((JsonObject r) -> longOr(r, "postid", 0)));
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? 20 : Math.max(1, pageSize);
        boolean[] more = new boolean[1];
        return Reply.ok(pageData(page(list, page, size, more), list.size(), page, size));
    }

    /** A reply (optionally to another reply of the same topic); each uploaded image gets a stub URL. */
    synchronized Reply circleReply(int uid, Long topicId, String posttext, Long replyPid, List<String[]> files) {
        JsonObject t = topicId == null ? null : circleTopic(topicId);
        if (t == null) return Reply.err(404, "帖子不存在或已删除");
        String text = posttext == null ? "" : posttext.trim();
        if (text.isEmpty() && files.isEmpty()) return Reply.err(400, "回复内容不能为空");
        JsonObject parent = replyPid == null || replyPid <= 0 ? null : circleReplyById(replyPid);
        if (replyPid != null && replyPid > 0 && (parent == null || longOr(parent, "topicid", -1) != topicId)) {
            return Reply.err(404, "被回复的内容不存在");
        }
        long id = nextCirclePostId++;
        JsonObject r = new JsonObject();
        r.addProperty("postid", id);
        r.addProperty("topicid", topicId);
        r.addProperty("replypid", parent == null ? 0 : longOr(parent, "postid", 0));
        r.addProperty("replyppid", parent == null ? 0 : longOr(parent, "replypid", 0));
        r.addProperty("posterid", uid);
        r.addProperty("posttime", System.currentTimeMillis() / 1000);
        r.addProperty("posttext", text);
        JsonArray urls = new JsonArray();
        for (String[] f : files) urls.add("{stub}/img/circle-" + id + "-" + urls.size() + ".png");
        r.add("attachmentUrls", urls);
        if (urls.size() > 0) r.addProperty("attachmentUrl", urls.get(0).getAsString());
        circleReplies.add(r);
        JsonObject d = new JsonObject();
        d.addProperty("postid", id);
        d.addProperty("noticeCount", 0);
        d.add("reply", circleReplyJson(r, uid));
        return Reply.ok("回复成功", d);
    }

    /** A new topic in an existing section; each uploaded image gets a stub URL. */
    synchronized Reply circlePublish(int uid, Integer sectionId, String title, String content, List<String[]> files) {
        boolean known = false;
        for (JsonObject s : circleSections) if (sectionId != null && intOr(s, "sectionId", -1) == sectionId) known = true;
        if (!known) return Reply.err(404, "分区不存在");
        String head = title == null ? "" : title.trim();
        String text = content == null ? "" : content.trim();
        if (head.isEmpty()) return Reply.err(400, "标题不能为空");
        if (text.isEmpty()) return Reply.err(400, "内容不能为空");
        long id = nextCirclePostId++;
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("sectionId", sectionId);
        t.addProperty("title", head);
        t.addProperty("content", text);
        t.addProperty("authorId", uid);
        t.addProperty("postTime", System.currentTimeMillis() / 1000);
        t.addProperty("views", 0);
        JsonArray urls = new JsonArray();
        for (String[] f : files) urls.add("{stub}/img/circle-" + id + "-" + urls.size() + ".png");
        t.add("attachmentUrls", urls);
        if (urls.size() > 0) t.addProperty("attachmentUrl", urls.get(0).getAsString());
        circleTopics.add(t);
        JsonObject d = new JsonObject();
        d.addProperty("topicId", id);
        return Reply.ok("发布成功", d);
    }

    /** Title and content of the caller's own topic. */
    synchronized Reply circleEdit(int uid, Long topicId, String title, String content) {
        JsonObject t = topicId == null ? null : circleTopic(topicId);
        if (t == null) return Reply.err(404, "帖子不存在或已删除");
        if (intOr(t, "authorId", -1) != uid) return Reply.err(403, "只能编辑自己的帖子");
        String head = title == null ? "" : title.trim();
        String text = content == null ? "" : content.trim();
        if (head.isEmpty() || text.isEmpty()) return Reply.err(400, "标题和内容不能为空");
        t.addProperty("title", head);
        t.addProperty("content", text);
        t.addProperty("editTime", System.currentTimeMillis() / 1000);
        return Reply.ok("保存成功", circleTopicJson(t, uid));
    }

    /** Sets the caller's reaction; the same type again takes it back. */
    private Reply circleReact(int uid, String key, Integer type) {
        if (type == null || (type != 1 && type != 2)) return Reply.err(400, "type 只能为 1 或 2");
        Map<Integer, Integer> m = circleReactions.computeIfAbsent(key, k -> new HashMap<>());
        if (m.getOrDefault(uid, 0).equals(type)) m.remove(uid); else m.put(uid, type);
        JsonObject d = new JsonObject();
        addReactions(d, key, uid);
        d.addProperty("type", type);
        return Reply.ok(d);
    }

    synchronized Reply circleLike(int uid, Long topicId, Integer type) {
        if (topicId == null || circleTopic(topicId) == null) return Reply.err(404, "帖子不存在或已删除");
        return circleReact(uid, "t:" + topicId, type);
    }

    synchronized Reply circleReplyLike(int uid, Long postId, Integer type) {
        if (postId == null || circleReplyById(postId) == null) return Reply.err(404, "回复不存在或已删除");
        return circleReact(uid, "p:" + postId, type);
    }
}
