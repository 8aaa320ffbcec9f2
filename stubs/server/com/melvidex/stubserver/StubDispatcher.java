// Stand-in for the app's real server: routes HTTP requests and WebSockets to StubState, for tests
// and local runs. Paths mirror the app's Retrofit interfaces under /phone/api/.
package com.melvidex.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

final class StubDispatcher extends Dispatcher {
    static final String PREFIX = "/phone/api/";
    static final String API = PREFIX + "client/bilinovel/";
    static final String NOTICE_PATH = PREFIX + "notice";
    static final String CHAT_PATH = PREFIX + "chat";
    static final String STUB = PREFIX + "stub/";

    /** What a handler sees of one request: the JSON body, query/form/multipart values and the caller. */
    static final class Req {
        final RecordedRequest raw;
        final String endpoint;
        JsonObject body = new JsonObject();
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();        // @Field and multipart text parts
        final List<String[]> files = new ArrayList<>();           // multipart file parts: name, filename, size
        Integer uid;

        Req(RecordedRequest raw, String endpoint) {
            this.raw = raw;
            this.endpoint = endpoint;
        }

        String header(String name) { return raw.getHeader(name); }

        Integer qInt(String k) {
            String v = query.get(k);
            return v == null || v.isEmpty() ? null : Integer.valueOf(v);
        }

        Long qLong(String k) {
            String v = query.get(k);
            return v == null || v.isEmpty() ? null : Long.valueOf(v);
        }

        boolean qBool(String k) { return Boolean.parseBoolean(query.get(k)); }
    }

    interface Handler {
        StubState.Reply handle(Req r) throws Exception;
    }

    private static final class Route {
        final boolean auth;
        final Handler handler;

