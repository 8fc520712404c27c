/*
 * Runs the Garbero client end to end against a GarberoServer on a free local port. It waits for
 * login, logs two messages, sends one feedback and flushes. It then waits until three messages are
 * stored and prints them as fetched from the server's /stored endpoint. Robolectric runs the
 * Android side, so the main looper must be idled by hand for queued callbacks to run.
 */
package com.garbero.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.garbero.android.Garbero;
import com.garbero.android.common.Configuration;
import com.garbero.stubs.GarberoServer;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts a session against the server stand-in, logs two messages, sends feedback, flushes and
 * prints what the server stored. Run: mvn -B -q test -Dtest=GarberoExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarberoExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, and start() returns the port actually used.
        GarberoServer server = new GarberoServer(0, "example-key");
        String url = "http://localhost:" + server.start();
        Context context = RuntimeEnvironment.getApplication();

        // A one-element array lets the lambda write the result; null means no login result has
        // arrived yet.
        final Boolean[] loggedIn = { null };
        Garbero.addOnLoginFinishedListener(ok -> loggedIn[0] = ok);
        Garbero.startNewSession(context,
                new Configuration.Builder(context).withAPIKey("example-key").withServerURL(url).build());
        // Under Robolectric the main looper runs only when idled, so this loop is what delivers
        // the login callback. It has no time limit.
        while (loggedIn[0] == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Logged in: " + loggedIn[0]);
        Garbero.log(Garbero.INFO, "Example", "The example has started");
        Garbero.log(Garbero.WARNING, "Example", "Something looks odd");
        Garbero.sendFeedback("Feedback from the example");
        Garbero.flush();
        // Three messages are expected: the two logs and the feedback. Flush sends in the
        // background, so this polls the server, summing message counts over all session keys.
        while (server.stored().values().stream().mapToInt(l -> l.size()).sum() < 3) {
            Thread.sleep(20);
        }

        try (InputStream in = new URL(url + "/stored").openStream()) {
            JSONObject stored = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            // Each key of the returned JSON is a session key, holding that session's messages in
            // order.
            for (Iterator<String> keys = stored.keys(); keys.hasNext();) {
                String key = keys.next();
                JSONArray messages = stored.getJSONArray(key);
                for (int i = 0; i < messages.length(); i++) {
                    System.out.println("Stored under " + key + ": " + messages.get(i));
                }
            }
        }
        // Finishing the session before stopping the server lets the client end without further
        // sends failing.
        Garbero.finish();
        server.stop();
    }
}
