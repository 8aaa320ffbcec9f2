// Part of the stand-in server (test sources): book reviews and their replies, chapter comments, and the
// content/* edit, delete and moderation calls. Reviews themselves live in StubState.bookReviews so that
// book_review/list (StubState) and the detail here read the same rows; replies, chapter comments and
// reactions are kept here. Only the poster edits or deletes (within 24 hours for edits); only a
// moderator (groupid 2) manages. A reply, like or @mention by another user makes a notice for the owner.
// This desk's data is guarded by the state's monitor: reset() runs the clear hook while holding it.
package com.melvidex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melvidex.stubserver.StubState.intOr;
import static com.melvidex.stubserver.StubState.longOr;
import static com.melvidex.stubserver.StubState.strOr;

final class ReviewDesk {
    static final long EDIT_WINDOW_SECONDS = 86_400L;
    static final int MODERATOR_GROUP = 2;
    private static final int HOT_LIKES = 5;
    private static final int PREVIEW_REPLIES = 3;
    private static final Pattern MENTION = Pattern.compile("\\[at=(\\d+)\\]");
    private static final DateTimeFormatter ADDTIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(StubState.ZONE);

    private final StubState state;
    /** postid, topicid, replypid, replyppid, posterid, posttime, posttext, likeNum, badNum, editTime. */
    final List<JsonObject> bookReplies = new ArrayList<>();
    /** id, articleid, chapterid, userid, content, postTime, ispoiler, parentid, rootid, likeNum, badNum, editTime. */
    final List<JsonObject> chapterComments = new ArrayList<>();
    /** "r:topicid", "p:postid" or "c:commentId" to uid to reaction (1 like, 2 dislike). */
    private final Map<String, Map<Integer, Integer>> reactions = new HashMap<>();
    private long nextId = 1;

    /** A notice to push once the locks are let go: owner uid and AppNotification fields. */
    private record Notice(int uid, JsonObject fields) { }

    ReviewDesk(StubState state) {
        this.state = state;
        state.onReset(this::clear);
        clear();
    }