        Route(boolean auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    private final StubState state;
    private final MessageDesk messages;
    final AccountDesk account;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<Integer, Set<WebSocket>> noticeSockets = new ConcurrentHashMap<>();
    private final Map<Integer, Set<WebSocket>> chatSockets = new ConcurrentHashMap<>();
    private final Deque<String> requestLog = new ArrayDeque<>();
    private volatile Runnable afterRequest = () -> { };

    StubDispatcher(StubState state) {
        this.state = state;
        state.setNoticeSink((uid, frame) -> sendAll(noticeSockets, uid, frame));

        // Accounts and system.
        on("user/login/challenge", false, r -> state.loginChallenge(r.body));
        on("user/login", false, r -> state.login(r.body));
        on("user/logout", true, r -> state.logout(r.header("Authorization")));
        on("user/getuserInfo", true, r -> state.userInfo(r.uid));
        on("user/detail", false, r -> state.userDetail(r.body));
        on("user/register/status", false, r -> state.registrationStatus());
        on("task/sign_in", true, r -> state.signIn(r.uid));
        on("app_log/upload", false, r -> state.uploadLogs(r.uid, r.body));
        on("system/startupAnnouncement", false, r -> state.announcement(true, clientCode(r), clientName(r)));
        on("system/loginAnnouncement", false, r -> state.announcement(false, clientCode(r), clientName(r)));
        on("version/check", false, r -> state.versionCheck(clientCode(r), clientName(r)));
        on("version/changelog", false, r -> state.changelog(clientName(r)));

        // Book store.
        on("novel/tags", false, r -> state.tags());
        on("novel/getCarousel", false, r -> state.carousel());
        on("novel/getRanking", false, r -> state.ranking(r.body, null));
        on("novel/getNewBookRanking", false, r -> state.ranking(r.body, 2));
        on("novel/getweekhot", false, r -> state.weekHot(r.body));
        on("novel/searchNovel", false, r -> state.search(r.body, r.qInt("pageNum"), r.qInt("pageSize")));
        on("novel/hotSearch", false, r -> state.hotSearch(r.qInt("limit") == null ? 12 : r.qInt("limit")));
        on("novel/getNovelInfo", false, r -> state.novelInfo(r.body, r.qBool("countVisit")));
        on("novel/state", false, r -> state.novelState(r.body, r.qBool("countVisit"),
            r.qLong("postdate"), r.qLong("lastupdate"), r.qLong("infoupdate")));
        on("novel/getchapter", false, r -> state.catalog(r.body, r.uid));
        on("novel/getNovelText", false, r -> {
            Integer article = r.qInt("articleid");
            Integer chapter = r.qInt("chapterid");
            if (article == null || chapter == null) return StubState.Reply.err(400, "缺少 articleid 或 chapterid");
            return state.chapterText(article, chapter, r.qLong("knownPostdate"), r.qLong("knownLastupdate"), r.uid);
        });

        // Bookshelf.
        on("bookcase/list", true, r -> state.listBookcase(r.uid, r.body));
        on("bookcase/add", true, r -> state.addBookcase(r.uid, r.body));
        on("bookcase/delete", true, r -> state.deleteBookcase(r.uid, r.body));
        on("bookcase/check", true, r -> state.checkBookcase(r.uid, r.body));
        on("bookcase/updateClass", true, r -> state.updateClass(r.uid, r.body));
        on("bookcase/updateProgress", true, r -> state.updateProgress(r.uid, r.body));

        // Book detail.
        on("vote/getNovelVotes", false, r -> state.novelVotes(r.uid, r.body));
        on("gift/novel_stat", false, r -> state.flowerStat(r.qInt("articleid")));
        on("book_review/list", false, r -> state.bookReviewList(r.qInt("articleId"), r.qInt("pageNum"), r.qInt("pageSize"), r.query.get("sortBy")));
        on("novel/fans", false, r -> state.fans(r.body, r.qInt("pageNum"), r.qInt("pageSize")));
        on("novel/sameAuthor", false, r -> state.sameCreator(r.body, "authorid"));
        on("novel/sameTranslator", false, r -> state.sameCreator(r.body, "translatorid"));
        on("novel/alsoReading", true, r -> state.alsoReading(r.uid, r.body));

        // Circle.
        on("circle/sections", false, r -> state.circleSections());
        on("circle/list", true, r -> state.circleList(r.uid, r.query.get("category"), r.qInt("sectionId"),
            r.qInt("pageNum"), r.qInt("pageSize"), r.query.get("keyword")));
        on("circle/detail", true, r -> state.circleDetail(r.uid, r.qLong("topicId")));
        on("circle/replies", true, r -> state.circleReplies(r.uid, r.qLong("topicId"), r.qInt("pageNum"), r.qInt("pageSize")));
        on("circle/reply", true, r -> state.circleReply(r.uid, r.qLong("topicId"), r.form.get("posttext"), r.qLong("replyPid"), r.files));
        on("circle/publish", true, r -> state.circlePublish(r.uid, r.qInt("sectionId"), r.query.get("title"), r.form.get("content"), r.files));
        on("circle/edit", true, r -> state.circleEdit(r.uid, r.qLong("topicId"), r.query.get("title"), r.query.get("content")));
        on("circle/like", true, r -> state.circleLike(r.uid, r.qLong("topicId"), r.qInt("type")));
        on("circle/reply_like", true, r -> state.circleReplyLike(r.uid, r.qLong("postId"), r.qInt("type")));

        // Ad reward.
        on("ads/reward/session", true, r -> state.rewardSession(r.uid));
        on("ads/reward/entitlement", true, r -> state.entitlement(r.uid));

        // Gifts, golden eggs, ratings, interaction records (GiftDesk).
        GiftDesk gifts = new GiftDesk(state);
        on("gift/balance", true, r -> gifts.flowerBalance(r.uid));
        on("gift/exchange", true, r -> gifts.exchangeFlowers(r.uid, r.query.get("currency"), r.qInt("count")));
        on("gift/send", true, r -> gifts.sendFlowers(r.uid, r.qInt("articleid"), r.qInt("count")));
        on("gift/egg/balance", true, r -> gifts.eggBalance(r.uid));
        on("gift/egg/exchange", true, r -> gifts.exchangeEggs(r.uid, r.qInt("count")));
        on("gift/egg/send", true, r -> gifts.sendEggs(r.uid, r.qInt("articleid"), r.qInt("count")));
        on("rating/myRating", true, r -> gifts.myRating(r.uid, r.body));
        on("rating/submit", true, r -> gifts.submitRating(r.uid, r.body));
        on("vote/addVote", true, r -> gifts.vote(r.uid, r.body));
        on("vote/interactionRecords", false, r -> gifts.interactionRecords(r.body, r.query.get("type"), r.qInt("pageNum"), r.qInt("pageSize")));

        // Book reviews, chapter comments, content edit and management (ReviewDesk).
        ReviewDesk reviews = new ReviewDesk(state);
        on("book_review/add", true, r -> reviews.addReview(r.uid, r.qInt("articleId"), r.query.get("content"), r.qInt("isSpoiler")));
        on("book_review/detail", true, r -> reviews.reviewDetail(r.uid, r.qLong("topicId")));
        on("book_review/replies", true, r -> reviews.reviewReplies(r.uid, r.qLong("topicId"), r.qInt("pageNum"), r.qInt("pageSize")));
        on("book_review/reply", true, r -> reviews.addReviewReply(r.uid, r.qLong("topicId"), r.query.get("posttext"), r.qLong("replyPid")));
        on("book_review/like", true, r -> reviews.likeReview(r.uid, r.qLong("topicId"), r.qInt("type")));
        on("book_review/reply_like", true, r -> reviews.likeReviewReply(r.uid, r.qLong("postId"), r.qInt("type")));
        on("book_review/delete", true, r -> reviews.deleteReview(r.uid, r.qLong("topicId")));
        on("chapter_comment/threads", false, r -> reviews.chapterThreads(r.uid, r.qInt("articleId"), r.qInt("chapterId"),
            r.qInt("pageNum"), r.qInt("pageSize"), r.query.get("sort")));
        on("chapter_comment/list", false, r -> reviews.chapterList(r.uid, r.qInt("articleId"), r.qInt("chapterId"), r.qInt("pageNum"), r.qInt("pageSize")));
        on("chapter_comment/replies", false, r -> reviews.chapterReplies(r.uid, r.qLong("rootId"), r.qInt("offset"), r.qInt("pageSize")));
        on("chapter_comment/volumes", false, r -> reviews.volumes(r.qInt("articleId")));
        on("chapter_comment/volume_threads", false, r -> reviews.volumeThreads(r.uid, r.qInt("articleId"), r.qInt("volumeId"),
            r.qInt("pageNum"), r.qInt("pageSize"), r.query.get("sort")));
        on("chapter_comment/volume_replies", false, r -> reviews.chapterReplies(r.uid, r.qLong("rootId"), r.qInt("offset"), null));
        on("chapter_comment/add", true, r -> reviews.addComment(r.uid, r.qInt("articleId"), r.qInt("chapterId"), r.query.get("content"),
            r.qInt("isSpoiler"), r.qLong("parentId")));
        on("chapter_comment/like", true, r -> reviews.likeComment(r.uid, r.qLong("commentId"), r.qInt("type")));
        on("chapter_comment/locate", true, r -> reviews.locate(formInt(r, "articleId"), formInt(r, "chapterId"), formLong(r, "commentId")));
        on("chapter_comment/delete", true, r -> reviews.deleteComment(r.uid, r.qLong("commentId")));
        on("content/manage_info", true, r -> reviews.manageInfo(r.uid, r.form.get("type"), formLong(r, "id")));
        on("content/manage", true, r -> reviews.manage(r.uid, r.form.get("type"), formLong(r, "id"), r.form.get("action")));
        on("content/delete_topic", true, r -> reviews.deleteTopic(r.uid, r.form.get("type"), formLong(r, "id")));
        on("content/delete_reply", true, r -> reviews.deleteReply(r.uid, r.form.get("type"), formLong(r, "id"), formLong(r, "topicId")));
        on("content/edit_info", true, r -> reviews.editInfo(r.uid, r.form.get("type"), formLong(r, "id")));
        on("content/edit", true, r -> reviews.edit(r.uid, r.form.get("type"), formLong(r, "id"), r.form.get("title"),
            r.form.get("content"), formInt(r, "isSpoiler")));

        // Personal centre: my lists and stats, notifications REST (PersonalDesk).
        PersonalDesk personal = new PersonalDesk(state, reviews);
        on("book_review/my_list", true, r -> personal.myReviews(r.uid, r.qInt("pageNum"), r.qInt("pageSize"), r.query.get("sortBy"), r.qBool("countOnly")));
        on("book_review/my_replies", true, r -> personal.myReviewReplies(r.uid, r.qInt("pageNum"), r.qInt("pageSize"), r.qBool("countOnly")));
        on("book_review/my_stats", true, r -> personal.myReviewStats(r.uid));
        on("chapter_comment/my_list", true, r -> personal.myChapterComments(r.uid, Boolean.parseBoolean(r.form.get("replies")),
            formInt(r, "pageNum"), formInt(r, "pageSize"), Boolean.parseBoolean(r.form.get("countOnly"))));
        on("circle/my_list", true, r -> personal.myCirclePosts(r.uid, r.qInt("pageNum"), r.qInt("pageSize"), r.qBool("countOnly")));
        on("circle/my_replies", true, r -> personal.myCircleReplies(r.uid, r.qInt("pageNum"), r.qInt("pageSize"), r.qBool("countOnly")));
        on("notification/list", true, r -> personal.notifications(r.uid, r.qInt("pageNum"), r.qInt("pageSize"), r.query.get("type")));
        on("notification/unread_count", true, r -> personal.unreadCount(r.uid, r.query.get("type")));
        on("notification/read", true, r -> personal.read(r.uid, r.qLong("notifyId")));
        on("notification/read_by_topic", true, r -> personal.readByTopic(r.uid, r.qLong("topicId")));
        on("notification/read_all", true, r -> personal.readAll(r.uid, r.query.get("type")));

        // Private messages REST (MessageDesk).
        messages = new MessageDesk(state);
        on("message/conversations", true, r -> messages.conversations(r.uid, r.qInt("pageNum"), r.qInt("pageSize")));
        on("message/history", true, r -> messages.history(r.uid, r.qLong("peerId"), r.qInt("pageNum"), r.qInt("pageSize")));
        on("message/unread_count", true, r -> messages.unreadCount(r.uid));
        on("message/read", true, r -> messages.read(r.uid, r.qLong("peerId"), false));
        on("message/read_all", true, r -> messages.read(r.uid, null, true));
        on("message/block", true, r -> messages.block(r.uid, r.qLong("peerId"), true));
        on("message/unblock", true, r -> messages.block(r.uid, r.qLong("peerId"), false));

        // Account: registration, slider, email codes, password recovery, security, profile, avatar, feedback (AccountDesk).
        account = new AccountDesk(state);
        on("user/register/slider/create", false, account::sliderCreate);
        on("user/register/slider/verify", false, account::sliderVerify);
        on("user/register/email-code/send", false, account::registrationCodeSend);
        on("user/register", false, account::register);
        on("user/password-recovery/send", false, account::recoverySend);
        on("user/password-recovery/verify", false, account::recoveryVerify);
        on("user/password-recovery/confirm", false, account::recoveryConfirm);
        on("user/email-verification/code/send", true, r -> account.verificationSend(r.uid));
        on("user/email-verification/code/confirm", true, r -> account.verificationConfirm(r.uid, r.body));
        on("user/security/status", true, r -> account.securityStatus(r.uid));
        on("user/security/begin", true, r -> account.securityBegin(r.uid, r.body));
        on("user/security/confirm", true, r -> account.securityConfirm(r.uid, r.body));
        on("user/security/password/verify", true, r -> account.passwordVerify(r.uid, r.body));
        on("user/security/password/confirm", true, r -> account.passwordConfirm(r.uid, r.body));
        on("user/profile/update", true, r -> account.profileUpdate(r.uid, r.body));
        on("user/avatar/upload", true, account::avatarUpload);
        on("feedback/submit", true, r -> account.feedbackSubmit(r.uid, r.body));

        // Author zone: works, volumes, chapters, drafts, attachments (AuthorDesk).
        AuthorDesk author = new AuthorDesk(state);
        on("author/novel/list", true, r -> author.novelList(r.uid, r.qInt("pageNum"), r.qInt("pageSize")));
        on("author/novel/update", true, r -> author.novelUpdate(r.uid, r.body));
        on("author/novel/cover", true, r -> author.novelCover(r.uid, r.qInt("articleid"), r.files));
        on("author/novel/delete", true, r -> author.novelHide(r.uid, r.qInt("articleid")));
        on("author/chapter/tree", true, r -> author.tree(r.uid, r.qInt("articleid")));
        on("author/chapter/text", true, r -> author.chapterText(r.uid, r.qInt("articleid"), r.qInt("chapterid")));
        on("author/chapter/publishDirect", true, r -> author.publishDirect(r.uid, r.body));
        on("author/chapter/publish", true, r -> author.publishDraft(r.uid, r.qInt("draftid")));
        on("author/chapter/update", true, r -> author.chapterUpdate(r.uid, r.form));
        on("author/chapter/delete", true, r -> author.chapterDelete(r.uid, r.qInt("articleid"), r.qInt("chapterid")));
        on("author/chapter/move", true, r -> author.chapterMove(r.uid, r.qInt("articleid"), r.qInt("chapterid"), r.qInt("targetVolumeId")));
        on("author/chapter/attach/upload", true, r -> author.attachUpload(r.uid, r.qInt("articleid"), r.qInt("chapterid"), r.qInt("draftid"), r.files));
        on("author/chapter/attach/delete", true, r -> author.attachDelete(r.uid, r.qInt("articleid"), r.qInt("chapterid"), r.qInt("draftid"), r.qInt("attachid")));
        on("author/volume/create", true, r -> author.volumeCreate(r.uid, r.qInt("articleid"), r.query.get("volumeName"), r.files));
        on("author/volume/update", true, r -> author.volumeUpdate(r.uid, r.qInt("articleid"), r.qInt("volumeId"), r.query.get("volumeName")));
        on("author/volume/delete", true, r -> author.volumeDelete(r.uid, r.qInt("articleid"), r.qInt("volumeId")));
        on("author/volume/cover", true, r -> author.volumeCover(r.uid, r.qInt("articleid"), r.qInt("volumeId"), r.files));
        on("author/draft/list", true, r -> author.draftList(r.uid, r.qInt("articleid")));
        on("author/draft/save", true, r -> author.draftSave(r.uid, r.body));
        on("author/draft/delete", true, r -> author.draftDelete(r.uid, r.qInt("draftid")));
    }

    private static Integer formInt(Req r, String k) {
        String v = r.form.get(k);
        return v == null || v.isEmpty() ? null : Integer.valueOf(v);
    }

    private static Long formLong(Req r, String k) {
        String v = r.form.get(k);
        return v == null || v.isEmpty() ? null : Long.valueOf(v);
    }

    private void on(String endpoint, boolean auth, Handler h) {
        routes.put(endpoint, new Route(auth, h));
    }

    void setAfterRequest(Runnable r) { afterRequest = r; }

    List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        synchronized (requestLog) {
            requestLog.addLast(request.getMethod() + " " + path);
            while (requestLog.size() > 1000) requestLog.removeFirst();
        }
        try {
            if (path.equals(NOTICE_PATH)) return socket(request, true);
            if (path.equals(CHAT_PATH)) return socket(request, false);
            if (path.startsWith(STUB)) return stubPath(request, path.substring(STUB.length()));
            if (!path.startsWith(API)) return json(StubState.Reply.http(404, 404, "接口不存在"));
            String endpoint = path.substring(API.length());
            Route route = routes.get(endpoint);
            if (route == null) return json(StubState.Reply.http(404, 404, "接口不存在: " + endpoint));
            if (!"POST".equals(request.getMethod())) return json(StubState.Reply.http(405, 405, "请使用 POST"));
            return json(handle(request, endpoint, route));
        } catch (Exception e) {
            return json(StubState.Reply.http(500, 500, "stand-in server error: " + e));
        } finally {
            afterRequest.run();
        }
    }

