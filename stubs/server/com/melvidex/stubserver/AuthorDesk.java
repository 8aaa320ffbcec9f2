// Part of the stand-in server (stubs/server): the author zone's author/* endpoints (AuthorApiService):
// an author's works, their volumes and chapters, drafts and chapter illustrations.
package com.melvidex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only users of an author group (5 author, 1 admin, 6 column writer) use these endpoints, and each
 * of them only on works whose authorid is their uid. Published chapters go into the book in
 * StubState, so novel/getchapter and novel/getNovelText serve them. The seed key "authorDesk" holds
 * extra users and books ({"users": [...], "books": [...]}, in the seed's own forms).
 * Locking: every handler works under the StubState lock only (reset() calls clear() holding it), so
 * the desk's maps and the books it changes are guarded by one monitor.
 */
final class AuthorDesk {
    static final Set<Integer> AUTHOR_GROUPS = Set.of(5, 1, 6);
    private static final Pattern IMG = Pattern.compile("<img\\s+[^>]*src=[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

    private final StubState state;
    private final Map<Integer, JsonObject> drafts = new LinkedHashMap<>();     // draftid -> AuthorDraftItem + uid
    private final Map<Integer, String> sources = new LinkedHashMap<>();        // chapterid -> the author's HTML
    private final Map<Integer, Integer> isbody = new LinkedHashMap<>();        // chapterid -> isbody
    private final Map<Integer, JsonObject> attachments = new LinkedHashMap<>(); // attachid -> articleid, chapterid, draftid
    private int nextDraftId = 1;
    private int nextAttachId = 1;

    AuthorDesk(StubState state) {
        this.state = state;
        seed();
        state.onReset(this::clear);
    }

    private void clear() {
        drafts.clear();
        sources.clear();
        isbody.clear();
        attachments.clear();
        nextDraftId = 1;
        nextAttachId = 1;
        seed();
    }

    private void seed() {
        JsonObject own = state.seed().has("authorDesk") ? state.seed().getAsJsonObject("authorDesk") : new JsonObject();
        for (JsonElement u : StubState.arr(own, "users")) state.addSeedUser(u.getAsJsonObject());
        for (JsonElement b : StubState.arr(own, "books")) state.addSeedBook(b.getAsJsonObject());
    }

    // ------------------------------------------------------------------ checks

    private static final class Denied extends Exception {
        final StubState.Reply reply;

        Denied(int code, String message) {
            super(message);
            reply = StubState.Reply.err(code, message);
        }
    }

    /** The caller's own work; callers hold the state's monitor. */
    private StubState.Book owned(int uid, Integer articleId) throws Denied {
        JsonObject user = state.users.get(uid);
        if (user == null || !AUTHOR_GROUPS.contains(StubState.intOr(user, "groupid", -1))) {
            throw new Denied(403, "仅作者、用爱发电用户或管理员可使用作者专区");
        }
        StubState.Book b = articleId == null ? null : state.books.get(articleId);
        if (b == null) throw new Denied(404, "作品不存在");
        if (StubState.intOr(b.info, "authorid", 0) != uid) throw new Denied(403, "只能管理自己的作品");
        return b;
    }

    private static StubState.Volume volume(StubState.Book b, Integer volumeId) throws Denied {
        for (StubState.Volume v : b.volumes) if (volumeId != null && v.id == volumeId) return v;
        throw new Denied(404, "卷不存在");
    }

    private static StubState.Chapter chapter(StubState.Book b, Integer chapterId) throws Denied {
        StubState.Chapter c = chapterId == null ? null : b.chapter(chapterId);
        if (c == null) throw new Denied(404, "章节不存在");
        return c;
    }

    private JsonObject draft(int uid, Integer draftId) throws Denied {
        JsonObject d = draftId == null ? null : drafts.get(draftId);
        if (d == null || d.get("uid").getAsInt() != uid) throw new Denied(404, "草稿不存在");
        return d;
    }

    private interface Body {
        StubState.Reply run() throws Denied;
    }

    /** Runs under the state's monitor; a Denied check becomes its reply. */
    private StubState.Reply guarded(Body body) {
        synchronized (state) {
            try {
                return body.run();
            } catch (Denied d) {
                return d.reply;
            }
        }
    }

    private static String blankToNull(String s) { return s == null || s.trim().isEmpty() ? null : s.trim(); }

    // ------------------------------------------------------------------ text

    /** The reader's text of the author's HTML: img tags become the chapter's images, other tags go. */
    private static String plain(String html, JsonArray images) {
        Matcher m = IMG.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            JsonObject img = new JsonObject();
            img.addProperty("path", m.group(1));
            images.add(img);
            m.appendReplacement(sb, "\n");
        }
        m.appendTail(sb);
        String text = sb.toString().replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]+>", "");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) if (!line.trim().isEmpty()) lines.add(line.trim());
        return String.join("\n", lines);
    }

    private static int words(String text) { return text.replaceAll("\\s", "").length(); }

    private StubState.Chapter publish(StubState.Book b, StubState.Volume v, int chapterId, String name, String html, int body) {
        JsonArray images = new JsonArray();
        String text = plain(html, images);
        StubState.Chapter c = state.putChapter(b, v, chapterId, name, text, images);
        sources.put(c.id, html);
        isbody.put(c.id, Math.max(0, body));
        return c;
    }

    // ------------------------------------------------------------------ JSON

    private JsonObject row(StubState.Book b, StubState.Chapter c, int order) {
        JsonObject o = new JsonObject();
        o.addProperty("chapterid", c.id);
        o.addProperty("articleid", b.id());
        o.addProperty("volumeid", c.volume.id);
        o.addProperty("chaptername", c.name);
        o.addProperty("chapterorder", order);
        o.addProperty("chaptertype", 0);
        o.addProperty("words", words(c.text));
        return o;
    }

    private JsonObject volumeRow(StubState.Book b, StubState.Volume v, int order) {
        int w = 0;
        for (StubState.Chapter c : v.chapters) w += words(c.text);
        JsonObject o = new JsonObject();
        o.addProperty("chapterid", v.id);
        o.addProperty("articleid", b.id());
        o.addProperty("volumeid", 0);
        o.addProperty("chaptername", v.name);
        o.addProperty("chapterorder", order);
        o.addProperty("chaptertype", 1);
        o.addProperty("words", w);
        return o;
    }

    private static JsonObject draftJson(JsonObject d) {
        JsonObject o = d.deepCopy();
        o.remove("uid");
        return o;
    }

    private static JsonObject done(String key, int value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    // ------------------------------------------------------------------ works

    StubState.Reply novelList(int uid, Integer pageNum, Integer pageSize) {
        return guarded(() -> {
            JsonObject user = state.users.get(uid);
            if (user == null || !AUTHOR_GROUPS.contains(StubState.intOr(user, "groupid", -1))) {
                throw new Denied(403, "仅作者、用爱发电用户或管理员可使用作者专区");
            }
            List<JsonObject> mine = new ArrayList<>();
            for (StubState.Book b : state.books.values()) {
                if (StubState.intOr(b.info, "authorid", 0) == uid) mine.add(state.bookJson(b));
            }
            int page = Math.max(1, pageNum == null ? 1 : pageNum);
            int size = Math.max(1, pageSize == null ? 20 : pageSize);
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) list.add(mine.get(i));
            JsonObject d = new JsonObject();
            d.add("list", list);
            d.addProperty("total", mine.size());
            return StubState.Reply.ok(d);
        });
    }

    StubState.Reply novelUpdate(int uid, JsonObject body) {
        return guarded(() -> {
            StubState.Book b = owned(uid, StubState.intOr(body, "articleid", 0));
            String name = blankToNull(StubState.strOr(body, "articlename", null));
            if (name == null) return StubState.Reply.err(400, "书名不能为空");
            b.info.addProperty("articlename", name);
            b.info.addProperty("intro", StubState.strOr(body, "intro", "").trim());
            b.info.addProperty("keywords", StubState.strOr(body, "keywords", "").trim());
            b.info.addProperty("rgroup", StubState.intOr(body, "rgroup", 1));
            b.info.addProperty("fullflag", StubState.intOr(body, "fullflag", 0));
            b.info.addProperty("progress", StubState.intOr(body, "progress", 1));
            b.info.addProperty("infoupdate", System.currentTimeMillis() / 1000);
            return StubState.Reply.ok("保存成功", state.bookJson(b));
        });
    }

    StubState.Reply novelCover(int uid, Integer articleId, List<String[]> files) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            boolean small = false;
            for (String[] f : files) small |= "coverSmall".equals(f[0]) && Long.parseLong(f[2]) > 0;
            if (!small) return StubState.Reply.err(400, "请选择封面图片");
            String cover = "{stub}/img/cover-" + b.id() + "-" + System.currentTimeMillis() + ".png";
            b.info.addProperty("cover", cover);
            b.info.addProperty("infoupdate", System.currentTimeMillis() / 1000);
            JsonObject d = new JsonObject();
            d.addProperty("cover", state.url(cover));
            return StubState.Reply.ok(d);
        });
    }

    /** Hides the work: display 2; readers no longer find it by id. */
    StubState.Reply novelHide(int uid, Integer articleId) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            b.info.addProperty("display", 2);
            b.info.addProperty("infoupdate", System.currentTimeMillis() / 1000);
            return StubState.Reply.ok("已下架", done("display", 2));
        });
    }

    // ------------------------------------------------------------------ volumes and chapters

    StubState.Reply tree(int uid, Integer articleId) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            JsonArray flat = new JsonArray();
            JsonArray volumes = new JsonArray();
            int order = 0;
            for (StubState.Volume v : b.volumes) {
                JsonObject vr = volumeRow(b, v, ++order);
                flat.add(vr);
                JsonObject vo = vr.deepCopy();
                vo.remove("volumeid");
                vo.remove("chapterorder");
                vo.addProperty("cover", state.url(v.cover));
                vo.addProperty("volNew", v.volNew);
                JsonArray list = new JsonArray();
                for (StubState.Chapter c : v.chapters) {
                    JsonObject cr = row(b, c, ++order);
                    flat.add(cr);
                    list.add(cr);
                }
                vo.add("chapterList", list);
                volumes.add(vo);
            }
            JsonObject d = new JsonObject();
            d.addProperty("articleid", b.id());
            d.addProperty("articlename", StubState.strOr(b.info, "articlename", ""));
            d.add("volumes", volumes);
            d.add("flat", flat);
            return StubState.Reply.ok(d);
        });
    }

    StubState.Reply volumeCreate(int uid, Integer articleId, String name, List<String[]> files) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            String n = blankToNull(name);
            if (n == null) return StubState.Reply.err(400, "卷名不能为空");
            StubState.Volume v = state.putVolume(b, 0, n);
            for (String[] f : files) if ("cover".equals(f[0])) v.cover = "{stub}/img/vol-" + v.id + ".png";
            return StubState.Reply.ok("卷已创建", volumeRow(b, v, b.volumes.size() + b.chapters.size()));
        });
    }

    StubState.Reply volumeUpdate(int uid, Integer articleId, Integer volumeId, String name) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            StubState.Volume v = volume(b, volumeId);
            String n = blankToNull(name);
            if (n == null) return StubState.Reply.err(400, "卷名不能为空");
            state.putVolume(b, v.id, n);
            return StubState.Reply.ok(done("volumeId", v.id));
        });
    }

    /** A volume that still holds chapters is kept: move or delete them first. */
    StubState.Reply volumeDelete(int uid, Integer articleId, Integer volumeId) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            StubState.Volume v = volume(b, volumeId);
            if (!v.chapters.isEmpty()) return StubState.Reply.err(400, "卷内还有章节，请先移动或删除章节");
            state.removeVolume(b, v);
            return StubState.Reply.ok("卷已删除", done("volumeId", v.id));
        });
    }

    StubState.Reply volumeCover(int uid, Integer articleId, Integer volumeId, List<String[]> files) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            StubState.Volume v = volume(b, volumeId);
            boolean image = false;
            for (String[] f : files) image |= "cover".equals(f[0]) && Long.parseLong(f[2]) > 0;
            if (!image) return StubState.Reply.err(400, "请选择封面图片");
            v.cover = "{stub}/img/vol-" + v.id + "-" + System.currentTimeMillis() + ".png";
            JsonObject d = new JsonObject();
            d.addProperty("cover", state.url(v.cover));
            return StubState.Reply.ok(d);
        });
    }

    StubState.Reply chapterText(int uid, Integer articleId, Integer chapterId) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            StubState.Chapter c = chapter(b, chapterId);
            JsonObject d = new JsonObject();
            d.addProperty("articleid", b.id());
            d.addProperty("chapterid", c.id);
            d.addProperty("chaptername", c.name);
            d.addProperty("isbody", isbody.getOrDefault(c.id, 0));
            d.addProperty("text", sources.getOrDefault(c.id, c.text));
            return StubState.Reply.ok(d);
        });
    }

    StubState.Reply publishDirect(int uid, JsonObject body) {
        return guarded(() -> {
            StubState.Book b = owned(uid, StubState.intOr(body, "articleid", 0));
            StubState.Volume v = volume(b, StubState.intOr(body, "volumeId", 0));
            String name = blankToNull(StubState.strOr(body, "chaptername", null));
            String content = StubState.strOr(body, "content", "");
            if (name == null || content.trim().isEmpty()) return StubState.Reply.err(400, "章节名和正文不能为空");
            StubState.Chapter c = publish(b, v, 0, name, content, StubState.intOr(body, "isbody", 0));
            return StubState.Reply.ok("发布成功", row(b, c, c.order + 1));
        });
    }

    /** Publishes a draft as a new chapter at the end of its volume; the draft is then gone. */
    StubState.Reply publishDraft(int uid, Integer draftId) {
        return guarded(() -> {
            JsonObject d = draft(uid, draftId);
            StubState.Book b = owned(uid, d.get("articleid").getAsInt());
            StubState.Volume v = volume(b, d.get("volumeid").getAsInt());
            String content = d.get("chaptercontent").getAsString();
            if (content.trim().isEmpty()) return StubState.Reply.err(400, "正文不能为空");
            StubState.Chapter c = publish(b, v, 0, d.get("chaptername").getAsString(), content, d.get("isbody").getAsInt());
            drafts.remove(draftId);
            for (JsonObject a : attachments.values()) {
                if (StubState.intOr(a, "draftid", 0) == draftId) {
                    a.addProperty("draftid", 0);
                    a.addProperty("chapterid", c.id);
                }
            }
            return StubState.Reply.ok("发布成功", row(b, c, c.order + 1));
        });
    }

    StubState.Reply chapterUpdate(int uid, Map<String, String> form) {
        return guarded(() -> {
            StubState.Book b = owned(uid, Integer.valueOf(form.getOrDefault("articleid", "0")));
            StubState.Chapter c = chapter(b, Integer.valueOf(form.getOrDefault("chapterid", "0")));
            String name = blankToNull(form.get("chaptername"));
            String content = form.getOrDefault("content", "");
            if (name == null || content.trim().isEmpty()) return StubState.Reply.err(400, "章节名和正文不能为空");
            publish(b, c.volume, c.id, name, content, Integer.parseInt(form.getOrDefault("isbody", "0")));
            return StubState.Reply.ok("已更新", done("chapterid", c.id));
        });
    }

    StubState.Reply chapterDelete(int uid, Integer articleId, Integer chapterId) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            StubState.Chapter c = chapter(b, chapterId);
            state.removeChapter(b, c);
            sources.remove(c.id);
            isbody.remove(c.id);
            attachments.values().removeIf(a -> StubState.intOr(a, "chapterid", 0) == c.id);
            return StubState.Reply.ok("章节已删除", done("chapterid", c.id));
        });
    }

    StubState.Reply chapterMove(int uid, Integer articleId, Integer chapterId, Integer targetVolumeId) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            StubState.Chapter c = chapter(b, chapterId);
            StubState.Volume to = volume(b, targetVolumeId);
            if (to != c.volume) state.putChapter(b, to, c.id, c.name, c.text, c.images);
            return StubState.Reply.ok("已移动", done("chapterid", c.id));
        });
    }

    // ------------------------------------------------------------------ drafts

    StubState.Reply draftList(int uid, Integer articleId) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            JsonArray out = new JsonArray();
            for (JsonObject d : drafts.values()) {
                if (d.get("uid").getAsInt() == uid && d.get("articleid").getAsInt() == b.id()) out.add(draftJson(d));
            }
            return StubState.Reply.ok(out);
        });
    }

    /** New without a draftid, else overwrites that draft of the caller. */
    StubState.Reply draftSave(int uid, JsonObject body) {
        return guarded(() -> {
            StubState.Book b = owned(uid, StubState.intOr(body, "articleid", 0));
            StubState.Volume v = volume(b, StubState.intOr(body, "volumeid", 0));
            String name = blankToNull(StubState.strOr(body, "chaptername", null));
            if (name == null) return StubState.Reply.err(400, "章节名不能为空");
            JsonObject d;
            if (body.has("draftid") && !body.get("draftid").isJsonNull()) {
                d = draft(uid, body.get("draftid").getAsInt());
                if (d.get("articleid").getAsInt() != b.id()) throw new Denied(404, "草稿不存在");
            } else {
                d = new JsonObject();
                d.addProperty("draftid", nextDraftId++);
                d.addProperty("uid", uid);
                d.addProperty("articleid", b.id());
                d.addProperty("ispub", 0);
                drafts.put(d.get("draftid").getAsInt(), d);
            }
            String content = StubState.strOr(body, "chaptercontent", "");
            d.addProperty("volumeid", v.id);
            d.addProperty("chaptername", name);
            d.addProperty("chaptercontent", content);
            d.addProperty("words", words(plain(content, new JsonArray())));
            d.addProperty("isbody", Math.max(0, StubState.intOr(body, "isbody", 0)));
            d.addProperty("lastupdate", (int) (System.currentTimeMillis() / 1000));
            return StubState.Reply.ok("草稿已保存", draftJson(d));
        });
    }

    StubState.Reply draftDelete(int uid, Integer draftId) {
        return guarded(() -> {
            JsonObject d = draft(uid, draftId);
            drafts.remove(draftId);
            attachments.values().removeIf(a -> StubState.intOr(a, "draftid", 0) == draftId);
            return StubState.Reply.ok("已删除", done("draftid", d.get("draftid").getAsInt()));
        });
    }

    // ------------------------------------------------------------------ illustrations

    StubState.Reply attachUpload(int uid, Integer articleId, Integer chapterId, Integer draftId, List<String[]> files) {
        return guarded(() -> {
            StubState.Book b = owned(uid, articleId);
            String[] file = null;
            for (String[] f : files) if ("file".equals(f[0])) file = f;
            if (file == null || Long.parseLong(file[2]) <= 0) return StubState.Reply.err(400, "请选择图片");
            String place;
            if (chapterId != null) {
                place = Integer.toString(chapter(b, chapterId).id);
            } else if (draftId != null) {
                if (draft(uid, draftId).get("articleid").getAsInt() != b.id()) throw new Denied(404, "草稿不存在");
                place = "_draft/" + draftId;
            } else {
                return StubState.Reply.err(400, "请先保存草稿");
            }
            int id = nextAttachId++;
            String name = file[1] == null ? "image.jpg" : file[1];
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "jpg";
            String url = state.url("{stub}/img/attachment/" + b.id() / 1000 + "/" + b.id() + "/" + place + "/" + id + "." + ext);
            JsonObject a = new JsonObject();
            a.addProperty("articleid", b.id());
            a.addProperty("chapterid", chapterId == null ? 0 : chapterId);
            a.addProperty("draftid", draftId == null ? 0 : draftId);
            attachments.put(id, a);
            JsonObject d = new JsonObject();
            d.addProperty("attachId", id);
            d.addProperty("previewUrl", url);
            d.addProperty("insertHtml", "<img src=\"" + url + "\" class=\"imagecontent\">");
            d.addProperty("insertToken", "[attach]" + id + "[/attach]");
            d.addProperty("fileName", name);
            d.addProperty("size", Long.parseLong(file[2]));
            return StubState.Reply.ok(d);
        });
    }

    StubState.Reply attachDelete(int uid, Integer articleId, Integer chapterId, Integer draftId, Integer attachId) {
        return guarded(() -> {
            owned(uid, articleId);
            JsonObject a = attachId == null ? null : attachments.get(attachId);
            boolean here = a != null && StubState.intOr(a, "articleid", 0) == articleId
                && (chapterId != null ? StubState.intOr(a, "chapterid", 0) == chapterId
                    : draftId != null && StubState.intOr(a, "draftid", 0) == draftId);
            if (!here) return StubState.Reply.err(404, "插图不存在");
            attachments.remove(attachId);
            return StubState.Reply.ok("已删除", done("attachId", attachId));
        });
    }
}