    /** Runs under the state's monitor (reset() calls it so), which also guards this desk's data. */
    private void clear() {
        synchronized (state) {
            bookReplies.clear();
            chapterComments.clear();
            reactions.clear();
            nextId = 1000;
            for (JsonObject r : state.bookReviews) nextId = Math.max(nextId, longOr(r, "topicid", 0) + 1);
            // Seeded review replies and chapter comments (rows in the fields listed above).
            for (JsonElement e : StubState.arr(state.seed(), "bookReviewReplies")) bookReplies.add(e.getAsJsonObject().deepCopy());
            for (JsonElement e : StubState.arr(state.seed(), "chapterComments")) chapterComments.add(e.getAsJsonObject().deepCopy());
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    // ------------------------------------------------------------------ shared helpers (state locked)

    boolean isModerator(Integer uid) {
        JsonObject u = uid == null ? null : state.users.get(uid);
        return u != null && intOr(u, "groupid", 0) == MODERATOR_GROUP;
    }

    String nameOf(int uid) {
        JsonObject u = state.users.get(uid);
        return u == null ? "" : strOr(u, "name", strOr(u, "uname", ""));
    }

    private void addUser(JsonObject o, int uid, String levelKey) {
        JsonObject u = state.users.get(uid);
        if (u == null) return;
        o.addProperty("avatar", intOr(u, "avatar", 0));
        o.addProperty("avatarUrl", state.url(strOr(u, "avatarUrl", "")));
        o.addProperty(levelKey, strOr(u, "level", ""));
    }

    JsonObject review(long topicId) {
        for (JsonObject r : state.bookReviews) if (longOr(r, "topicid", -1) == topicId) return r;
        return null;
    }

    JsonObject bookReply(long postId) {
        for (JsonObject r : bookReplies) if (longOr(r, "postid", -1) == postId) return r;
        return null;
    }

    JsonObject comment(long id) {
        for (JsonObject c : chapterComments) if (longOr(c, "id", -1) == id) return c;
        return null;
    }

    /** Sets uid's reaction on key (the same type again takes it back) and moves the target's counts. */
    private int react(String key, int uid, int type, JsonObject target) {
        Map<Integer, Integer> m = reactions.computeIfAbsent(key, k -> new HashMap<>());
        int old = m.getOrDefault(uid, 0);
        int now = old == type ? 0 : type;
        if (now == 0) m.remove(uid); else m.put(uid, now);
        if (old == 1) target.addProperty("likeNum", intOr(target, "likeNum", 0) - 1);
        if (old == 2) target.addProperty("badNum", intOr(target, "badNum", 0) - 1);
        if (now == 1) target.addProperty("likeNum", intOr(target, "likeNum", 0) + 1);
        if (now == 2) target.addProperty("badNum", intOr(target, "badNum", 0) + 1);
        return now;
    }

    private int myReaction(String key, Integer uid) {
        return uid == null ? 0 : reactions.getOrDefault(key, Map.of()).getOrDefault(uid, 0);
    }

    private JsonObject reactionJson(int mine, int type, JsonObject target) {
        JsonObject d = new JsonObject();
        d.addProperty("myReaction", mine);
        d.addProperty("type", type);
        d.addProperty("likeNum", intOr(target, "likeNum", 0));
        d.addProperty("badNum", intOr(target, "badNum", 0));
        return d;
    }

    private Notice notice(int owner, int from, String ntype, String nstype, String title, String body,
                          JsonObject review, long postId) {
        long topicId = longOr(review, "topicid", 0);
        JsonObject content = new JsonObject();
        content.addProperty("action", "open_book_review");
        content.addProperty("title", title);
        content.addProperty("body", body);
        content.addProperty("articleId", intOr(review, "articleid", 0));
        content.addProperty("topicId", topicId);
        if (postId > 0) content.addProperty("postId", postId);
        content.addProperty("fromUserId", from);
        content.addProperty("fromUserName", nameOf(from));
        content.addProperty("subtype", nstype);
        JsonObject n = new JsonObject();
        n.addProperty("modname", "article");
        n.addProperty("fuid", from);
        n.addProperty("funame", nameOf(from));
        n.addProperty("eid", topicId);
        n.addProperty("ename", strOr(review, "title", ""));
        n.addProperty("etype", "topic");
        if (postId > 0) n.addProperty("enumValue", postId);
        n.addProperty("ntype", ntype);
        n.addProperty("nstype", nstype);
        n.addProperty("ncontent", StubState.GSON.toJson(content));
        return new Notice(owner, n);
    }

    /** Notices for each user named by [at=uid] in text, other than the writer and those in skip. */
    private void mentionNotices(String text, int from, Set<Integer> skip, JsonObject review, long postId, List<Notice> out) {
        Matcher m = MENTION.matcher(text);
        Set<Integer> seen = new HashSet<>(skip);
        seen.add(from);
        while (m.find()) {
            long uid = Long.parseLong(m.group(1));
            if (uid > Integer.MAX_VALUE || !state.users.containsKey((int) uid) || !seen.add((int) uid)) continue;
            out.add(notice((int) uid, from, "mention", "mention", nameOf(from) + " 在书评中提到了你", text, review, postId));
        }
    }

    private void push(List<Notice> notices) {
        for (Notice n : notices) state.pushNotification(n.uid, n.fields);
    }

    private static JsonObject pageOf(List<JsonObject> all, Integer pageNum, Integer pageSize, int defSize) {
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? defSize : Math.max(1, pageSize);
        boolean[] more = new boolean[1];
        return StubState.pageData(StubState.page(all, page, size, more), all.size(), page, size);
    }

    // ------------------------------------------------------------------ book reviews

    JsonObject reviewJson(JsonObject r, Integer uid) {
        JsonObject o = r.deepCopy();
        int poster = intOr(r, "posterid", -1);
        if (state.users.containsKey(poster)) o.addProperty("poster", nameOf(poster));
        addUser(o, poster, "posterLevel");
        if (!o.has("likeNum")) o.addProperty("likeNum", 0);
        if (!o.has("badNum")) o.addProperty("badNum", 0);
        o.addProperty("myReaction", myReaction("r:" + longOr(r, "topicid", 0), uid));
        o.addProperty("canManage", isModerator(uid));
        return o;
    }

    JsonObject replyJson(JsonObject p, Integer uid) {
        JsonObject o = p.deepCopy();
        JsonObject review = review(longOr(p, "topicid", -1));
        int poster = intOr(p, "posterid", -1);
        o.addProperty("istopic", 0);
        o.addProperty("display", 0);
        o.addProperty("ownerid", intOr(review, "articleid", 0));
        o.addProperty("subject", strOr(review, "title", ""));
        o.addProperty("poster", nameOf(poster));
        addUser(o, poster, "posterLevel");
        JsonObject parent = bookReply(longOr(p, "replypid", 0));
        if (parent != null) o.addProperty("replyToPoster", nameOf(intOr(parent, "posterid", -1)));
        o.addProperty("replyTargetDeleted", longOr(p, "replypid", 0) > 0 && parent == null);
        if (longOr(p, "replypid", 0) > 0) o.addProperty("replyTargetId", longOr(p, "replypid", 0));
        o.addProperty("myReaction", myReaction("p:" + longOr(p, "postid", 0), uid));
        return o;
    }

    StubState.Reply addReview(int uid, Integer articleId, String content, Integer isSpoiler) {
        synchronized (state) {
            if (articleId == null || !state.books.containsKey(articleId)) return StubState.Reply.err(404, "作品不存在");
            String text = content == null ? "" : content.trim();
            if (text.isEmpty()) return StubState.Reply.err(400, "书评内容不能为空");
            if (text.length() > 5000) return StubState.Reply.err(400, "书评内容过长");
            long id = nextId++;
            JsonObject r = new JsonObject();
            r.addProperty("topicid", id);
            r.addProperty("articleid", articleId);
            r.addProperty("ownerid", articleId);
            r.addProperty("posterid", uid);
            r.addProperty("poster", nameOf(uid));
            String firstLine = text.lines().findFirst().orElse("");
            r.addProperty("title", firstLine.length() > 30 ? firstLine.substring(0, 30) : firstLine);
            r.addProperty("content", text);
            r.addProperty("posttime", now());
            r.addProperty("views", 0);
            r.addProperty("replies", 0);
            r.addProperty("likeNum", 0);
            r.addProperty("badNum", 0);
            r.addProperty("istop", 0);
            r.addProperty("isgood", 0);
            r.addProperty("ispoiler", isSpoiler != null && isSpoiler == 1 ? 1 : 0);
            r.addProperty("islock", 0);
            r.addProperty("display", 0);
            state.bookReviews.add(r);
            JsonObject d = new JsonObject();
            d.addProperty("topicid", id);
            return StubState.Reply.ok("发表成功", d);
        }
    }

    /** One review; each call counts a view. */
    StubState.Reply reviewDetail(Integer uid, Long topicId) {
        synchronized (state) {
            JsonObject r = topicId == null ? null : review(topicId);
            if (r == null) return StubState.Reply.err(404, "书评不存在或已删除");
            r.addProperty("views", intOr(r, "views", 0) + 1);
            return StubState.Reply.ok(reviewJson(r, uid));
        }
    }

    /** Replies of one review, oldest first. */
    StubState.Reply reviewReplies(Integer uid, Long topicId, Integer pageNum, Integer pageSize) {
        synchronized (state) {
            if (topicId == null || review(topicId) == null) return StubState.Reply.err(404, "书评不存在或已删除");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : bookReplies) if (longOr(p, "topicid", -1) == topicId) list.add(replyJson(p, uid));
            list.sort(Comparator.comparingLong(p -> longOr(p, "postid", 0)));
            return StubState.Reply.ok(pageOf(list, pageNum, pageSize, 10));
        }
    }

    /** A reply to a review (or to one of its replies); notices go to the review's and parent's posters and to @mentions. */
    StubState.Reply addReviewReply(int uid, Long topicId, String posttext, Long replyPid) {
        List<Notice> notices = new ArrayList<>();
        StubState.Reply out;
        synchronized (state) {
            JsonObject review = topicId == null ? null : review(topicId);
            if (review == null) return StubState.Reply.err(404, "书评不存在或已删除");
            if (intOr(review, "islock", 0) != 0) return StubState.Reply.err(403, "该书评已锁定，无法回复");
            String text = posttext == null ? "" : posttext.trim();
            if (text.isEmpty()) return StubState.Reply.err(400, "回复内容不能为空");
            JsonObject parent = replyPid == null || replyPid <= 0 ? null : bookReply(replyPid);
            if (replyPid != null && replyPid > 0 && (parent == null || longOr(parent, "topicid", -1) != topicId)) {
                return StubState.Reply.err(404, "被回复的内容不存在");
            }
            long id = nextId++;
            JsonObject p = new JsonObject();
            p.addProperty("postid", id);
            p.addProperty("topicid", topicId);
            p.addProperty("replypid", parent == null ? 0 : longOr(parent, "postid", 0));
            p.addProperty("replyppid", parent == null ? 0 : longOr(parent, "replypid", 0));
            p.addProperty("posterid", uid);
            p.addProperty("posttime", now());
            p.addProperty("posttext", text);
            p.addProperty("likeNum", 0);
            p.addProperty("badNum", 0);
            bookReplies.add(p);
            review.addProperty("replies", intOr(review, "replies", 0) + 1);
            review.addProperty("replytime", now());
            review.addProperty("replierid", uid);
            review.addProperty("replier", nameOf(uid));
            review.addProperty("replyinfo", text.length() > 60 ? text.substring(0, 60) : text);
            Set<Integer> told = new HashSet<>();
            int owner = intOr(review, "posterid", -1);
            if (owner != uid) {
                notices.add(notice(owner, uid, "book_review", "reply", nameOf(uid) + " 回复了你的书评", text, review, id));
                told.add(owner);
            }
            int parentPoster = parent == null ? -1 : intOr(parent, "posterid", -1);
            if (parent != null && parentPoster != uid && !told.contains(parentPoster)) {
                notices.add(notice(parentPoster, uid, "book_review", "reply", nameOf(uid) + " 回复了你", text, review, id));
                told.add(parentPoster);
            }
            mentionNotices(text, uid, told, review, id, notices);
            JsonObject d = new JsonObject();
            d.addProperty("postid", id);
            d.addProperty("noticeCount", notices.size());
            d.add("reply", replyJson(p, uid));
            out = StubState.Reply.ok("回复成功", d);
        }
        push(notices);
        return out;
    }

    StubState.Reply likeReview(int uid, Long topicId, Integer type) {
        List<Notice> notices = new ArrayList<>();
        StubState.Reply out;
        synchronized (state) {
            JsonObject review = topicId == null ? null : review(topicId);
            if (review == null) return StubState.Reply.err(404, "书评不存在或已删除");
            if (type == null || (type != 1 && type != 2)) return StubState.Reply.err(400, "type 只能为 1 或 2");
            int mine = react("r:" + topicId, uid, type, review);
            int owner = intOr(review, "posterid", -1);
            if (mine == 1 && owner != uid) {
                notices.add(notice(owner, uid, "book_review", "like", nameOf(uid) + " 赞了你的书评", strOr(review, "title", ""), review, 0));
            }
            out = StubState.Reply.ok(reactionJson(mine, type, review));
        }
        push(notices);
        return out;
    }

    StubState.Reply likeReviewReply(int uid, Long postId, Integer type) {
        List<Notice> notices = new ArrayList<>();
        StubState.Reply out;
        synchronized (state) {
            JsonObject p = postId == null ? null : bookReply(postId);
            if (p == null) return StubState.Reply.err(404, "回复不存在或已删除");
            if (type == null || (type != 1 && type != 2)) return StubState.Reply.err(400, "type 只能为 1 或 2");
            int mine = react("p:" + postId, uid, type, p);
            int owner = intOr(p, "posterid", -1);
            if (mine == 1 && owner != uid) {
                notices.add(notice(owner, uid, "book_review", "like", nameOf(uid) + " 赞了你的回复",
                    strOr(p, "posttext", ""), review(longOr(p, "topicid", 0)), postId));
            }
            out = StubState.Reply.ok(reactionJson(mine, type, p));
        }
        push(notices);
        return out;
    }

    /** book_review/delete: the poster removes their own review with its replies. */
    StubState.Reply deleteReview(int uid, Long topicId) {
        synchronized (state) {
            JsonObject review = topicId == null ? null : review(topicId);
            if (review == null) return StubState.Reply.err(404, "书评不存在或已删除");
            if (intOr(review, "posterid", -1) != uid) return StubState.Reply.err(403, "只能删除自己的书评");
            removeReview(review);
            return StubState.Reply.ok("删除成功", JsonNull.INSTANCE);
        }
    }

    private List<Long> removeReview(JsonObject review) {
        long topicId = longOr(review, "topicid", 0);
        List<Long> ids = new ArrayList<>();
        ids.add(topicId);
        bookReplies.removeIf(p -> {
            if (longOr(p, "topicid", -1) != topicId) return false;
            ids.add(longOr(p, "postid", 0));
            return true;
        });
        state.bookReviews.remove(review);
        return ids;
    }

    /** Removes a book reply and every reply under it; the review's reply count drops by as many. */
    private List<Long> removeBookReply(JsonObject p) {
        List<Long> ids = new ArrayList<>();
        ids.add(longOr(p, "postid", 0));
        for (int i = 0; i < ids.size(); i++) {
            long parent = ids.get(i);
            for (JsonObject q : bookReplies) if (longOr(q, "replypid", -1) == parent) ids.add(longOr(q, "postid", 0));
        }
        bookReplies.removeIf(q -> ids.contains(longOr(q, "postid", 0)));
        JsonObject review = review(longOr(p, "topicid", 0));
        if (review != null) review.addProperty("replies", Math.max(0, intOr(review, "replies", 0) - ids.size()));
        return ids;
    }

    // ------------------------------------------------------------------ chapter comments

    private String addtime(long postTime) { return ADDTIME.format(Instant.ofEpochSecond(postTime)); }

    private List<JsonObject> repliesOf(long rootId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : chapterComments) if (longOr(c, "rootid", -1) == rootId && longOr(c, "id", 0) != rootId) list.add(c);
        list.sort(Comparator.comparingLong((JsonObject c) -> longOr(c, "postTime", 0)).thenComparingLong(c -> longOr(c, "id", 0)));
        return list;
    }

