// Part of the stand-in server (stubs/server): flowers, golden eggs, ratings and the interaction
// records of a book, for tests and local runs. Paths mirror GiftApiService, EggGiftApiService,
// BookApiService (rating/*) and VoteApiService (interactionRecords, addVote).
package com.melvidex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules: flowers cost {@link #FLOWER_PRICE} gold or points each and go from the user's stock to
 * the book's flower counters (the ones gift/novel_stat and the rankings read); eggs cost
 * {@link #EGG_PRICE} points each, at most 100 thrown at once. A rating is sent as 1 to 5 stars and
 * kept and answered on the 0 to 10 scale (stars times two); the book's ratesum/ratenum count stars.
 * Every flower, rating and recommendation vote leaves an interaction record on the book.
 * Seed key "gifts": {"flowerStock": {uid: n}, "eggStock": {uid: n}}.
 * Locking: every handler works under the StubState lock only (reset() calls clear() holding it),
 * so the desk's maps and the users and books it changes are guarded by one monitor.
 */
final class GiftDesk {
    static final int FLOWER_PRICE = 10;
    static final int EGG_PRICE = 10;
    static final int EGG_SEND_MAX = 100;
    private static final DateTimeFormatter TIME_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final StubState state;
    private final Map<Integer, Integer> flowerStock = new HashMap<>();
    private final Map<Integer, Integer> eggStock = new HashMap<>();
    /** articleid -> uid -> rating on the 0..10 scale. */
    private final Map<Integer, Map<Integer, Integer>> ratings = new HashMap<>();
    private final List<JsonObject> records = new ArrayList<>();
    private int nextRecordId = 1;

    GiftDesk(StubState state) {
        this.state = state;
        state.onReset(this::clear);
        clear();
    }

    /** Runs inside StubState.reset(), which holds the state lock. */
    void clear() {
        flowerStock.clear();
        eggStock.clear();
        ratings.clear();
        records.clear();
        nextRecordId = 1;
        JsonObject seed = state.seed();
        JsonObject gifts = seed.has("gifts") ? seed.getAsJsonObject("gifts") : new JsonObject();
        readStock(gifts, "flowerStock", flowerStock);
        readStock(gifts, "eggStock", eggStock);
    }

    private static void readStock(JsonObject gifts, String key, Map<Integer, Integer> into) {
        if (!gifts.has(key)) return;
        for (Map.Entry<String, JsonElement> e : gifts.getAsJsonObject(key).entrySet()) {
            into.put(Integer.valueOf(e.getKey()), e.getValue().getAsInt());
        }
    }

    // ------------------------------------------------------------------ flowers

    StubState.Reply flowerBalance(int uid) {
        synchronized (state) {
            JsonObject u = state.users.get(uid);
            JsonObject d = new JsonObject();
            d.addProperty("egold", StubState.intOr(u, "egold", 0));
            d.addProperty("score", StubState.intOr(u, "score", 0));
            d.addProperty("flowerStock", flowerStock.getOrDefault(uid, 0));
            d.addProperty("flowerUnitPrice", FLOWER_PRICE);
            return StubState.Reply.ok(d);
        }
    }

    /** Pays count × price in gold ("egold") or points ("score"); flowerStock in the answer is the number added. */
    StubState.Reply exchangeFlowers(int uid, String currency, Integer count) {
        if (count == null || count <= 0) return StubState.Reply.err(400, "兑换数量必须大于0");
        if (!"egold".equals(currency) && !"score".equals(currency)) return StubState.Reply.err(400, "不支持的币种");
        synchronized (state) {
            JsonObject u = state.users.get(uid);
            long cost = (long) count * FLOWER_PRICE;
            int have = StubState.intOr(u, currency, 0);
            if (cost > have) return StubState.Reply.err(400, "egold".equals(currency) ? "金币余额不足" : "积分余额不足");
            u.addProperty(currency, have - (int) cost);
            flowerStock.merge(uid, count, Integer::sum);
            JsonObject d = new JsonObject();
            d.addProperty("flowerStock", count);
            d.addProperty("egold", StubState.intOr(u, "egold", 0));
            d.addProperty("score", StubState.intOr(u, "score", 0));
            return StubState.Reply.ok("兑换成功", d);
        }
    }

    StubState.Reply sendFlowers(int uid, Integer articleId, Integer count) {
        if (count == null || count <= 0) return StubState.Reply.err(400, "赠送数量必须大于0");
        synchronized (state) {
            StubState.Book b = articleId == null ? null : state.books.get(articleId);
            if (b == null) return StubState.Reply.err(404, "作品不存在");
            int stock = flowerStock.getOrDefault(uid, 0);
            if (count > stock) return StubState.Reply.err(400, "鲜花库存不足");
            flowerStock.put(uid, stock - count);
            for (String k : new String[] {"dayflower", "weekflower", "monthflower", "allflower"}) {
                b.info.addProperty(k, StubState.intOr(b.info, k, 0) + count);
            }
            record(b.id(), uid, "flower", count, null);
            JsonObject d = new JsonObject();
            d.addProperty("flowerStock", stock - count);
            d.addProperty("novelAllFlower", StubState.intOr(b.info, "allflower", 0));
            return StubState.Reply.ok("赠送成功", d);
        }
    }

    // ------------------------------------------------------------------ golden eggs

    private JsonObject eggBalance(int uid, Integer novelAllEgg) {
        int score = StubState.intOr(state.users.get(uid), "score", 0);
        JsonObject d = new JsonObject();
        d.addProperty("score", score);
        d.addProperty("eggStock", eggStock.getOrDefault(uid, 0));
        d.addProperty("eggUnitPrice", EGG_PRICE);
        d.addProperty("maxExchange", score / EGG_PRICE);
        if (novelAllEgg != null) d.addProperty("novelAllEgg", novelAllEgg);
        return d;
    }

    StubState.Reply eggBalance(int uid) {
        synchronized (state) {
            return StubState.Reply.ok(eggBalance(uid, null));
        }
    }

    StubState.Reply exchangeEggs(int uid, Integer count) {
        if (count == null || count <= 0) return StubState.Reply.err(400, "兑换数量必须大于0");
        synchronized (state) {
            JsonObject u = state.users.get(uid);
            long cost = (long) count * EGG_PRICE;
            int score = StubState.intOr(u, "score", 0);
            if (cost > score) return StubState.Reply.err(400, "积分余额不足");
            u.addProperty("score", score - (int) cost);
            eggStock.merge(uid, count, Integer::sum);
            return StubState.Reply.ok("兑换成功", eggBalance(uid, null));
        }
    }

    StubState.Reply sendEggs(int uid, Integer articleId, Integer count) {
        if (count == null || count <= 0 || count > EGG_SEND_MAX) return StubState.Reply.err(400, "每次可投 1-100 个鸡蛋");
        synchronized (state) {
            StubState.Book b = articleId == null ? null : state.books.get(articleId);
            if (b == null) return StubState.Reply.err(404, "作品不存在");
            int stock = eggStock.getOrDefault(uid, 0);
            if (count > stock) return StubState.Reply.err(400, "鸡蛋库存不足");
            eggStock.put(uid, stock - count);
            int all = StubState.intOr(b.info, "allegg", 0) + count;
            b.info.addProperty("allegg", all);
            return StubState.Reply.ok("投掷成功", eggBalance(uid, all));
        }
    }

    // ------------------------------------------------------------------ ratings

    StubState.Reply myRating(int uid, JsonObject body) {
        int articleId = StubState.intOr(body, "articleid", -1);
        synchronized (state) {
            if (!state.books.containsKey(articleId)) return StubState.Reply.err(404, "作品不存在");
            JsonObject d = new JsonObject();
            d.addProperty("rating", ratings.getOrDefault(articleId, Map.of()).getOrDefault(uid, 0));
            return StubState.Reply.ok(d);
        }
    }

    /** One rating per user and book; a new one replaces the old in the book's sums. */
    StubState.Reply submitRating(int uid, JsonObject body) {
        int stars = StubState.intOr(body, "rating", 0);
        if (stars < 1 || stars > 5) return StubState.Reply.err(400, "评分须为1-5星");
        synchronized (state) {
            StubState.Book b = state.books.get(StubState.intOr(body, "articleid", -1));
            if (b == null) return StubState.Reply.err(404, "作品不存在");
            Integer old = ratings.computeIfAbsent(b.id(), k -> new HashMap<>()).put(uid, stars * 2);
            if (old != null) {
                int oldStars = old / 2;
                bump(b.info, "ratesum", -oldStars);
                bump(b.info, "rate" + oldStars, -1);
            } else {
                bump(b.info, "ratenum", 1);
            }
            bump(b.info, "ratesum", stars);
            bump(b.info, "rate" + stars, 1);
            record(b.id(), uid, "rate", stars, stars * 2);
        }
        JsonObject d = new JsonObject();
        d.addProperty("rating", stars * 2);
        return StubState.Reply.ok("评分成功", d);
    }

    private static void bump(JsonObject o, String key, int by) {
        o.addProperty(key, StubState.intOr(o, key, 0) + by);
    }

    // ------------------------------------------------------------------ votes and records

    /** StubState.addVote keeps the once-a-day rule; an accepted vote is recorded here. */
    StubState.Reply vote(int uid, JsonObject body) {
        synchronized (state) {
            StubState.Reply reply = state.addVote(uid, body);
            if (reply.code == 200) record(StubState.intOr(body, "articleid", -1), uid, "poll", 1, null);
            return reply;
        }
    }

    /** Called with the state lock held, as all of this desk's work is (see the class comment). */
    private void record(int articleId, int uid, String type, int value, Integer ratingScore) {
        long now = System.currentTimeMillis();
        JsonObject r = new JsonObject();
        r.addProperty("recordId", nextRecordId++);
        r.addProperty("articleid", articleId);
        r.addProperty("type", type);
        r.addProperty("uid", uid);
        JsonObject u = state.users.get(uid);
        r.addProperty("uname", StubState.strOr(u, "name", StubState.strOr(u, "uname", "")));
        r.addProperty("value", value);
        if (ratingScore != null) r.addProperty("ratingScore", ratingScore);
        r.addProperty("time", now / 1000);
        r.addProperty("timeText", TIME_TEXT.format(Instant.ofEpochMilli(now).atZone(StubState.ZONE)));
        records.add(r);
    }

    /** Records of one book, newest first, of one type ("poll", "rate", "flower") or all. */
    StubState.Reply interactionRecords(JsonObject body, String type, Integer pageNum, Integer pageSize) {
        int articleId = StubState.intOr(body, "articleid", -1);
        synchronized (state) {
            if (!state.books.containsKey(articleId)) return StubState.Reply.err(404, "作品不存在");
            return recordPage(articleId, type, pageNum, pageSize);
        }
    }

    private StubState.Reply recordPage(int articleId, String type, Integer pageNum, Integer pageSize) {
        List<JsonObject> list = new ArrayList<>();
        for (int i = records.size() - 1; i >= 0; i--) {
            JsonObject r = records.get(i);
            if (StubState.intOr(r, "articleid", -1) != articleId) continue;
            if (type != null && !type.isEmpty() && !type.equals(StubState.strOr(r, "type", ""))) continue;
            list.add(r);
        }
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? 20 : Math.max(1, pageSize);
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
            JsonObject r = list.get(i).deepCopy();
            r.remove("articleid");
            out.add(r);
        }
        return StubState.Reply.ok(out).more(page * size < list.size());
    }
}