    private StubState.Reply handle(RecordedRequest request, String endpoint, Route route) throws Exception {
        Req r = new Req(request, endpoint);
        try {
            parse(r);
        } catch (RuntimeException | IOException e) {
            String why = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
            return StubState.Reply.err(400, "请求格式错误: " + why);
        }
        r.uid = state.authorize(request.getHeader("Authorization"));
        if (state.isUpdateRequired() && !endpoint.startsWith("version/")
            && state.isOutdated(clientCode(r), clientName(r))) {
            return StubState.Reply.err(501, state.upgradeMessage());
        }
        if (route.auth && r.uid == null) return StubState.Reply.err(401, "登录状态已失效，请重新登录");
        try {
            return route.handler.handle(r);
        } catch (NumberFormatException | IllegalStateException | ClassCastException | UnsupportedOperationException e) {
            return StubState.Reply.err(400, "参数错误: " + e.getMessage());
        }
    }

    private static void parse(Req r) throws IOException {
        RecordedRequest q = r.raw;
        if (q.getRequestUrl() != null) {
            for (String name : q.getRequestUrl().queryParameterNames()) {
                String v = q.getRequestUrl().queryParameter(name);
                r.query.put(name, v == null ? "" : v);
            }
        }
        Buffer raw = q.getBody().clone();
        if (raw.size() == 0) return;
        String type = q.getHeader("Content-Type");
        MediaType mt = type == null ? null : MediaType.parse(type);
        String sub = mt == null ? "" : mt.subtype();
        if ("x-www-form-urlencoded".equals(sub)) {
            for (String pair : raw.readUtf8().split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                r.form.put(k, v);
            }
        } else if (mt != null && "multipart".equals(mt.type())) {
            try (MultipartReader reader = new MultipartReader(raw, mt.parameter("boundary"))) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    String disp = part.headers().get("Content-Disposition");
                    String name = dispositionParam(disp, "name");
                    String filename = dispositionParam(disp, "filename");
                    Buffer data = new Buffer();
                    part.body().readAll(data);
                    if (filename == null) {
                        r.form.put(name, data.readUtf8());
                    } else {
                        // Only the part name, the file name and the byte count are kept, as text;
                        // the file's contents are read and then dropped, so nothing uploaded can
                        // be served back.
                        r.files.add(new String[] {name, filename, Long.toString(data.size())});
                    }
                }
            }
        } else {
            String text = raw.readUtf8().trim();
            if (!text.isEmpty()) {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) throw new IllegalStateException("body is not a JSON object");
                r.body = e.getAsJsonObject();
            }
        }
    }

    private static String dispositionParam(String disp, String key) {
        if (disp == null) return null;
        for (String piece : disp.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static Integer clientCode(Req r) {
        for (String h : new String[] {"App-Version-Code", "X-App-Version-Code", "versionCode"}) {
            String v = r.header(h);
            if (v != null && v.trim().matches("\\d{1,9}")) return Integer.valueOf(v.trim());
        }
        return null;
    }

    private static String clientName(Req r) {
        for (String h : new String[] {"App-Version-Name", "X-App-Version-Name", "versionName"}) {
            String v = r.header(h);
            if (v != null && !v.isBlank()) return v.trim();
        }
        return null;
    }

    static MockResponse json(StubState.Reply reply) {
        return new MockResponse()
            .setResponseCode(reply.http)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
            .setBody(StubState.GSON.toJson(reply.toJson()));
    }

    // ------------------------------------------------------------------ stand-in only paths

    private MockResponse stubPath(RecordedRequest request, String rest) {
        if (rest.equals("ads/ssv")) {
            String custom = request.getRequestUrl().queryParameter("customData");
            if (custom == null && "POST".equals(request.getMethod())) {
                try {
                    JsonElement e = JsonParser.parseString(request.getBody().clone().readUtf8());
                    if (e.isJsonObject()) custom = StubState.strOr(e.getAsJsonObject(), "customData", null);
                } catch (RuntimeException ignored) {
                    // Not JSON: no custom data.
                }
            }
            return json(state.verifyReward(custom));
        }
        if (rest.equals("health")) return new MockResponse().setBody("ok");
        if (rest.startsWith("img/")) {
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Png.BYTES));
        }
        if (rest.startsWith("download/")) {
            // Any download/ path gets the same short text body under the Android package content
            // type, so a download completes but yields nothing a device could install.
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody("stand-in package, not an APK");
        }
        return json(StubState.Reply.http(404, 404, "接口不存在"));
    }

    private static final class Png {
        static final byte[] BYTES = make();

        private static byte[] make() {
            try {
                // The image is built once, when the Png class is first used, and the same bytes
                // are reused for every img/ reply.
                BufferedImage img = new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 2; x++) for (int y = 0; y < 3; y++) img.setRGB(x, y, 0x8899aa);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ------------------------------------------------------------------ WebSockets

    private MockResponse socket(RecordedRequest request, boolean notice) {
        String auth = request.getHeader("Authorization");
        if (auth == null && request.getRequestUrl() != null) auth = request.getRequestUrl().queryParameter("token");
        Integer uid = state.authorize(auth);
        if (uid == null) return json(StubState.Reply.http(401, 401, "登录状态已失效，请重新登录"));
        return new MockResponse().withWebSocketUpgrade(notice ? new NoticeListener(uid) : new ChatListener(uid));
    }

    private static void sendAll(Map<Integer, Set<WebSocket>> sockets, int uid, JsonObject frame) {
        String text = StubState.GSON.toJson(frame);
        for (WebSocket ws : sockets.getOrDefault(uid, Set.of())) ws.send(text);
    }

    private static void send(WebSocket ws, JsonObject frame) {
        ws.send(StubState.GSON.toJson(frame));
    }

    private abstract static class SocketListener extends WebSocketListener {
        final int uid;
        final Map<Integer, Set<WebSocket>> registry;

        SocketListener(int uid, Map<Integer, Set<WebSocket>> registry) {
            this.uid = uid;
            this.registry = registry;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            registry.computeIfAbsent(uid, k -> new CopyOnWriteArraySet<>()).add(ws);
            opened(ws);
        }

        abstract void opened(WebSocket ws);

        abstract void frame(WebSocket ws, String type, JsonObject f);

        @Override
        public void onMessage(WebSocket ws, String text) {
            JsonObject f;
            try {
                f = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                JsonObject err = new JsonObject();
                err.addProperty("message", "无法解析的消息");
                err.addProperty("code", "bad_frame");
                send(ws, StubState.frame("error", err));
                return;
            }
            String type = StubState.strOr(f, "type", "");
            if ("ping".equals(type)) {
                send(ws, StubState.frame("pong", null));
                return;
            }
            frame(ws, type, f);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            forget(ws);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) { forget(ws); }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) { forget(ws); }

        private void forget(WebSocket ws) {
            Set<WebSocket> set = registry.get(uid);
            if (set != null) set.remove(ws);
        }
    }

    /** Notice socket: notice_connected with the unread count on open; sync replays after a cursor. */
    private final class NoticeListener extends SocketListener {
        NoticeListener(int uid) { super(uid, noticeSockets); }

        @Override
        void opened(WebSocket ws) {
            send(ws, StubState.frame("notice_connected", StubState.unreadData(state.unreadNotices(uid))));
        }

        @Override
        void frame(WebSocket ws, String type, JsonObject f) {
            if ("sync".equals(type)) {
                long since = StubState.longOr(f, "since", 0);
                for (JsonObject out : state.noticeSync(uid, since)) send(ws, out);
            }
        }
    }

    /**
     * Chat socket (stand-in protocol): the client sends {"type":"send","clientMessageId":..,"toid":..,
     * "content":..[,"quoteMessageId":..]}; the sender gets chat_ack with the stored PrivateMessage,
     * the recipient's open chat sockets get chat_message, and a refused send gets chat_error with
     * data {message, code}. Sends go through MessageDesk, which refuses them when the recipient has
     * blocked the sender.
     */
    private final class ChatListener extends SocketListener {
        ChatListener(int uid) { super(uid, chatSockets); }

        @Override
        void opened(WebSocket ws) {
            JsonObject d = new JsonObject();
            d.addProperty("uid", uid);
            d.addProperty("unreadCount", messages.unread(uid));
            send(ws, StubState.frame("chat_connected", d));
        }

        @Override
        void frame(WebSocket ws, String type, JsonObject f) {
            String clientId = StubState.strOr(f, "clientMessageId", null);
            Object result = messages.send(uid, f);
            if (result instanceof String) {
                JsonObject err = new JsonObject();
                err.addProperty("message", (String) result);
                err.addProperty("code", "rejected");
                JsonObject out = StubState.frame("chat_error", err);
                out.addProperty("clientMessageId", clientId);
                send(ws, out);
                return;
            }
            JsonObject message = (JsonObject) result;
            JsonObject ack = StubState.frame("chat_ack", message);
            ack.addProperty("clientMessageId", clientId);
            send(ws, ack);
            int to = message.get("toid").getAsInt();
            sendAll(chatSockets, to, StubState.frame("chat_message", message));
        }
    }

    /** Sends a normal close to every open socket. */
    void closeSockets() {
        for (Map<Integer, Set<WebSocket>> reg : List.of(noticeSockets, chatSockets)) {
            for (Set<WebSocket> set : reg.values()) for (WebSocket ws : set) ws.close(1001, "server stopping");
            reg.clear();
        }
    }
}