    JsonObject commentJson(JsonObject c, Integer uid, boolean withReplies) {
        JsonObject o = new JsonObject();
        long id = longOr(c, "id", 0);
        int articleId = intOr(c, "articleid", 0);
        int chapterId = intOr(c, "chapterid", 0);
        int poster = intOr(c, "userid", -1);
        long root = longOr(c, "rootid", id);
        o.addProperty("id", id);
        o.addProperty("catid", articleId);
        o.addProperty("cmtid", chapterId);
        o.addProperty("userid", poster);
        o.addProperty("cmtname", nameOf(poster));
        o.addProperty("cmtcontent", strOr(c, "content", ""));
        o.addProperty("addtime", addtime(longOr(c, "postTime", 0)));
        o.addProperty("postTime", longOr(c, "postTime", 0));
        if (c.has("editTime")) o.addProperty("editTime", longOr(c, "editTime", 0));
        o.addProperty("likeNum", intOr(c, "likeNum", 0));
        o.addProperty("badNum", intOr(c, "badNum", 0));
        o.addProperty("myReaction", myReaction("c:" + id, uid));
        o.addProperty("ischeck", 1);
        o.addProperty("ishot", intOr(c, "likeNum", 0) >= HOT_LIKES ? 1 : 0);
        o.addProperty("ispoiler", intOr(c, "ispoiler", 0));
        o.addProperty("parentid", longOr(c, "parentid", 0));
        addUser(o, poster, "cmtLevel");
        o.addProperty("threadRootId", root);
        JsonObject rootRow = comment(root);
        o.addProperty("threadHot", rootRow != null && intOr(rootRow, "likeNum", 0) >= HOT_LIKES);
        o.addProperty("threadHotLikes", rootRow == null ? 0 : intOr(rootRow, "likeNum", 0));
        JsonObject parent = comment(longOr(c, "parentid", 0));
        if (parent != null && longOr(parent, "id", 0) != root) o.addProperty("replyToName", nameOf(intOr(parent, "userid", -1)));
        StubState.Book b = state.books.get(articleId);
        if (b != null) {
            o.addProperty("bookName", strOr(b.info, "articlename", ""));
            StubState.Chapter ch = b.chapter(chapterId);
            if (ch != null) o.addProperty("chapterName", ch.name);
        }
        if (withReplies) {
            List<JsonObject> replies = repliesOf(id);
            JsonArray preview = new JsonArray();
            for (int i = 0; i < Math.min(PREVIEW_REPLIES, replies.size()); i++) preview.add(commentJson(replies.get(i), uid, false));
            o.addProperty("replyCount", replies.size());
            o.addProperty("replyOffset", preview.size());
            o.add("replies", preview);
        }
        return o;
    }

