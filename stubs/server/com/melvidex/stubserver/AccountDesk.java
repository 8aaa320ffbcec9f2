// Part of the stand-in server (tests and local runs only): the account desk. Registration with a
// slider captcha and an emailed code, password recovery, email verification, account security
// (email and password changes), profile edits, avatar upload and feedback. Accounts themselves
// live in StubState; this desk keeps the pending captchas, codes, tickets and grants. Codes that
// the real server would mail are printed to stdout and kept in mailLog() instead.
package com.melvidex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class AccountDesk {
    static final int SLIDER_WIDTH = 300;
    static final int SLIDER_HEIGHT = 160;
    static final int SLIDER_PIECE = 50;
    /** How far (in challenge units) the dropped piece may be from the hole. */
    static final int SLIDER_TOLERANCE = 4;
    static final int MIN_TRACE_POINTS = 3;
    static final long MIN_TRACE_MILLIS = 150;
    static final long SLIDER_TTL_MS = 120_000L;
    static final long TICKET_TTL_MS = 300_000L;
    static final long CODE_TTL_MS = 600_000L;
    static final long GRANT_TTL_MS = 600_000L;
    static final int RESEND_AFTER_S = 60;
    static final int MAX_CODE_TRIES = 5;
    static final long SIGNATURE_SKEW_MS = 5 * 60_000L;
    static final long MAX_AVATAR_BYTES = 2L * 1024 * 1024;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    /** One mailed code: a pending thing the user proves by typing it back. */
    private static final class Code {
        String id;
        Integer uid;
        String email;
        String code;
        String action;
        String target;
        long expiresAt;
        int tries;
    }

    private static final class Slider {
        int x;
        long expiresAt;
    }

    private static final class Grant {
        int uid;
        String email;
        long expiresAt;
    }

    private final StubState state;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Slider> sliders = new HashMap<>();
    private final Map<String, Grant> sliderTickets = new HashMap<>();
    private final Map<String, Code> registrationCodes = new HashMap<>();   // by email
    private final Map<String, Code> recoveryChallenges = new HashMap<>();  // by challengeId
    private final Map<String, Grant> resetTokens = new HashMap<>();
    private final Map<Integer, Code> verificationCodes = new HashMap<>();  // by uid
    private final Map<String, Code> securityChallenges = new HashMap<>();  // by challengeId
    private final Map<String, Grant> passwordGrants = new HashMap<>();
    private final Map<String, Long> lastMailAt = new HashMap<>();          // purpose|address
    private final Set<String> signatureNonces = new HashSet<>();
    private final List<String[]> mailLog = new ArrayList<>();              // to, purpose, code
    private final List<JsonObject> feedback = new ArrayList<>();
    private String lastSliderId;
    private long nextReportId = 1;

    AccountDesk(StubState state) {
        this.state = state;
        state.onReset(this::clear);
    }

    synchronized void clear() {
        sliders.clear(); sliderTickets.clear(); registrationCodes.clear(); recoveryChallenges.clear();
        resetTokens.clear(); verificationCodes.clear(); securityChallenges.clear(); passwordGrants.clear();
        lastMailAt.clear(); signatureNonces.clear(); mailLog.clear(); feedback.clear();
        lastSliderId = null;
        nextReportId = 1;
    }

    // ------------------------------------------------------------------ for tests

    /** Every code "mailed" so far, as {to, purpose, code}. */
    synchronized List<String[]> mailLog() { return new ArrayList<>(mailLog); }

    /** Where the hole of the last slider drawn is (its x), as a person would see it. */
    synchronized int lastSliderAnswer() {
        Slider s = lastSliderId == null ? null : sliders.get(lastSliderId);
        if (s == null) throw new IllegalStateException("no slider captcha pending");
        return s.x;
    }

    synchronized List<JsonObject> feedback() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : feedback) out.add(f.deepCopy());
        return out;
    }

    // ------------------------------------------------------------------ helpers

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String lower(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

    private static boolean isEmail(String s) { return s != null && EMAIL.matcher(s.trim()).matches(); }

    /** "Mails" a fresh six-digit code: stdout and the mail log, never the reply. */
    private Code mail(String to, String purpose) {
        Code c = new Code();
        c.id = UUID.randomUUID().toString();
        c.email = lower(to);
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.expiresAt = System.currentTimeMillis() + CODE_TTL_MS;
        mailLog.add(new String[] {c.email, purpose, c.code});
        lastMailAt.put(purpose + "|" + c.email, System.currentTimeMillis());
        System.out.println("[stand-in mail] to=" + c.email + " purpose=" + purpose + " code=" + c.code);
        return c;
    }

    /** Null when a code for this purpose and address may be sent now, else the refusal. */
    private StubState.Reply tooSoon(String purpose, String to) {
        Long at = lastMailAt.get(purpose + "|" + lower(to));
        if (at != null && System.currentTimeMillis() - at < RESEND_AFTER_S * 1000L) {
            return StubState.Reply.err(429, "验证码发送过于频繁，请稍后再试");
        }
        return null;
    }

    /** Checks a typed code; wrong codes count, and too many wrong ones void the code. */
    private static String checkCode(Code c, String typed) {
        if (c == null || c.expiresAt < System.currentTimeMillis()) return "验证码已过期，请重新获取";
        if (c.tries >= MAX_CODE_TRIES) return "验证码错误次数过多，请重新获取";
        if (!c.code.equals(typed == null ? "" : typed.trim())) {
            c.tries++;
            return "验证码错误";
        }
        return null;
    }

    private static JsonObject codeTimes() {
        JsonObject d = new JsonObject();
        d.addProperty("expiresIn", CODE_TTL_MS / 1000);
        d.addProperty("resendAfter", RESEND_AFTER_S);
        return d;
    }

    /**
     * The app signs registration and recovery calls (and avatar uploads) in
     * AppUploadSignatureInterceptor: HMAC-SHA256 over "BNUP2A|BNUP2, method, path, query, timestamp,
     * nonce[, token]" with a secret the stand-in does not hold. So it checks what it can: the three
     * headers are there and well formed, the timestamp is within five minutes and a nonce is never
     * used twice.
     */
    private StubState.Reply checkSignature(StubDispatcher.Req r) {
        String ts = r.header("X-App-Upload-Timestamp");
        String nonce = r.header("X-App-Upload-Nonce");
        String sig = r.header("X-App-Upload-Signature");
        if (ts == null || nonce == null || sig == null) return StubState.Reply.err(403, "请求签名缺失");
        if (!ts.matches("\\d{1,15}") || Math.abs(System.currentTimeMillis() - Long.parseLong(ts)) > SIGNATURE_SKEW_MS) {
            return StubState.Reply.err(403, "请求已过期，请校准设备时间");
        }
        if (!nonce.matches("[0-9a-f]{32}") || !sig.matches("[0-9a-f]{64}")) return StubState.Reply.err(403, "请求签名无效");
        if (!signatureNonces.add(nonce)) return StubState.Reply.err(403, "重复的请求");
        return null;
    }

    // ------------------------------------------------------------------ registration

    synchronized StubState.Reply sliderCreate(StubDispatcher.Req r) throws IOException {
        StubState.Reply bad = checkSignature(r);
        if (bad != null) return bad;
        long now = System.currentTimeMillis();
        sliders.values().removeIf(s -> s.expiresAt < now);
        Slider s = new Slider();
        s.x = SLIDER_PIECE + random.nextInt(SLIDER_WIDTH - 2 * SLIDER_PIECE - 10);
        int y = 10 + random.nextInt(SLIDER_HEIGHT - SLIDER_PIECE - 20);
        s.expiresAt = now + SLIDER_TTL_MS;
        String id = UUID.randomUUID().toString();
        sliders.put(id, s);
        lastSliderId = id;

        BufferedImage bg = new BufferedImage(SLIDER_WIDTH, SLIDER_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(random.nextInt(0xffffff)), SLIDER_WIDTH, SLIDER_HEIGHT,
            new Color(random.nextInt(0xffffff))));
        g.fillRect(0, 0, SLIDER_WIDTH, SLIDER_HEIGHT);
        for (int i = 0; i < 12; i++) {
            g.setColor(new Color(random.nextInt(0xffffff) | 0x60000000, true));
            int d = 12 + random.nextInt(40);
            g.fillOval(random.nextInt(SLIDER_WIDTH), random.nextInt(SLIDER_HEIGHT), d, d);
        }
        g.dispose();
        RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0, SLIDER_PIECE, SLIDER_PIECE, 14, 14);
        BufferedImage piece = new BufferedImage(SLIDER_PIECE, SLIDER_PIECE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D p = piece.createGraphics();
        p.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        p.setClip(shape);
        p.drawImage(bg, -s.x, -y, null);
        p.setClip(null);
        p.setColor(Color.WHITE);
        p.draw(new RoundRectangle2D.Float(0.5f, 0.5f, SLIDER_PIECE - 1, SLIDER_PIECE - 1, 14, 14));
        p.dispose();
        Graphics2D h = bg.createGraphics();
        h.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        h.translate(s.x, y);
        h.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.65f));
        h.setColor(Color.BLACK);
        h.fill(shape);
        h.dispose();

        JsonObject d = new JsonObject();
        d.addProperty("captchaId", id);
        d.addProperty("bg", png(bg));
        d.addProperty("piece", png(piece));
        d.addProperty("y", y);
        d.addProperty("bgWidth", SLIDER_WIDTH);
        d.addProperty("bgHeight", SLIDER_HEIGHT);
        d.addProperty("pieceSize", SLIDER_PIECE);
        d.addProperty("expiresIn", SLIDER_TTL_MS / 1000);
        return StubState.Reply.ok(d);
    }

    private static String png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * A captcha is good for one try. The piece must land within SLIDER_TOLERANCE of the hole, and
     * the drag trace must look like a drag: at least three points over at least 150 ms, time never
     * going back, ending where the piece was dropped.
     */
    synchronized StubState.Reply sliderVerify(StubDispatcher.Req r) {
        StubState.Reply bad = checkSignature(r);
        if (bad != null) return bad;
        Slider s = sliders.remove(StubState.strOr(r.body, "captchaId", ""));
        if (s == null || s.expiresAt < System.currentTimeMillis()) return StubState.Reply.err(400, "安全验证已过期，请重新获取");
        String email = lower(StubState.strOr(r.body, "email", ""));
        if (!isEmail(email)) return StubState.Reply.err(400, "邮箱格式不正确");
        int x = StubState.intOr(r.body, "x", -1);
        JsonArray trace = StubState.arr(r.body, "trace");
        if (trace.size() < MIN_TRACE_POINTS) return StubState.Reply.err(400, "安全验证未通过，请按住滑块拖动");
        long first = -1;
        long prev = -1;
        int lastX = -1;
        for (JsonElement e : trace) {
            JsonObject pt = e.getAsJsonObject();
            long t = StubState.longOr(pt, "t", -1);
            if (t < 0 || t < prev) return StubState.Reply.err(400, "安全验证未通过，请重试");
            if (first < 0) first = t;
            prev = t;
            lastX = StubState.intOr(pt, "x", -1);
        }
        if (prev - first < MIN_TRACE_MILLIS || lastX != x) return StubState.Reply.err(400, "安全验证未通过，请重试");
        if (Math.abs(x - s.x) > SLIDER_TOLERANCE) return StubState.Reply.err(400, "拼图位置不正确，请重试");
        Grant g = new Grant();
        g.email = email;
        g.expiresAt = System.currentTimeMillis() + TICKET_TTL_MS;
        String ticket = token();
        sliderTickets.put(ticket, g);
        JsonObject d = new JsonObject();
        d.addProperty("ticket", ticket);
        return StubState.Reply.ok(d);
    }

    /** Needs a slider ticket issued for the same address; the ticket is used up. */
    synchronized StubState.Reply registrationCodeSend(StubDispatcher.Req r) {
        StubState.Reply bad = checkSignature(r);
        if (bad != null) return bad;
        String email = lower(StubState.strOr(r.body, "email", ""));
        Grant ticket = sliderTickets.remove(StubState.strOr(r.body, "sliderTicket", ""));
        if (ticket == null || ticket.expiresAt < System.currentTimeMillis() || !ticket.email.equals(email)) {
            return StubState.Reply.err(400, "请先完成安全验证");
        }
        if (state.uidByAccount(email) != null) return StubState.Reply.err(400, "该邮箱已被注册");
        StubState.Reply wait = tooSoon("register", email);
        if (wait != null) return wait;
        registrationCodes.put(email, mail(email, "register"));
        return StubState.Reply.ok("验证码已发送", codeTimes());
    }

    synchronized StubState.Reply register(StubDispatcher.Req r) {
        StubState.Reply bad = checkSignature(r);
        if (bad != null) return bad;
        JsonObject b = r.body;
        String uname = StubState.strOr(b, "uname", "").trim();
        String name = StubState.strOr(b, "name", "").trim();
        String pass = StubState.strOr(b, "pass", "");
        String email = lower(StubState.strOr(b, "email", ""));
        if (uname.length() < 2 || uname.length() > 20 || uname.contains("@")) return StubState.Reply.err(400, "用户名需为 2-20 位且不含 @");
        if (name.isEmpty() || name.length() > 20) return StubState.Reply.err(400, "昵称需为 1-20 位");
        if (pass.length() < 6 || pass.length() > 32) return StubState.Reply.err(400, "密码长度需为 6-32 位");
        if (!isEmail(email)) return StubState.Reply.err(400, "邮箱格式不正确");
        if (StubState.strOr(b, "deviceId", "").isBlank()) return StubState.Reply.err(400, "缺少设备标识");
        Code code = registrationCodes.get(email);
        String wrong = checkCode(code, StubState.strOr(b, "emailCode", ""));
        if (wrong != null) return StubState.Reply.err(400, wrong);
        if (state.uidByAccount(uname) != null) return StubState.Reply.err(400, "用户名已被使用");
        if (state.uidByAccount(email) != null) return StubState.Reply.err(400, "该邮箱已被注册");
        registrationCodes.remove(email);
        JsonObject u = new JsonObject();
        u.addProperty("uname", uname);
        u.addProperty("password", pass);
        u.addProperty("name", name);
        u.addProperty("groupid", 3);
        u.addProperty("email", email);
        u.addProperty("verify", 1);
        u.addProperty("sex", 0);
        u.addProperty("regdate", System.currentTimeMillis() / 1000);
        u.addProperty("score", 0);
        u.addProperty("experience", 0);
        u.addProperty("egold", 0);
        u.addProperty("esilver", 0);
        u.addProperty("isvip", 0);
        u.addProperty("viplevel", 0);
        u.addProperty("sign", "");
        u.addProperty("intro", "");
        u.addProperty("avatar", 0);
        u.addProperty("avatarUrl", "");
        u.addProperty("level", "");
        u.addProperty("device", StubState.strOr(b, "deviceId", ""));
        int uid = state.createUser(u);
        JsonObject d = new JsonObject();
        d.addProperty("token", state.issueToken(uname));
        System.out.println("[stand-in] registered uid=" + uid + " uname=" + uname);
        return StubState.Reply.ok("注册成功", d);
    }

    // ------------------------------------------------------------------ password recovery

    synchronized StubState.Reply recoverySend(StubDispatcher.Req r) {
        StubState.Reply bad = checkSignature(r);
        if (bad != null) return bad;
        String email = lower(StubState.strOr(r.body, "email", ""));
        if (!isEmail(email)) return StubState.Reply.err(400, "请输入正确的邮箱地址");
        Integer uid = state.uidByAccount(email);
        if (uid == null) return StubState.Reply.err(400, "该邮箱未绑定任何账号");
        StubState.Reply wait = tooSoon("recovery", email);
        if (wait != null) return wait;
        recoveryChallenges.values().removeIf(c -> c.uid.equals(uid));
        Code c = mail(email, "recovery");
        c.uid = uid;
        recoveryChallenges.put(c.id, c);
        JsonObject d = new JsonObject();
        d.addProperty("challengeId", c.id);
        d.addProperty("expiresIn", CODE_TTL_MS / 1000);
        d.addProperty("resendAfter", RESEND_AFTER_S);
        return StubState.Reply.ok("验证码已发送", d);
    }

    synchronized StubState.Reply recoveryVerify(StubDispatcher.Req r) {
        StubState.Reply bad = checkSignature(r);
        if (bad != null) return bad;
        Code c = recoveryChallenges.get(StubState.strOr(r.body, "challengeId", ""));
        if (c == null || !c.email.equals(lower(StubState.strOr(r.body, "email", "")))) {
            return StubState.Reply.err(400, "验证已失效，请重新获取验证码");
        }
        String wrong = checkCode(c, StubState.strOr(r.body, "code", ""));
        if (wrong != null) return StubState.Reply.err(400, wrong);
        recoveryChallenges.remove(c.id);
        Grant g = new Grant();
        g.uid = c.uid;
        g.expiresAt = System.currentTimeMillis() + GRANT_TTL_MS;
        String token = token();
        resetTokens.put(token, g);
        JsonObject d = new JsonObject();
        d.addProperty("resetToken", token);
        d.addProperty("expiresIn", GRANT_TTL_MS / 1000);
        return StubState.Reply.ok(d);
    }

    synchronized StubState.Reply recoveryConfirm(StubDispatcher.Req r) {
        StubState.Reply bad = checkSignature(r);
        if (bad != null) return bad;
        Grant g = resetTokens.get(StubState.strOr(r.body, "resetToken", ""));
        if (g == null || g.expiresAt < System.currentTimeMillis()) return StubState.Reply.err(400, "重设授权已失效，请重新验证邮箱");
        StubState.Reply weak = checkNewPassword(r.body);
        if (weak != null) return weak;
        resetTokens.remove(StubState.strOr(r.body, "resetToken", ""));
        setPassword(g.uid, StubState.strOr(r.body, "newPassword", ""));
        return StubState.Reply.ok("密码已重设，请使用新密码登录", JsonNull.INSTANCE);
    }

    private static StubState.Reply checkNewPassword(JsonObject b) {
        String pass = StubState.strOr(b, "newPassword", "");
        if (pass.length() < 6 || pass.length() > 32) return StubState.Reply.err(400, "密码长度需为 6-32 位");
        if (!pass.equals(StubState.strOr(b, "confirmPassword", ""))) return StubState.Reply.err(400, "两次输入的密码不一致");
        return null;
    }

    /** A new password ends every session of the account. */
    private void setPassword(int uid, String pass) {
        synchronized (state) {
            state.account(uid).addProperty("password", pass);
            state.revokeTokens(uid);
        }
    }

    // ------------------------------------------------------------------ email verification

    private static boolean verified(JsonObject u) { return (StubState.intOr(u, "verify", 0) & 1) == 1; }

    synchronized StubState.Reply verificationSend(int uid) {
        String email;
        boolean done;
        synchronized (state) {
            JsonObject u = state.account(uid);
            email = lower(StubState.strOr(u, "email", ""));
            done = verified(u);
        }
        if (email.isEmpty()) return StubState.Reply.err(400, "账号尚未填写邮箱");
        if (done) return StubState.Reply.err(400, "邮箱已认证");
        StubState.Reply wait = tooSoon("verify", email);
        if (wait != null) return wait;
        Code c = mail(email, "verify");
        c.uid = uid;
        verificationCodes.put(uid, c);
        return StubState.Reply.ok("验证码已发送", codeTimes());
    }

    synchronized StubState.Reply verificationConfirm(int uid, JsonObject body) {
        Code c = verificationCodes.get(uid);
        String wrong = checkCode(c, StubState.strOr(body, "code", ""));
        if (wrong != null) return StubState.Reply.err(400, wrong);
        verificationCodes.remove(uid);
        synchronized (state) {
            JsonObject u = state.account(uid);
            if (!c.email.equals(lower(StubState.strOr(u, "email", "")))) return StubState.Reply.err(400, "邮箱已变更，请重新获取验证码");
            u.addProperty("verify", StubState.intOr(u, "verify", 0) | 1);
        }
        return StubState.Reply.ok("邮箱认证成功", JsonNull.INSTANCE);
    }

    // ------------------------------------------------------------------ account security

    synchronized StubState.Reply securityStatus(int uid) {
        JsonObject d = new JsonObject();
        synchronized (state) {
            JsonObject u = state.account(uid);
            d.addProperty("email", StubState.strOr(u, "email", ""));
            d.addProperty("emailVerified", verified(u));
        }
        d.addProperty("available", true);
        d.addProperty("emailFlowVersion", 3);
        return StubState.Reply.ok(d);
    }

    /**
     * Starts verify_email (the bound, unverified address), change_email (only while unverified; the
     * code goes to the new address), unbind_email (a verified address) or change_password (needs a
     * verified address). Always asks for the current password.
     */
    synchronized StubState.Reply securityBegin(int uid, JsonObject b) {
        String action = StubState.strOr(b, "action", "");
        String target = lower(StubState.strOr(b, "target", ""));
        String email;
        boolean isVerified;
        synchronized (state) {
            JsonObject u = state.account(uid);
            if (!StubState.strOr(u, "password", "\u0000").equals(StubState.strOr(b, "password", ""))) {
                return StubState.Reply.err(400, "当前密码不正确");
            }
            email = lower(StubState.strOr(u, "email", ""));
            isVerified = verified(u);
        }
        boolean toNew = false;
        switch (action) {
            case "verify_email":
                if (email.isEmpty() || isVerified || !target.equals(email)) return StubState.Reply.err(400, "该邮箱无需验证");
                break;
            case "change_email":
                if (isVerified) return StubState.Reply.err(400, "请先解绑已验证的邮箱");
                if (!isEmail(target) || target.equals(email)) return StubState.Reply.err(400, "请输入新的邮箱地址");
                Integer owner = state.uidByAccount(target);
                if (owner != null && owner != uid) return StubState.Reply.err(400, "该邮箱已被其他账号使用");
                toNew = true;
                break;
            case "unbind_email":
                if (!isVerified || !target.equals(email)) return StubState.Reply.err(400, "当前没有可解绑的已验证邮箱");
                break;
            case "change_password":
                if (!isVerified) return StubState.Reply.err(400, "请先验证绑定邮箱");
                break;
            default:
                return StubState.Reply.err(400, "不支持的操作");
        }
        String to = toNew ? target : email;
        StubState.Reply wait = tooSoon(action, to);
        if (wait != null) return wait;
        securityChallenges.values().removeIf(c -> c.uid == uid);
        Code c = mail(to, action);
        c.uid = uid;
        c.action = action;
        c.target = toNew ? target : email;
        securityChallenges.put(c.id, c);
        JsonObject d = new JsonObject();
        d.addProperty("challengeId", c.id);
        d.addProperty("oldEmailRequired", !toNew);
        d.addProperty("newEmailRequired", toNew);
        d.addProperty("oldEmail", email);
        if (toNew) d.addProperty("newEmail", target);
        d.addProperty("resendAfter", RESEND_AFTER_S);
        d.addProperty("expiresIn", CODE_TTL_MS / 1000);
        return StubState.Reply.ok("验证码已发送", d);
    }

    /** The challenge of this user and action, with the code it asked for checked. */
    private Object challengeFor(int uid, JsonObject b, String action) {
        Code c = securityChallenges.get(StubState.strOr(b, "challengeId", ""));
        if (c == null || c.uid != uid || !c.action.equals(action)) return "验证已失效，请重新发送验证码";
        boolean toNew = "change_email".equals(action);
        String typed = StubState.strOr(b, toNew ? "newEmailCode" : "oldEmailCode", "");
        String wrong = checkCode(c, typed);
        if (wrong != null) return wrong;
        securityChallenges.remove(c.id);
        return c;
    }

    synchronized StubState.Reply securityConfirm(int uid, JsonObject b) {
        String action = StubState.strOr(b, "action", "");
        if ("change_password".equals(action)) return StubState.Reply.err(400, "不支持的操作");
        Object found = challengeFor(uid, b, action);
        if (found instanceof String) return StubState.Reply.err(400, (String) found);
        Code c = (Code) found;
        synchronized (state) {
            JsonObject u = state.account(uid);
            int flags = StubState.intOr(u, "verify", 0);
            if ("unbind_email".equals(action)) {
                u.addProperty("verify", flags & ~1);
            } else {
                if ("change_email".equals(action)) u.addProperty("email", c.target);
                u.addProperty("verify", flags | 1);
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("requireLogin", false);
        return StubState.Reply.ok(d);
    }

    synchronized StubState.Reply passwordVerify(int uid, JsonObject b) {
        synchronized (state) {
            if (!StubState.strOr(state.account(uid), "password", "\u0000").equals(StubState.strOr(b, "password", ""))) {
                return StubState.Reply.err(400, "当前密码不正确");
            }
        }
        Object found = challengeFor(uid, b, "change_password");
        if (found instanceof String) return StubState.Reply.err(400, (String) found);
        Grant g = new Grant();
        g.uid = uid;
        g.expiresAt = System.currentTimeMillis() + GRANT_TTL_MS;
        String token = token();
        passwordGrants.put(token, g);
        JsonObject d = new JsonObject();
        d.addProperty("verificationToken", token);
        d.addProperty("expiresIn", GRANT_TTL_MS / 1000);
        return StubState.Reply.ok(d);
    }

    synchronized StubState.Reply passwordConfirm(int uid, JsonObject b) {
        String token = StubState.strOr(b, "verificationToken", "");
        Grant g = passwordGrants.get(token);
        if (g == null || g.uid != uid || g.expiresAt < System.currentTimeMillis()) {
            return StubState.Reply.err(400, "修改授权已失效，请重新验证");
        }
        StubState.Reply weak = checkNewPassword(b);
        if (weak != null) return weak;
        passwordGrants.remove(token);
        setPassword(uid, StubState.strOr(b, "newPassword", ""));
        JsonObject d = new JsonObject();
        d.addProperty("requireLogin", true);
        return StubState.Reply.ok("密码已修改", d);
    }

    // ------------------------------------------------------------------ profile, avatar, feedback

    /** The limits of UserProfileFormValidator; every field is replaced. */
    synchronized StubState.Reply profileUpdate(int uid, JsonObject b) {
        String name = StubState.strOr(b, "name", "").trim();
        int sex = StubState.intOr(b, "sex", -1);
        String qq = StubState.strOr(b, "qq", "").trim();
        String url = StubState.strOr(b, "url", "").trim();
        String sign = StubState.strOr(b, "sign", "").trim();
        String intro = StubState.strOr(b, "intro", "").trim();
        if (name.isEmpty() || name.length() > 20) return StubState.Reply.err(400, "昵称需为 1-20 个字符");
        if (sex < 0 || sex > 2) return StubState.Reply.err(400, "请选择性别");
        if (qq.length() > 15 || url.length() > 100 || sign.length() > 200 || intro.length() > 1000) {
            return StubState.Reply.err(400, "资料内容过长");
        }
        synchronized (state) {
            JsonObject u = state.account(uid);
            u.addProperty("name", name);
            u.addProperty("sex", sex);
            u.addProperty("qq", qq);
            u.addProperty("url", url);
            u.addProperty("sign", sign);
            u.addProperty("intro", intro);
            return StubState.Reply.ok("资料已更新", state.userJson(uid, true));
        }
    }

    /** Multipart part "avatar" (signed upload); each upload bumps the avatar revision. */
    synchronized StubState.Reply avatarUpload(StubDispatcher.Req r) {
        StubState.Reply bad = checkSignature(r);
        if (bad != null) return bad;
        String[] file = null;
        for (String[] f : r.files) if ("avatar".equals(f[0])) file = f;
        if (file == null) return StubState.Reply.err(400, "请选择头像图片");
        long size = Long.parseLong(file[2]);
        if (size <= 0 || size > MAX_AVATAR_BYTES) return StubState.Reply.err(400, "头像图片需小于 2MB");
        int uid = r.uid;
        JsonObject d = new JsonObject();
        synchronized (state) {
            JsonObject u = state.account(uid);
            int revision = StubState.intOr(u, "avatar", 0) + 1;
            u.addProperty("avatar", revision);
            u.addProperty("avatarUrl", "{stub}/img/avatar-" + uid + "-" + revision + ".jpg");
            d.addProperty("avatar", revision);
            d.addProperty("avatarUrl", state.url(u.get("avatarUrl").getAsString()));
        }
        return StubState.Reply.ok("头像已更新", d);
    }

    synchronized StubState.Reply feedbackSubmit(int uid, JsonObject b) {
        String title = StubState.strOr(b, "title", "").trim();
        String content = StubState.strOr(b, "content", "").trim();
        int sort = StubState.intOr(b, "reportSort", 0);
        if (title.isEmpty()) return StubState.Reply.err(400, "请输入标题");
        if (content.isEmpty()) return StubState.Reply.err(400, "请输入内容");
        if (sort <= 0) return StubState.Reply.err(400, "请选择反馈分类");
        JsonObject f = new JsonObject();
        long id = nextReportId++;
        f.addProperty("reportId", id);
        f.addProperty("uid", uid);
        f.addProperty("reportSort", sort);
        f.addProperty("reportType", StubState.intOr(b, "reportType", 0));
        f.addProperty("title", title);
        f.addProperty("content", content);
        f.addProperty("time", System.currentTimeMillis() / 1000);
        feedback.add(f);
        JsonObject d = new JsonObject();
        d.addProperty("reportId", id);
        return StubState.Reply.ok("反馈已提交，感谢您的支持", d);
    }
}
