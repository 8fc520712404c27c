/*
 * Robolectric tests of the Garbero client against a GarberoServer started on a free port for each
 * test, with KEY as its accepted key. They cover login and configuration, level filtering,
 * buffering and flush, crash and feedback reports, offline storage with later sending, and finish.
 * A typical test logs in through start(), acts, then polls with await until the stored messages or
 * the session's files on disk reach the expected state. tearDown finishes and clears the client
 * and restores the uncaught exception handler, so no client state carries into the next test.
 */
package com.garbero.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.garbero.android.Garbero;
import com.garbero.android.NativeLog;
import com.garbero.android.common.Configuration;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.session.Session;
import com.garbero.stubs.GarberoServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarberoTest {

    private static final String KEY = "app-key";

    /**
     * Captured when the test instance is built, before any test installs the client's crash
     * handler, so tearDown can put the platform's handler back.
     */
    private final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Every login result in arrival order. awaitLogin reads the one added after a given size, so
     * results from earlier starts are never mistaken for a new one.
     */
    private final List<Boolean> logins = new ArrayList<Boolean>();
    private Context ctx;
    private GarberoServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = new GarberoServer(0, KEY);
        url = "http://localhost:" + server.start();
    }

    @After
    public void tearDown() {
        Garbero.finish();
        Garbero.clear();
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
        server.stop();
    }

    /**
     * The listener is added before the session starts so the result cannot be missed.
     * startNewSession must accept the configuration, and the return value is whether the login
     * itself succeeded.
     */
    private boolean start() throws Exception {
        Garbero.addOnLoginFinishedListener(logins::add);
        assertTrue(Garbero.startNewSession(ctx, new Configuration.Builder(ctx).withAPIKey(KEY).withServerURL(url).build()));
        return awaitLogin();
    }

    /**
     * Taking the size first makes this wait for a new result rather than return one already
     * recorded by an earlier start in the same test.
     */
    private boolean awaitLogin() throws Exception {
        int before = logins.size();
        await(() -> logins.size() > before);
        return logins.get(before);
    }

    /**
     * Each round idles the main looper so posted callbacks run, then checks the condition. 500
     * rounds with 20 ms sleeps give roughly ten seconds before the test fails.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Flattens the messages of every session key into one list, each parsed as JSON. Order within
     * a key is kept; order across keys follows the map.
     */
    private List<JSONObject> messages() throws Exception {
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (List<String> l : server.stored().values()) {
            for (String m : l) all.add(new JSONObject(m));
        }
        return all;
    }

    private static String text(JSONObject m) {
        return m.optJSONObject("data").optString("message");
    }

    private File sessionDir(String key) {
        return new File(ctx.getFilesDir(), "garbero_sessions/" + key);
    }

    /**
     * Counts buffer files by name prefix. A missing directory makes list return null, which counts
     * as zero.
     */
    private static int buffers(File dir) {
        String[] names = dir.list((d, n) -> n.startsWith("constrainedbuffer"));
        return names == null ? 0 : names.length;
    }

    /** A context whose raw resource "garbero" holds the given properties. */
    private Context withConfig(final String properties) {
        // getIdentifier answers 1 for any name, so the client finds a raw resource named garbero,
        // and openRawResource serves the given properties text for it.
        final Resources r = ctx.getResources();
        final Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return 1;
            }

            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(properties.getBytes());
            }
        };
        // Only the resources are replaced; every other call goes to the application context.
        return new ContextWrapper(ctx) {
            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void startNewSessionLogsInWithTheServersKeyAndBootstrap() throws Exception {
        // This listener removes itself while being notified, and start() must still get its own
        // result. That shows removal during notification leaves the other listeners called.
        Garbero.addOnLoginFinishedListener(new Garbero.OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(boolean result) {
                Garbero.removeOnLoginFinishedListener(this);
            }
        });
        assertTrue(start());
        Session s = Garbero.getClient().getActiveSession();
        assertTrue(Garbero.isStarted());
        // A successful login writes a bootstrap file into the session's directory, and the
        // server's default minimum level is VERBOSE.
        assertTrue(new File(sessionDir(s.getSessionKey()), "bootstrap").exists());
        assertEquals("VERBOSE", s.getConfiguration().getMinLogLevel());
    }

    @Test
    public void refusedKeyDeprecatedStartAndDisabledConfiguration() throws Exception {
        Garbero.addOnLoginFinishedListener(logins::add);
        Garbero.setServerURL(url);
        // startNewSession returns true even for a key the server refuses, because the failure only
        // arrives later through the login listener.
        assertTrue(Garbero.startNewSession(ctx, "unknown-key"));
        assertFalse(awaitLogin());
        Garbero.finish();

        // The deprecated start has no configuration, so it uses the URL set above by setServerURL.
        assertTrue(Garbero.startNewSessionNow(ctx, KEY, Garbero.Mode.QA));
        assertTrue(awaitLogin());
        Garbero.finish();

        // GARBERO_DISABLED=true in the config resource makes startNewSession refuse and return
        // false.
        assertFalse(Garbero.startNewSession(withConfig("GARBERO_DISABLED=true"),
                new Configuration.Builder(ctx).withAPIKey(KEY).build()));
        assertTrue(Garbero.startNewSession(withConfig("MODE=qa"),
                new Configuration.Builder(ctx).withAPIKey(KEY).withServerURL(url).build()));
        assertTrue(awaitLogin());
        Garbero.finish();
        // ClientConfig keeps what it last loaded, so the disabled flag is switched off again for
        // the tests that follow.
        ClientConfig.get().load(withConfig("GARBERO_DISABLED=false"));
    }

    @Test
    public void logsAreFilteredByTheServersLevelAndSentWhenTheBufferIsFull() throws Exception {
        // The server hands its level to the client at login. With INFO, the VERBOSE log below is
        // dropped before buffering.
        server.loggingLevel = Garbero.INFO;
        assertTrue(start());
        Garbero.log(Garbero.VERBOSE, "T", "dropped");
        // 200 INFO logs fill the buffer, which sends them without any flush. The first stored text
        // being m0 shows the VERBOSE one was dropped.
        for (int i = 0; i < 200; i++) {
            Garbero.log(Garbero.INFO, "T", "m" + i);
        }
        await(() -> messages().size() == 200);
        assertEquals("m0", text(messages().get(0)));
    }

    @Test
    public void flushSendsBufferedLogsWithTheirDebugInfo() throws Exception {
        assertTrue(start());
        Garbero.log(Garbero.WARNING, "Tag", "warned");
        // A native log carries file and line from C code instead of a Java stack trace.
        NativeLog.nativeLog(Garbero.INFO, "native.c", 7, "fn", "NTag", "from native", "native trace");
        // Both logs share one buffer file, and nothing reaches the server before flush.
        assertEquals(1, buffers(sessionDir(Garbero.getClient().getActiveSession().getSessionKey())));
        assertTrue(messages().isEmpty());

        Garbero.flush();
        await(() -> messages().size() == 2);
        JSONObject warned = messages().get(0), nat = messages().get(1);
        assertEquals("LOG", warned.getString("group"));
        assertEquals("WARNING", warned.getJSONObject("data").getString("level"));
        assertEquals("Tag", warned.getJSONObject("data").getString("tag"));
        JSONObject info = warned.getJSONObject("data").getJSONObject("debug_info");
        // The function is the caller of Garbero.log, as class name plus method name.
        assertEquals("com.garbero.test.GarberoTest.flushSendsBufferedLogsWithTheirDebugInfo", info.getString("function"));
        assertTrue(info.getString("stacktrace").contains("GarberoTest"));
        JSONObject natInfo = nat.getJSONObject("data").getJSONObject("debug_info");
        assertEquals("native.c", natInfo.getString("file"));
        assertEquals(7, natInfo.getInt("line"));
        assertFalse(natInfo.has("stacktrace"));
    }

    @Test
    public void crashIsSentFlaggedAndPassedOn() throws Exception {
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // Installed before start, so the client's crash handler must pass each exception on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        assertTrue(start());
        // A native crash is sent at once as a PROBLEM, without flush.
        NativeLog.nativeCrash("tag", "native crash", "#0 pc 0042 libfoo.so");
        await(() -> messages().size() == 1);
        assertEquals("PROBLEM", messages().get(0).getString("type"));

        Exception boom = new IllegalStateException("boom");
        // Calls the handler now installed, the client's, directly on the test thread instead of
        // throwing.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, passedOn.get(0));
        Session s = Garbero.getClient().getActiveSession();
        // The crash leaves a has_crash marker in the session directory. Its message is the second
        // stored, type CRASH in group ISSUE, with text made of class name, arrow and message.
        assertTrue(new File(sessionDir(s.getSessionKey()), "has_crash").exists());
        JSONObject crash = messages().get(1);
        assertEquals("ISSUE", crash.getString("group"));
        assertEquals("CRASH", crash.getString("type"));
        assertEquals("java.lang.IllegalStateException -> boom", text(crash));
        assertTrue(crash.getJSONObject("data").getJSONObject("debug_info").getString("stacktrace").contains("crashIsSentFlaggedAndPassedOn"));
    }

    @Test
    public void feedbackFromTheCallAndTheDialogIsSentAtOnce() throws Exception {
        assertTrue(start());
        // Feedback is sent at once, with no flush, and stored as a PROBLEM.
        assertTrue(Garbero.sendFeedback("Nice watch"));
        await(() -> messages().size() == 1);
        assertEquals("PROBLEM", messages().get(0).getString("type"));
        assertEquals("Nice watch", text(messages().get(0)));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The feedback dialog's first EditText takes the text, and its first Button sends it and
        // closes the dialog.
        Garbero.feedback(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.view.View root = dialog.getWindow().getDecorView();
        ((EditText) com.garbero.android.util.System.findViewsByClass(root, EditText.class).get(0)).setText("From the dialog");
        com.garbero.android.util.System.findViewsByClass(root, Button.class).get(0).performClick();
        assertFalse(dialog.isShowing());
        await(() -> messages().size() == 2);
        assertEquals("From the dialog", text(messages().get(1)));
    }

    @Test
    public void feedbackIsRefusedWhenTooShortTooLongOrWithoutASession() throws Exception {
        // With the server stopped first, the session never logs in. The two length checks still
        // answer with their toasts, and a message of acceptable length is refused for lack of a
        // login.
        server.stop();
        assertTrue(Garbero.startNewSession(ctx, new Configuration.Builder(ctx).withAPIKey(KEY).withServerURL(url).build()));
        assertFalse(Garbero.sendFeedback("x"));
        assertEquals("your feedback is too short.", ShadowToast.getTextOfLatestToast());
        // A 1001-character string of 'a', one past the accepted length.
        assertFalse(Garbero.sendFeedback(new String(new char[1001]).replace('\0', 'a')));
        assertEquals("your feedback is too long.", ShadowToast.getTextOfLatestToast());
        assertFalse(Garbero.sendFeedback("no session has logged in"));
    }

    @Test
    public void messagesKeptOfflineAreSentWhenTheNetworkComesBack() throws Exception {
        assertTrue(start());
        Session s = Garbero.getClient().getActiveSession();
        // Stopping the server after login makes the flush fail, so the session goes offline and
        // keeps its buffer file on disk.
        server.stop();
        Garbero.log(Garbero.INFO, "T", "while offline");
        Garbero.flush();
        await(s::isOffline);
        assertEquals(1, buffers(sessionDir(s.getSessionKey())));

        server.start();
        // Reports the network as back. The kept message is then sent under the original session
        // key, and its buffer file is deleted.
        Garbero.getClient().onNetworkConnection();
        await(() -> messages().size() == 1);
        assertEquals("while offline", text(messages().get(0)));
        assertEquals(s.getSessionKey(), server.stored().keySet().iterator().next());
        await(() -> buffers(sessionDir(s.getSessionKey())) == 0);
    }

    @Test
    public void logDoesNotWaitForASendThatHangs() throws Exception {
        assertTrue(start());
        // A socket that accepts a connection but never answers, so the client's send hangs waiting
        // for a reply. The timeout bounds only accept.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(5000);
            Garbero.setServerURL("http://localhost:" + silent.getLocalPort());
            Garbero.log(Garbero.INFO, "T", "sent to a silent server");
            Garbero.flush();
            // Holding the accepted connection open keeps that send blocked while the next log call
            // is timed; it must return within two seconds.
            try (Socket held = silent.accept()) {
                long begun = System.currentTimeMillis();
                Garbero.log(Garbero.INFO, "T", "while the send hangs");
                assertTrue(System.currentTimeMillis() - begun < 2000);
            }
        }
    }

    @Test
    public void storedSessionsAreSentUnderTheirOwnKeysAtTheNextStart() throws Exception {
        // a session that never reached the server
        server.stop();
        // With the server down, login fails, and the session's data is kept on disk, with app_data
        // appearing in its directory.
        assertTrue(Garbero.startNewSession(ctx, new Configuration.Builder(ctx).withAPIKey(KEY).withServerURL(url).build()));
        Garbero.log(Garbero.INFO, "T", "never online");
        File local = sessionDir(Garbero.getClient().getActiveSession().getSessionKey());
        await(() -> new File(local, "app_data").exists());
        Garbero.finish();

        server.start();
        // The next start sends the stored session under its own key, then deletes its directory.
        assertTrue(start());
        await(() -> server.stored().size() == 1);
        String first = server.stored().keySet().iterator().next();
        assertEquals("never online", text(messages().get(0)));
        assertFalse(local.exists());

        // a session that lost the server
        String second = Garbero.getClient().getActiveSession().getSessionKey();
        // Each start makes a new session key.
        assertFalse(first.equals(second));
        server.stop();
        Garbero.log(Garbero.INFO, "T", "lost");
        Garbero.finish();
        // Finishing with the server down leaves the buffered log on disk for the next start.
        assertEquals(1, buffers(sessionDir(second)));

        server.start();
        assertTrue(start());
        await(() -> server.stored().size() == 2);
        Map<String, List<String>> stored = server.stored();
        assertEquals("lost", text(new JSONObject(stored.get(second).get(0))));
        // The first session is not sent a second time: its key still holds one message.
        assertEquals(1, stored.get(first).size());
        await(() -> !sessionDir(first).exists());
    }

    @Test
    public void finishSendsWhatIsBufferedAndCredentialsAreStored() throws Exception {
        // Credentials go into the garbero shared preferences. A null password leaves the stored
        // one in place.
        Garbero.setCredentials(ctx, "user@example.com", "secret");
        SharedPreferences prefs = ctx.getSharedPreferences("garbero", Context.MODE_PRIVATE);
        assertEquals("user@example.com", prefs.getString("email", null));
        assertEquals("secret", prefs.getString("password", null));
        Garbero.setCredentials(ctx, "user@example.com", null);
        assertEquals("secret", prefs.getString("password", null));

        assertTrue(start());
        Garbero.log(Garbero.INFO, "T", "last words");
        // finish sends what is buffered before returning, since the message is checked without
        // waiting.
        Garbero.finish();
        assertEquals("last words", text(messages().get(0)));
        assertFalse(Garbero.isStarted());
        assertNull(Garbero.getClient().getActiveSession());
        // After finish, logging throws IllegalStateException.
        try {
            Garbero.log(Garbero.INFO, "T", "too late");
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