    private StubState.Reply threadPage(List<JsonObject> roots, Integer uid, Integer pageNum, Integer pageSize, String sort) {
        boolean latest = "latest".equals(sort) || "time".equals(sort);
        Comparator<JsonObject> byTime = Comparator.comparingLong((JsonObject c) -> longOr(c, "postTime", 0))
            .thenComparingLong(c -> longOr(c, "id", 0));
        roots.sort(latest ? byTime.reversed()
            : Comparator.comparingInt((JsonObject c) -> intOr(c, "likeNum", 0)).thenComparing(byTime).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : roots) out.add(commentJson(c, uid, true));
        JsonObject d = pageOf(out, pageNum, pageSize, 10);
        d.addProperty("sort", latest ? "latest" : "hot");
        return StubState.Reply.ok(d);
    }

    private StubState.Reply repliesPage(Long rootId, Integer uid, Integer offset, Integer pageSize) {
        JsonObject root = rootId == null ? null : comment(rootId);
        if (root == null) return StubState.Reply.err(404, "评论不存在或已删除");
        List<JsonObject> replies = repliesOf(rootId);
        int from = offset == null ? 0 : Math.max(0, offset);
        int size = pageSize == null ? 20 : Math.max(1, pageSize);
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(replies.size(), from + size); i++) list.add(commentJson(replies.get(i), uid, false));
        JsonObject d = new JsonObject();
        d.add("list", list);
        d.addProperty("total", replies.size());
        d.addProperty("nextOffset", from + list.size());
        d.addProperty("hasMore", from + list.size() < replies.size());
        return StubState.Reply.ok(d);
    }

    private StubState.Book book(Integer articleId) { return articleId == null ? null : state.books.get(articleId); }

    /** Top-level comments of one chapter, hot (likes) or latest first, each with its first replies. */
    StubState.Reply chapterThreads(Integer uid, Integer articleId, Integer chapterId, Integer pageNum, Integer pageSize, String sort) {
        synchronized (state) {
            StubState.Book b = book(articleId);
            if (b == null || chapterId == null || b.chapter(chapterId) == null) return StubState.Reply.err(404, "章节不存在");
            List<JsonObject> roots = new ArrayList<>();
            for (JsonObject c : chapterComments) {
                if (intOr(c, "chapterid", -1) == chapterId && longOr(c, "parentid", 0) == 0) roots.add(c);
            }
            return threadPage(roots, uid, pageNum, pageSize, sort == null ? "hot" : sort);
        }
    }

    /** Every comment of one chapter, replies included, newest first (the total counts them all). */
    StubState.Reply chapterList(Integer uid, Integer articleId, Integer chapterId, Integer pageNum, Integer pageSize) {
        synchronized (state) {
            StubState.Book b = book(articleId);
            if (b == null || chapterId == null || b.chapter(chapterId) == null) return StubState.Reply.err(404, "章节不存在");
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject c : chapterComments) if (intOr(c, "chapterid", -1) == chapterId) all.add(c);
            all.sort(Comparator.comparingLong((JsonObject c) -> longOr(c, "postTime", 0)).thenComparingLong(c -> longOr(c, "id", 0)).reversed());
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : all) out.add(commentJson(c, uid, false));
            return StubState.Reply.ok(pageOf(out, pageNum, pageSize, 10));
        }
    }

    StubState.Reply chapterReplies(Integer uid, Long rootId, Integer offset, Integer pageSize) {
        synchronized (state) {
            return repliesPage(rootId, uid, offset, pageSize);
        }
    }

    StubState.Reply volumes(Integer articleId) {
        synchronized (state) {
            StubState.Book b = book(articleId);
            if (b == null) return StubState.Reply.err(404, "作品不存在");
            JsonArray a = new JsonArray();
            for (StubState.Volume v : b.volumes) {
                JsonObject o = new JsonObject();
                o.addProperty("id", v.id);
                o.addProperty("name", v.name);
                a.add(o);
            }
            return StubState.Reply.ok(a);
        }
    }

    /** Top-level comments of every chapter in one volume; volume 0 is the whole book. */
    StubState.Reply volumeThreads(Integer uid, Integer articleId, Integer volumeId, Integer pageNum, Integer pageSize, String sort) {
        synchronized (state) {
            StubState.Book b = book(articleId);
            if (b == null) return StubState.Reply.err(404, "作品不存在");
            Set<Integer> chapters = new HashSet<>();
            for (StubState.Volume v : b.volumes) {
                if (volumeId == null || volumeId == 0 || v.id == volumeId) for (StubState.Chapter c : v.chapters) chapters.add(c.id);
            }
            if (volumeId != null && volumeId != 0 && chapters.isEmpty()) return StubState.Reply.err(404, "分卷不存在");
            List<JsonObject> roots = new ArrayList<>();
            for (JsonObject c : chapterComments) {
                if (intOr(c, "articleid", -1) == articleId && chapters.contains(intOr(c, "chapterid", -1))
                    && longOr(c, "parentid", 0) == 0) roots.add(c);
            }
            return threadPage(roots, uid, pageNum, pageSize, sort);
        }
    }

    /** A chapter comment, or a reply when parentId names a comment of the same chapter. */
    StubState.Reply addComment(int uid, Integer articleId, Integer chapterId, String content, Integer isSpoiler, Long parentId) {
        List<Notice> notices = new ArrayList<>();
        StubState.Reply out;
        synchronized (state) {
            StubState.Book b = book(articleId);
            if (b == null || chapterId == null || b.chapter(chapterId) == null) return StubState.Reply.err(404, "章节不存在");
            String text = content == null ? "" : content.trim();
            if (text.isEmpty()) return StubState.Reply.err(400, "评论内容不能为空");
            if (text.length() > 1000) return StubState.Reply.err(400, "评论内容过长");
            long pid = parentId == null ? 0 : parentId;
            JsonObject parent = pid > 0 ? comment(pid) : null;
            if (pid > 0 && (parent == null || intOr(parent, "chapterid", -1) != chapterId)) {
                return StubState.Reply.err(404, "被回复的评论不存在");
            }
            long id = nextId++;
            JsonObject c = new JsonObject();
            c.addProperty("id", id);
            c.addProperty("articleid", articleId);
            c.addProperty("chapterid", chapterId);
            c.addProperty("userid", uid);
            c.addProperty("content", text);
            c.addProperty("postTime", now());
            c.addProperty("ispoiler", isSpoiler != null && isSpoiler == 1 ? 1 : 0);
            c.addProperty("parentid", pid);
            c.addProperty("rootid", parent == null ? id : longOr(parent, "rootid", pid));
            c.addProperty("likeNum", 0);
            c.addProperty("badNum", 0);
            chapterComments.add(c);
            int parentPoster = parent == null ? -1 : intOr(parent, "userid", -1);
            if (parent != null && parentPoster != uid) notices.add(commentNotice(parentPoster, uid, "reply", nameOf(uid) + " 回复了你的章评", text, c));
            JsonObject d = new JsonObject();
            d.addProperty("commentId", id);
            d.add("comment", commentJson(c, uid, parent == null));
            out = StubState.Reply.ok(parent == null ? "评论成功" : "回复成功", d);
        }
        push(notices);
        return out;
    }

    private Notice commentNotice(int owner, int from, String nstype, String title, String body, JsonObject c) {
        JsonObject content = new JsonObject();
        content.addProperty("action", "open_chapter_comment");
        content.addProperty("title", title);
        content.addProperty("body", body);
        content.addProperty("articleId", intOr(c, "articleid", 0));
        content.addProperty("postId", longOr(c, "id", 0));
        content.addProperty("fromUserId", from);
        content.addProperty("fromUserName", nameOf(from));
        content.addProperty("subtype", nstype);
        JsonObject n = new JsonObject();
        n.addProperty("modname", "chapter_comment");
        n.addProperty("fuid", from);
        n.addProperty("funame", nameOf(from));
        n.addProperty("eid", intOr(c, "chapterid", 0));
        n.addProperty("etype", "chapter");
        n.addProperty("enumValue", longOr(c, "id", 0));
        n.addProperty("ntype", "chapter_comment");
        n.addProperty("nstype", nstype);
        n.addProperty("ncontent", StubState.GSON.toJson(content));
        return new Notice(owner, n);
    }

    StubState.Reply likeComment(int uid, Long commentId, Integer type) {
        List<Notice> notices = new ArrayList<>();
        StubState.Reply out;
        synchronized (state) {
            JsonObject c = commentId == null ? null : comment(commentId);
            if (c == null) return StubState.Reply.err(404, "评论不存在或已删除");
            if (type == null || (type != 1 && type != 2)) return StubState.Reply.err(400, "type 只能为 1 或 2");
            int mine = react("c:" + commentId, uid, type, c);
            int owner = intOr(c, "userid", -1);
            if (mine == 1 && owner != uid) notices.add(commentNotice(owner, uid, "like", nameOf(uid) + " 赞了你的章评", strOr(c, "content", ""), c));
            JsonObject full = commentJson(c, uid, false);
            JsonObject d = reactionJson(mine, type, c);
            for (String k : new String[] {"ishot", "ischeck", "threadRootId", "threadHot", "threadHotLikes"}) d.add(k, full.get(k));
            out = StubState.Reply.ok(d);
        }
        push(notices);
        return out;
    }

    /** The thread root of a comment of the given chapter. */
    StubState.Reply locate(Integer articleId, Integer chapterId, Long commentId) {
        synchronized (state) {
            JsonObject c = commentId == null ? null : comment(commentId);
            if (c == null || articleId == null || chapterId == null
                || intOr(c, "articleid", -1) != articleId || intOr(c, "chapterid", -1) != chapterId) {
                return StubState.Reply.err(404, "该章评已删除或无法查看");
            }
            JsonObject d = new JsonObject();
            d.addProperty("threadRootId", longOr(c, "rootid", commentId));
            return StubState.Reply.ok(d);
        }
    }

    /** Removes a comment and the replies under it (a root takes its whole thread). */
    private List<Long> removeComment(JsonObject c) {
        List<Long> ids = new ArrayList<>();
        ids.add(longOr(c, "id", 0));
        for (int i = 0; i < ids.size(); i++) {
            long parent = ids.get(i);
            for (JsonObject q : chapterComments) if (longOr(q, "parentid", -1) == parent) ids.add(longOr(q, "id", 0));
        }
        chapterComments.removeIf(q -> ids.contains(longOr(q, "id", 0)));
        return ids;
    }

    private static JsonObject deletion(long topicId, long ownerId, List<Long> ids) {
        JsonObject d = new JsonObject();
        d.addProperty("deleted", true);
        d.addProperty("cleanupPending", false);
        d.addProperty("topicId", topicId);
        d.addProperty("ownerId", ownerId);
        JsonArray a = new JsonArray();
        for (long id : ids) a.add(id);
        d.add("deletedIds", a);
        return d;
    }

    /** chapter_comment/delete: the poster (or a moderator) removes a comment with its replies. */
    StubState.Reply deleteComment(int uid, Long commentId) {
        synchronized (state) {
            JsonObject c = commentId == null ? null : comment(commentId);
            if (c == null) return StubState.Reply.err(404, "评论不存在或已删除");
            if (intOr(c, "userid", -1) != uid && !isModerator(uid)) return StubState.Reply.err(403, "只能删除自己的章评");
            List<Long> ids = removeComment(c);
            return StubState.Reply.ok("删除成功", deletion(intOr(c, "chapterid", 0), intOr(c, "articleid", 0), ids));
        }
    }

    // ------------------------------------------------------------------ content/* (edit, delete, manage)

    /** One editable item of any type: its row and how to read it. */
    private final class Item {
        final String type;
        final JsonObject row;

        Item(String type, JsonObject row) {
            this.type = type;
            this.row = row;
        }

        int poster() {
            switch (type) {
                case "book_review": case "book_reply": case "circle_reply": return intOr(row, "posterid", -1);
                case "circle_topic": return intOr(row, "authorId", -1);
                default: return intOr(row, "userid", -1);
            }
        }

        long postTime() {
            switch (type) {
                case "book_review": case "book_reply": case "circle_reply": return longOr(row, "posttime", 0);
                default: return longOr(row, "postTime", 0);
            }
        }

        String textKey() {
            switch (type) {
                case "book_review": case "circle_topic": return "content";
                case "chapter_comment": return "content";
                default: return "posttext";
            }
        }

        long id() {
            switch (type) {
                case "book_review": return longOr(row, "topicid", 0);
                case "circle_topic": case "chapter_comment": return longOr(row, "id", 0);
                default: return longOr(row, "postid", 0);
            }
        }

        long topicId() {
            switch (type) {
                case "book_review": case "book_reply": return longOr(row, "topicid", 0);
                case "circle_topic": return longOr(row, "id", 0);
                case "circle_reply": return longOr(row, "topicid", 0);
                default: return longOr(row, "rootid", 0);
            }
        }

        /** The topic row a lock is read from. */
        JsonObject topic() {
            switch (type) {
                case "book_review": case "circle_topic": return row;
                case "book_reply": return review(longOr(row, "topicid", 0));
                case "circle_reply": return circleTopic(longOr(row, "topicid", 0));
                default: return null;
            }
        }

        Integer articleId() {
            switch (type) {
                case "book_review": case "chapter_comment": return intOr(row, "articleid", 0);
                case "book_reply": return intOr(review(longOr(row, "topicid", 0)), "articleid", 0);
                default: return null;
            }
        }
    }

    private JsonObject circleTopic(long id) {
        for (JsonObject t : state.circleTopics) if (longOr(t, "id", -1) == id) return t;
        return null;
    }

    private Item item(String type, Long id) {
        if (type == null || id == null) return null;
        JsonObject row = null;
        switch (type) {
            case "book_review": row = review(id); break;
            case "book_reply": row = bookReply(id); break;
            case "chapter_comment": row = comment(id); break;
            case "circle_topic": row = circleTopic(id); break;
            case "circle_reply":
                for (JsonObject r : state.circleReplies) if (longOr(r, "postid", -1) == id) row = r;
                break;
            default: return null;
        }
        return row == null ? null : new Item(type, row);
    }

    /** Why uid may not edit it now, or null. */
    private String editRefusal(Item it, int uid) {
        if (it.poster() != uid) return "只能编辑自己发布的内容";
        JsonObject topic = it.topic();
        if (topic != null && (intOr(topic, "islock", 0) != 0)) return "内容已锁定，无法编辑";
        if (now() - it.postTime() >= EDIT_WINDOW_SECONDS) return "已超过发布后24小时，无法编辑";
        return null;
    }

    StubState.Reply editInfo(int uid, String type, Long id) {
        synchronized (state) {
            Item it = item(type, id);
            if (it == null) return StubState.Reply.err(404, "内容不存在或已删除");
            String why = editRefusal(it, uid);
            if (why != null) return StubState.Reply.err(403, why);
            JsonObject d = new JsonObject();
            d.addProperty("type", it.type);
            d.addProperty("id", it.id());
            d.addProperty("topicId", it.topicId());
            Integer article = it.articleId();
            if (article != null) d.addProperty("articleId", article);
            boolean titled = it.type.equals("book_review") || it.type.equals("circle_topic");
            d.addProperty("title", titled ? strOr(it.row, "title", "") : "");
            d.addProperty("content", strOr(it.row, it.textKey(), ""));
            d.addProperty("isSpoiler", intOr(it.row, "ispoiler", 0));
            d.addProperty("remainingSeconds", Math.max(0, EDIT_WINDOW_SECONDS - (now() - it.postTime())));
            return StubState.Reply.ok(d);
        }
    }

    StubState.Reply edit(int uid, String type, Long id, String title, String content, Integer isSpoiler) {
        synchronized (state) {
            Item it = item(type, id);
            if (it == null) return StubState.Reply.err(404, "内容不存在或已删除");
            String why = editRefusal(it, uid);
            if (why != null) return StubState.Reply.err(403, why);
            String text = content == null ? "" : content.trim();
            if (text.isEmpty()) return StubState.Reply.err(400, "内容不能为空");
            String head = title == null ? "" : title.trim();
            if (it.type.equals("circle_topic") && head.isEmpty()) return StubState.Reply.err(400, "标题不能为空");
            if ((it.type.equals("book_review") && !head.isEmpty()) || it.type.equals("circle_topic")) it.row.addProperty("title", head);
            it.row.addProperty(it.textKey(), text);
            if (it.type.equals("book_review") || it.type.equals("chapter_comment")) {
                it.row.addProperty("ispoiler", isSpoiler != null && isSpoiler == 1 ? 1 : 0);
            }
            it.row.addProperty("editTime", now());
            return StubState.Reply.ok("保存成功", JsonNull.INSTANCE);
        }
    }

    /** Removes a topic (book review or circle topic) with its replies. */
    private JsonObject removeTopic(Item it) {
        if (it.type.equals("book_review")) {
            int article = intOr(it.row, "articleid", 0);
            return deletion(it.id(), article, removeReview(it.row));
        }
        long id = it.id();
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        state.circleReplies.removeIf(r -> {
            if (longOr(r, "topicid", -1) != id) return false;
            ids.add(longOr(r, "postid", 0));
            return true;
        });
        state.circleTopics.remove(it.row);
        return deletion(id, intOr(it.row, "sectionId", 0), ids);
    }

    StubState.Reply deleteTopic(int uid, String type, Long id) {
        synchronized (state) {
            if (!"book_review".equals(type) && !"circle_topic".equals(type)) return StubState.Reply.err(400, "类型错误");
            Item it = item(type, id);
            if (it == null) return StubState.Reply.err(404, "内容不存在或已删除");
            if (it.poster() != uid && !isModerator(uid)) return StubState.Reply.err(403, "只能删除自己发布的内容");
            return StubState.Reply.ok("删除成功", removeTopic(it));
        }
    }

    StubState.Reply deleteReply(int uid, String type, Long id, Long topicId) {
        synchronized (state) {
            if (!"book_reply".equals(type) && !"circle_reply".equals(type)) return StubState.Reply.err(400, "类型错误");
            Item it = item(type, id);
            if (it == null || (topicId != null && topicId > 0 && it.topicId() != topicId)) {
                return StubState.Reply.err(404, "回复不存在或已删除");
            }
            if (it.poster() != uid && !isModerator(uid)) return StubState.Reply.err(403, "只能删除自己发布的内容");
            if (type.equals("book_reply")) {
                JsonObject review = review(it.topicId());
                return StubState.Reply.ok("删除成功", deletion(it.topicId(), intOr(review, "articleid", 0), removeBookReply(it.row)));
            }
            List<Long> ids = new ArrayList<>();
            ids.add(it.id());
            for (int i = 0; i < ids.size(); i++) {
                long parent = ids.get(i);
                for (JsonObject q : state.circleReplies) if (longOr(q, "replypid", -1) == parent) ids.add(longOr(q, "postid", 0));
            }
            state.circleReplies.removeIf(q -> ids.contains(longOr(q, "postid", 0)));
            JsonObject topic = circleTopic(it.topicId());
            return StubState.Reply.ok("删除成功", deletion(it.topicId(), intOr(topic, "sectionId", 0), ids));
        }
    }

    StubState.Reply manageInfo(int uid, String type, Long id) {
        synchronized (state) {
            if (!isModerator(uid)) return StubState.Reply.err(403, "没有管理权限");
            Item it = "book_review".equals(type) || "circle_topic".equals(type) ? item(type, id) : null;
            if (it == null) return StubState.Reply.err(404, "主题不存在或已删除");
            JsonObject d = new JsonObject();
            d.addProperty("id", it.id());
            d.addProperty("ownerId", type.equals("book_review") ? intOr(it.row, "articleid", 0) : intOr(it.row, "sectionId", 0));
            d.addProperty("title", strOr(it.row, "title", ""));
            for (String k : new String[] {"isgood", "istop", "islock"}) d.addProperty(k, intOr(it.row, k, 0));
            return StubState.Reply.ok(d);
        }
    }

    /** Moderator actions: good/nogood, top/untop, lock/unlock, push (to the top of "latest reply") and dele. */
    StubState.Reply manage(int uid, String type, Long id, String action) {
        synchronized (state) {
            if (!isModerator(uid)) return StubState.Reply.err(403, "没有管理权限");
            Item it = "book_review".equals(type) || "circle_topic".equals(type) ? item(type, id) : null;
            if (it == null) return StubState.Reply.err(404, "主题不存在或已删除");
            JsonObject d = new JsonObject();
            d.addProperty("deleted", false);
            d.addProperty("cleanupPending", false);
            switch (action == null ? "" : action) {
                case "good": it.row.addProperty("isgood", 1); break;
                case "nogood": it.row.addProperty("isgood", 0); break;
                case "top": it.row.addProperty("istop", 1); break;
                case "untop": it.row.addProperty("istop", 0); break;
                case "lock": it.row.addProperty("islock", 1); break;
                case "unlock": it.row.addProperty("islock", 0); break;
                case "push": it.row.addProperty(type.equals("book_review") ? "replytime" : "postTime", now()); break;
                case "dele":
                    removeTopic(it);
                    d.addProperty("deleted", true);
                    break;
                default: return StubState.Reply.err(400, "未知操作");
            }
            return StubState.Reply.ok("操作成功", d);
        }
    }

    // ------------------------------------------------------------------ the caller's own (for PersonalDesk)

    /** Reviews posted by uid, newest first (or by replies/views). */
    List<JsonObject> myReviews(int uid, String sortBy) {
        synchronized (state) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject r : state.bookReviews) if (intOr(r, "posterid", -1) == uid) list.add(reviewJson(r, uid));
            String key = "views".equals(sortBy) ? "views" : "replies".equals(sortBy) ? "replies" : "posttime";
            list.sort(Comparator.comparingLong((JsonObject r) -> longOr(r, key, 0)).thenComparingLong(r -> longOr(r, "topicid", 0)).reversed());
            return list;
        }
    }

    /** Replies that uid wrote under any review, newest first. */
    List<JsonObject> myReviewReplies(int uid) {
        synchronized (state) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject p : bookReplies) if (intOr(p, "posterid", -1) == uid) list.add(replyJson(p, uid));
            list.sort(Comparator.comparingLong((JsonObject p) -> longOr(p, "postid", 0)).reversed());
            return list;
        }
    }

    /** Replies other users wrote under uid's reviews. */
    int repliesReceived(int uid) {
        synchronized (state) {
            int n = 0;
            for (JsonObject p : bookReplies) {
                JsonObject r = review(longOr(p, "topicid", -1));
                if (r != null && intOr(r, "posterid", -1) == uid && intOr(p, "posterid", -1) != uid) n++;
            }
            return n;
        }
    }

    /** uid's chapter comments (replies only, or top-level only), newest first. */
    List<JsonObject> myComments(int uid, boolean replies) {
        synchronized (state) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : chapterComments) {
                if (intOr(c, "userid", -1) != uid || (longOr(c, "parentid", 0) > 0) != replies) continue;
                list.add(commentJson(c, uid, false));
            }
            list.sort(Comparator.comparingLong((JsonObject c) -> longOr(c, "postTime", 0)).thenComparingLong(c -> longOr(c, "id", 0)).reversed());
            return list;
        }
    }
}
