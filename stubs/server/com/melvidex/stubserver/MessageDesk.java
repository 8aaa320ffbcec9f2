// Part of the stand-in server (tests and local runs): private messages over REST (conversations,
// history, read marks, unread count, block list). Messages themselves are stored by
// StubState.chatSend from the chat socket; this desk keeps the block list and refuses a send to a
// peer who has blocked the sender.
package com.melvidex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class MessageDesk {
    static final String BLOCKED_BY_PEER = "对方已将你拉黑，无法发送私信";

    private final StubState state;
    /** blocker uid to the uids it blocked. */
    private final Map<Integer, Set<Integer>> blocks = new ConcurrentHashMap<>();

    MessageDesk(StubState state) {
        this.state = state;
        state.onReset(this::clear);
    }

    /** Runs under the state's lock (from reset()), so it takes no lock of the desk's own. */
    private void clear() { blocks.clear(); }

    private boolean blocked(int blocker, long other) {
        return blocks.getOrDefault(blocker, Set.of()).contains((int) other);
    }

    /** The chat socket's send: refused when the recipient has blocked the sender, else stored by the state. */
    synchronized Object send(int fromUid, JsonObject frame) {
        long to = StubState.longOr(frame, "toid", StubState.longOr(frame, "toId", StubState.longOr(frame, "to", -1)));
        if (blocked((int) to, fromUid)) return BLOCKED_BY_PEER;
        return state.chatSend(fromUid, frame);
    }

    private static long peerOf(int uid, JsonObject m) {
        long from = StubState.longOr(m, "fromid", 0);
        return from == uid ? StubState.longOr(m, "toid", 0) : from;
    }

    private static boolean unreadFor(int uid, JsonObject m) {
        return StubState.longOr(m, "toid", 0) == uid && StubState.intOr(m, "isread", 0) == 0;
    }

    synchronized int unread(int uid) {
        synchronized (state) {
            int n = 0;
            for (JsonObject m : state.chatMessagesOf(uid)) if (unreadFor(uid, m)) n++;
            return n;
        }
    }

    /** Conversations newest first, one row per peer (named by its display name) with the last message and that peer's unread count. */
    synchronized StubState.Reply conversations(int uid, Integer pageNum, Integer pageSize) {
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? 20 : Math.max(1, pageSize);
        synchronized (state) {
            Map<Long, JsonObject> last = new LinkedHashMap<>();
            Map<Long, Integer> unread = new HashMap<>();
            int total = 0;
            for (JsonObject m : state.chatMessagesOf(uid)) {
                long peer = peerOf(uid, m);
                JsonObject prev = last.get(peer);
                if (prev == null || StubState.longOr(m, "messageid", 0) > StubState.longOr(prev, "messageid", 0)) last.put(peer, m);
                if (unreadFor(uid, m)) {
                    unread.merge(peer, 1, Integer::sum);
                    total++;
                }
            }
            List<JsonObject> rows = new ArrayList<>(last.values());
            rows.sort(Comparator.comparingLong((JsonObject m) -> StubState.longOr(m, "messageid", 0)).reversed());
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
                JsonObject m = rows.get(i);
                long peer = peerOf(uid, m);
                boolean mine = StubState.longOr(m, "fromid", 0) == uid;
                JsonObject c = new JsonObject();
                c.addProperty("peerId", peer);
                JsonObject peerUser = state.users.get((int) peer);
                c.addProperty("peerName", peerUser != null ? StubState.strOr(peerUser, "name", "")
                    : StubState.strOr(m, mine ? "toname" : "fromname", ""));
                c.addProperty("peerAvatar", StubState.intOr(m, mine ? "toAvatar" : "fromAvatar", 0));
                c.addProperty("peerAvatarUrl", StubState.strOr(m, mine ? "toAvatarUrl" : "fromAvatarUrl", ""));
                c.addProperty("lastMessageId", StubState.longOr(m, "messageid", 0));
                c.addProperty("lastFromId", StubState.longOr(m, "fromid", 0));
                c.addProperty("lastFromName", StubState.strOr(m, "fromname", ""));
                c.addProperty("lastContent", StubState.strOr(m, "content", ""));
                c.addProperty("lastPostdate", StubState.longOr(m, "postdate", 0));
                c.addProperty("unreadCount", unread.getOrDefault(peer, 0));
                list.add(c);
            }
            JsonObject d = new JsonObject();
            d.add("list", list);
            d.addProperty("pageNum", page);
            d.addProperty("pageSize", size);
            d.addProperty("unread", total);
            return StubState.Reply.ok(d);
        }
    }

    /** Page 1 holds the newest pageSize messages with the peer, oldest first; "blocked" says the caller blocked the peer. */
    synchronized StubState.Reply history(int uid, Long peerId, Integer pageNum, Integer pageSize) {
        if (peerId == null || !state.hasUser(peerId)) return StubState.Reply.err(404, "用户不存在");
        int page = pageNum == null ? 1 : Math.max(1, pageNum);
        int size = pageSize == null ? 30 : Math.max(1, pageSize);
        synchronized (state) {
            List<JsonObject> all = new ArrayList<>();
            int unread = 0;
            for (JsonObject m : state.chatMessagesOf(uid)) {
                if (peerOf(uid, m) != peerId) continue;
                all.add(m);
                if (unreadFor(uid, m)) unread++;
            }
            all.sort(Comparator.comparingLong((JsonObject m) -> StubState.longOr(m, "messageid", 0)).reversed());
            List<JsonObject> slice = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) slice.add(0, all.get(i).deepCopy());
            JsonArray list = new JsonArray();
            for (JsonObject m : slice) list.add(m);
            JsonObject d = new JsonObject();
            d.add("list", list);
            d.addProperty("pageNum", page);
            d.addProperty("pageSize", size);
            d.addProperty("unread", unread);
            d.addProperty("blocked", blocked(uid, peerId));
            return StubState.Reply.ok(d).more(page * size < all.size());
        }
    }

    synchronized StubState.Reply unreadCount(int uid) {
        return StubState.Reply.ok(new JsonPrimitive(unread(uid)));
    }

    /** Marks read what the peer (or, with peerId null, anyone) sent to the caller. */
    synchronized StubState.Reply read(int uid, Long peerId, boolean all) {
        if (!all && (peerId == null || peerId <= 0)) return StubState.Reply.err(400, "缺少 peerId");
        synchronized (state) {
            for (JsonObject m : state.chatMessagesOf(uid)) {
                if (unreadFor(uid, m) && (all || StubState.longOr(m, "fromid", 0) == peerId)) m.addProperty("isread", 1);
            }
        }
        return StubState.Reply.ok("已读", JsonNull.INSTANCE);
    }

    synchronized StubState.Reply block(int uid, Long peerId, boolean on) {
        if (peerId == null || !state.hasUser(peerId)) return StubState.Reply.err(404, "用户不存在");
        if (peerId == uid) return StubState.Reply.err(400, "不能拉黑自己");
        if (on) {
            blocks.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(peerId.intValue());
            return StubState.Reply.ok("已拉黑", JsonNull.INSTANCE);
        }
        Set<Integer> mine = blocks.get(uid);
        if (mine != null) mine.remove(peerId.intValue());
        return StubState.Reply.ok("已取消拉黑", JsonNull.INSTANCE);
    }
}
