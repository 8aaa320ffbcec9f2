// Stand-in for the app's real server (the novel backend), for tests and local runs: serves the
// app's /phone/api/ endpoints and sockets on 127.0.0.1 from in-memory state seeded by seed.json.
package com.melvidex.stubserver;

import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Usage in tests:
 * <pre>
 *   StandInServer server = StandInServer.start(0);
 *   System.setProperty("bilinovel.baseUrl", server.baseUrl());
 *   ...
 *   server.close();
 * </pre>
 * System properties: {@code stub.port} (main only, default 0 = any free port) and {@code stub.seed}
 * (default {@code stubs/server/seed.json}, relative to the working directory).
 */
public final class StandInServer implements Closeable {
    public static final String SEED_PROPERTY = "stub.seed";
    public static final String PORT_PROPERTY = "stub.port";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    private final MockWebServer web;
    private final StubState state;
    private final StubDispatcher dispatcher;

    private StandInServer(MockWebServer web, StubState state, StubDispatcher dispatcher) {
        this.web = web;
        this.state = state;
        this.dispatcher = dispatcher;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the seed named by stub.seed. */
    public static StandInServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty(SEED_PROPERTY, DEFAULT_SEED)));
    }

    public static StandInServer start(int port, Path seed) throws IOException {
        StubState state = new StubState(seed);
        StubDispatcher dispatcher = new StubDispatcher(state);
        MockWebServer web = new MockWebServer();
        web.setDispatcher(dispatcher);
        // MockWebServer keeps every request for takeRequest(); drop them so a long run stays small.
        dispatcher.setAfterRequest(() -> {
            try {
                while (web.takeRequest(0, TimeUnit.NANOSECONDS) != null) {
                    // discard
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        web.start(InetAddress.getByName("127.0.0.1"), port);
        state.setStubOrigin("http://127.0.0.1:" + web.getPort() + StubDispatcher.STUB.substring(0, StubDispatcher.STUB.length() - 1));
        return new StandInServer(web, state, dispatcher);
    }

    /** The value for the app's bilinovel.baseUrl: http://127.0.0.1:PORT/phone/api/ */
    public String baseUrl() { return "http://127.0.0.1:" + web.getPort() + StubDispatcher.PREFIX; }

    public String chatUrl() { return "ws://127.0.0.1:" + web.getPort() + StubDispatcher.CHAT_PATH; }

    public StubState state() { return state; }

    /** The last 1000 requests as "METHOD /path". */
    public List<String> requestLog() { return dispatcher.requestLog(); }

    // Switches for tests.

    /** Announces a newer version in version/check, the changelog and the startup announcement. */
    public void setLatestVersion(String versionName, int versionCode, String updateContent) {
        state.setLatestVersion(versionName, versionCode, updateContent);
    }

    /** When on, clients older than the latest version (or not saying theirs) get code 501 on every non-version call. */
    public void setUpdateRequired(boolean required) { state.setUpdateRequired(required); }

    public void setRegistrationOpen(boolean open) { state.setRegistrationOpen(open); }

    /** A valid token for a seeded user, without the login round trip. */
    public String tokenFor(String uname) { return state.issueToken(uname); }

    public long pushNotification(int uid, JsonObject fields) { return state.pushNotification(uid, fields); }

    /** Gives a seeded chapter other text (a long chapter, say); its images stay. */
    public void setChapterText(int articleId, int chapterId, String text) { state.setChapterText(articleId, chapterId, text); }

    /** Same as the ad network calling /phone/api/stub/ads/ssv?customData=... */
    public boolean verifyReward(String customData) { return state.verifyReward(customData).code == 200; }

    /** Codes the stand-in has "mailed" (also printed to stdout), oldest first, as {to, purpose, code}. */
    public List<String[]> mailedCodes() { return dispatcher.account.mailLog(); }

    /** The last code mailed to this address. */
    public String lastMailedCode(String email) {
        List<String[]> log = mailedCodes();
        for (int i = log.size() - 1; i >= 0; i--) if (log.get(i)[0].equalsIgnoreCase(email.trim())) return log.get(i)[2];
        throw new IllegalStateException("nothing mailed to " + email);
    }

    /** The x of the hole in the last registration slider drawn. */
    public int sliderAnswer() { return dispatcher.account.lastSliderAnswer(); }

    /** Feedback reports stored by feedback/submit. */
    public List<JsonObject> feedbackReports() { return dispatcher.account.feedback(); }

    /** Forgets tokens, shelves, rewards and counters and rereads the seed. */
    public void reset() throws IOException { state.reset(); }

    @Override
    public void close() throws IOException {
        dispatcher.closeSockets();
        web.shutdown();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty(PORT_PROPERTY, "0"));
        StandInServer server = start(port);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.close();
            } catch (IOException ignored) {
                // exiting anyway
            }
            stopped.countDown();
        }));
        System.out.println(server.baseUrl());
        System.out.flush();
        stopped.await();
    }
}
