// Part of the stand-in server (test sources): the personal centre's lists of the caller's own book
// reviews, review replies, chapter comments, circle posts and circle replies, review stats, and the
// notifications REST calls (list, unread_count, read, read_by_topic, read_all) over StubState's
// notices. Reviews, replies and comments come from ReviewDesk; circle rows from StubState.
package com.melvidex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.melvidex.stubserver.StubState.intOr;
import static com.melvidex.stubserver.StubState.longOr;
import static com.melvidex.stubserver.StubState.strOr;

final class PersonalDesk {
    private final StubState state;
    private final ReviewDesk reviews;

    PersonalDesk(StubState state, ReviewDesk reviews) {
        this.state = state;
        this.reviews = reviews;
    }

    /** A page of rows; countOnly keeps the total and drops the rows. */
    private static StubState.Reply page(List<JsonObject> all, Integer pageNum, Integer pageSize, boolean countOnly) {
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? 30 : Math.max(1, pageSize);
        boolean[] more = new boolean[1];
        JsonObject d = StubState.pageData(countOnly ? new JsonArray() : StubState.page(all, page, size, more),
            all.size(), page, size);
        return StubState.Reply.ok(d);
    }

    synchronized StubState.Reply myReviews(int uid, Integer pageNum, Integer pageSize, String sortBy, boolean countOnly) {
        return page(reviews.myReviews(uid, sortBy), pageNum, pageSize, countOnly);
    }

    synchronized StubState.Reply myReviewReplies(int uid, Integer pageNum, Integer pageSize, boolean countOnly) {
        return page(reviews.myReviewReplies(uid), pageNum, pageSize, countOnly);
    }

    synchronized StubState.Reply myReviewStats(int uid) {
        JsonObject d = new JsonObject();
        d.addProperty("reviewCount", reviews.myReviews(uid, null).size());
        d.addProperty("replyReceivedCount", reviews.repliesReceived(uid));
        return StubState.Reply.ok(d);
    }

    synchronized StubState.Reply myChapterComments(int uid, boolean replies, Integer pageNum, Integer pageSize, boolean countOnly) {
        return page(reviews.myComments(uid, replies), pageNum, pageSize, countOnly);
    }

    synchronized StubState.Reply myCirclePosts(int uid, Integer pageNum, Integer pageSize, boolean countOnly) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (state) {
            for (JsonObject t : state.circleTopics) if (intOr(t, "authorId", -1) == uid) list.add(state.circleTopicJson(t, uid));
        }
        list.sort(Comparator.comparingLong((JsonObject t) -> longOr(t, "postTime", 0)).thenComparingLong(t -> longOr(t, "id", 0)).reversed());
        return page(list, pageNum, pageSize, countOnly);
    }

    synchronized StubState.Reply myCircleReplies(int uid, Integer pageNum, Integer pageSize, boolean countOnly) {
        List<JsonObject> list = new ArrayList<>();
        synchronized (state) {
            for (JsonObject r : state.circleReplies) if (intOr(r, "posterid", -1) == uid) list.add(state.circleReplyJson(r, uid));
        }
        list.sort(Comparator.comparingLong((JsonObject r) -> longOr(r, "postid", 0)).reversed());
        return page(list, pageNum, pageSize, countOnly);
    }

    // ------------------------------------------------------------------ notifications REST

    private static boolean ofType(JsonObject n, String type) {
        return type == null || type.isEmpty() || type.equals(strOr(n, "ntype", ""));
    }

    /** uid's notices of a type (all when type is empty), newest first, with the unread count of that type. */
    synchronized StubState.Reply notifications(int uid, Integer pageNum, Integer pageSize, String type) {
        List<JsonObject> list = new ArrayList<>();
        int unread = 0;
        synchronized (state) {
            for (JsonObject n : state.notifications.getOrDefault(uid, List.of())) {
                if (!ofType(n, type)) continue;
                list.add(n.deepCopy());
                if (intOr(n, "isread", 0) == 0) unread++;
            }
        }
        list.sort(Comparator.comparingLong((JsonObject n) -> longOr(n, "notifyid", 0)).reversed());
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? 20 : Math.max(1, pageSize);
        boolean[] more = new boolean[1];
        JsonObject d = new JsonObject();
        d.add("list", StubState.page(list, page, size, more));
        d.addProperty("pageNum", page);
        d.addProperty("pageSize", size);
        d.addProperty("unread", unread);
        d.addProperty("total", list.size());
        return StubState.Reply.ok(d).more(more[0]);
    }

    synchronized StubState.Reply unreadCount(int uid, String type) {
        int unread = 0;
        synchronized (state) {
            for (JsonObject n : state.notifications.getOrDefault(uid, List.of())) {
                if (ofType(n, type) && intOr(n, "isread", 0) == 0) unread++;
            }
        }
        return StubState.Reply.ok(new com.google.gson.JsonPrimitive(unread));
    }

    private interface Match {
        boolean test(JsonObject n);
    }

    /** Marks uid's matching notices read, then tells uid's notice sockets the new count. */
    private int markRead(int uid, Match match) {
        int n = 0;
        synchronized (state) {
            for (JsonObject o : state.notifications.getOrDefault(uid, List.of())) {
                if (!match.test(o)) continue;
                n++;
                o.addProperty("isread", 1);
            }
        }
        state.sendUnread(uid);
        return n;
    }

    synchronized StubState.Reply read(int uid, Long notifyId) {
        if (notifyId == null) return StubState.Reply.err(400, "缺少 notifyId");
        int n = markRead(uid, o -> longOr(o, "notifyid", -1) == notifyId);
        return n == 0 ? StubState.Reply.err(404, "通知不存在") : StubState.Reply.ok("已读", JsonNull.INSTANCE);
    }

    synchronized StubState.Reply readByTopic(int uid, Long topicId) {
        if (topicId == null) return StubState.Reply.err(400, "缺少 topicId");
        markRead(uid, o -> longOr(o, "eid", -1) == topicId && "topic".equals(strOr(o, "etype", "topic")));
        return StubState.Reply.ok("已读", JsonNull.INSTANCE);
    }

    synchronized StubState.Reply readAll(int uid, String type) {
        markRead(uid, o -> ofType(o, type));
        return StubState.Reply.ok("已读", JsonNull.INSTANCE);
    }
}
