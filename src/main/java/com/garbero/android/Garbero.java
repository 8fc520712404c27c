package com.garbero.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.util.Common;
import com.garbero.android.variant.Version;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry point of the library. It serves the purpose of collecting user
 * feedback, tracking and reporting crashes and uncaught exceptions and
 * sending log messages to a remote logging service.
 */
public final class Garbero {

    /**
     * The current client.
     */
    private static Client client;

    private static final String GARBERO_PACKAGE_NAME = "com.garbero.android";

    // log groups
    public static final String ISSUE = "ISSUE";
    public static final String PROBLEM = "PROBLEM";
    public static final String CRASH = "CRASH";
    public static final String CONDITION = "CONDITION";
    public static final String LOG = "LOG";

    // log levels

    public static final String VERBOSE = "VERBOSE";
    public static final String INFO = "INFO";
    public static final String WARNING = "WARNING";
    public static final String ERROR = "ERROR";
    public static final String FATAL = "FATAL";
    public static final String ASSERT = "ASSERT";

    public interface OnLoginFinishedListener {
        public void onLoginFinished(boolean result);
    }

    private static List<OnLoginFinishedListener> loginFinishedListeners = new CopyOnWriteArrayList<OnLoginFinishedListener>();

    private static Thread.UncaughtExceptionHandler previousExceptionHandler = null;

    public static Client getClient() {
        return client;
    }

    private Garbero() {
    }

    // resets the library to its default state
    public static void clear() {
        client = null;
        loginFinishedListeners.clear();
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof GarberoUncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        }
        previousExceptionHandler = null;
    }

    public static void addOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        if (lfl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        loginFinishedListeners.add(lfl);
    }

    public static boolean removeOnLoginFinishedListener(OnLoginFinishedListener lfl) {
        if (lfl == null) {
            throw new IllegalArgumentException("Listener must not be null");
        }
        return loginFinishedListeners.remove(lfl);
    }

    /**
     * Listeners always run on the main thread, whatever thread reports the login result. Null
     * entries are pruned from the list, which does not disturb the snapshot being iterated.
     */
    public static void dispatchLoginFinish(final boolean success) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {

            @Override
            public void run() {
                for (Iterator<OnLoginFinishedListener> it = loginFinishedListeners.iterator(); it.hasNext();) {
                    OnLoginFinishedListener lfl = it.next();
                    if (lfl != null) {
                        lfl.onLoginFinished(success);
                    } else {
                        loginFinishedListeners.remove(lfl);
                    }
                }
            }
        });
    }

    private static boolean started = false;

    // Creates the client and installs the uncaught exception handler, unless
    // Garbero is disabled in the client configuration
    public static boolean init(Context context) {
        ClientConfig conf = ClientConfig.get();
        conf.load(context);
        if (conf.isGarberoDisabled()) {
            return false;
        } else {
            // Any context that is not an Application is replaced by its application context, so
            // the client never holds the Activity that was passed in.
            if (!(context instanceof Application)) {
                context = context.getApplicationContext();
            }

            Garbero.client = new Client(context);

            // The current default handler is saved before it is replaced, so crashes can still be
            // passed on to it. The handler of an earlier init stays, so it is not chained to itself.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof GarberoUncaughtExceptionHandler)) {
                previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new GarberoUncaughtExceptionHandler());
            }

            return true;
        }
    }

    /**
     * Saves remote service credentials to shared preferences. These credentials
     * are necessary for the internal <em>debug log</em> to be able to upload log
     * files to proper Garbero remote service account.
     */
    public static void setCredentials(Context context, String email, String password) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (email == null || email.length() == 0) {
            throw new IllegalArgumentException("Email must not be null or empty");
        }
        // note that we do not check if passowrd is null, since passowrd == null
        // means "do not clear the password if present", password == "" means
        // "clear the password"

        final SharedPreferences.Editor spe = context.getSharedPreferences("garbero", Context.MODE_PRIVATE).edit();

        spe.putString("email", email);
        if (password != null)
            spe.putString("password", password);

        // commit() writes synchronously before this method returns.
        spe.commit();
    }

    /**
     * Legacy modes of Garbero. They are only kept for the deprecated session
     * start methods, which ignore them.
     */
    public enum Mode {
        QA, Silent, Market;
    }

    /**
     * Starts new session of Garbero with the given configuration. Does
     * nothing if a session has already been started.
     * 
     * @param context Application or Activity context
     * @param conf The configuration holding the API key and optional server URL
     * 
     * @return true if a new session has been started
     */
    public static boolean startNewSession(Context context, Configuration conf) {
        if (conf == null) {
            throw new IllegalArgumentException("Configuration must not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // A started session turns repeated calls into no-ops that return false. Only finish()
        // clears the flag.
        if (started) {
            return false;
        }
        // The server URL is stored before init, so it stays set even when init fails or Garbero
        // is disabled.
        if (conf.serverUrl != null) {
            setServerURL(conf.serverUrl);
        }
        if (!init(context)) {
            return false;
        }
        Version appVersion = com.garbero.android.util.System.getApplicationVersion(context);
        client.scheduleLogin(conf.getApiKey(), appVersion, 6L);
        // The flag is set only after a successful init, so a call that returned false can be
        // retried.
        started = true;
        return true;
    }

    /**
     * Starts new session of Garbero.
     * 
     * @param context Application or Activity context
     * @param apiKey The API key associated with your application
     * 
     * @return the success of initialization
     */
    @Deprecated
    public static boolean startNewSession(Context context, String apiKey) {
        return Garbero.startNewSession(context, apiKey, null);
    }

    @Deprecated
    public static boolean startNewSession(Context context, int apiKeyResId) {
        return Garbero.startNewSession(context, apiKeyResId, null);
    }

    /**
     * Starts new session of Garbero. The mode is ignored, only the API key
     * read from the given string resource is used.
     * 
     * @deprecated Use {@link #startNewSession(Context, Configuration)}.
     */
    @Deprecated
    public static boolean startNewSession(Context context, int apiKeyResId, Mode mode) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        // The resource is resolved here. The mode is passed along but has no effect.
        return Garbero.startNewSession(context, context.getString(apiKeyResId), mode);
    }

    /**
     * Starts new session of Garbero now. Modes are deprecated so there is no
     * difference between method with and without mode.
     * 
     * @param context Application or Activity context
     * @param apiKey The API key associated with your application
     * @return the success of initialization
     */
    @Deprecated
    public static boolean startNewSessionNow(Context context, String apiKey) {
        return startNewSessionNow(context, apiKey, null);
    }

    /**
     * Starts new session of Garbero. Modes are deprecated and program behavior
     * is independent of mode set.
     * 
     * @deprecated Use {@link #startNewSession(Context, Configuration)}.
     */
    @Deprecated
    public static boolean startNewSession(Context context, String ignoreApiKey, Mode ignoreMode) {
        // Despite its name, the key goes into the configuration. The mode is discarded.
        Configuration conf = new Configuration.Builder(context)
        .withAPIKey(ignoreApiKey)
        .build();
        return startNewSession(context, conf);
    }

    /**
     * Starts new session of Garbero now.
     * 
     * @deprecated Use {@link #startNewSession(Context, Configuration)}.
     */
    @Deprecated
    public static boolean startNewSessionNow(Context context, String ignoreApiKey, Mode ignoreMode) {
        return Garbero.startNewSession(context, ignoreApiKey, ignoreMode);
    }

    @Deprecated
    public static boolean startNewSessionNow(Context context, int ignoreApiKeyResId) {
        return Garbero.startNewSessionNow(context, ignoreApiKeyResId, null);
    }

    /**
     * Starts new session of Garbero now. Modes are deprecated so there is no
     * difference between method with and without mode.
     * 
     * @deprecated Use {@link #startNewSession(Context, Configuration)}.
     */
    @Deprecated
    public static boolean startNewSessionNow(Context context, int ignoreApiKeyResId, Mode ignoreMode) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        return Garbero.startNewSessionNow(context, context.getString(ignoreApiKeyResId), ignoreMode);
    }

    /**
     * Logs a message, using the first stack frame outside of the library as
     * debug information.
     */
    public static void log( String level, String className, String message) {
        // Leading frames whose class name starts with the library package are dropped, so the
        // first remaining frame is the caller. If every frame matches, an empty trace is passed
        // on.
        List<StackTraceElement> stacktrace = new ArrayList<StackTraceElement>();
        for (StackTraceElement ste : new Throwable().getStackTrace()) {
            stacktrace.add(ste);
        }

        while (!stacktrace.isEmpty() && stacktrace.get(0).getClassName().startsWith(GARBERO_PACKAGE_NAME)) {
            stacktrace.remove(0);
        }

        StackTraceElement[] st = new StackTraceElement[stacktrace.size()];
        log( level, className, message, DebugInfo.fromStacktrace(stacktrace.toArray(st)));
    }

    /**
     * Garbero Logger Interface. Passes the message with the given debug
     * information to the client, if there is one.
     */
    public static void log( String level, String className, String message, DebugInfo debugInfo) {
        // The message is silently dropped while there is no client: before init, when disabled, or
        // after clear().
        if (Garbero.client != null)
            Garbero.client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, className, debugInfo);
    }

    /**
     * Sends the current contents of the Garbero log buffer to the server
     * 
     */
    public static void flush() {
        // Does nothing without an active session. An interrupted upload is printed and the
        // interrupt flag is restored.
        if (Garbero.client != null && Garbero.client.getActiveSession() != null) {
            try {
                Garbero.client.getActiveSession().upload();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Displays a feedback dialog, asks user for message in an EditText and then
     * sends the message
     * 
     * @param context The current activity
     */
    public static void feedback(final Context context) {
        feedback(context,
                null,
                null);
    }

    /**
     * Displays a feedback dialog, asks user for message in an EditText and then
     * sends the message. This variant displays a title for the dialog and an
     * optional hint text to the user.
     * 
     * @param context The current activity
     * @param title The dialog title, defaults to "Feedback" if null
     * @param placeholder An optional hint shown in the empty text field
     */
    public static void feedback(final Context context, final String title, final String placeholder) {
        // The context must be able to show a dialog, such as an Activity.
        final Dialog dialog = new Dialog(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText editText = new EditText(context);
        editText.setSingleLine(false);
        editText.setGravity(Gravity.TOP);
        editText.setHint(placeholder != null ? placeholder : "Write your feedback here");
        // The text field has a fixed height of 150 pixels.
        layout.addView(editText, new LayoutParams(LayoutParams.FILL_PARENT, 150));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(buttons);

        Button okButton = new Button(context);
        okButton.setText("Send");
        // Both buttons have weight 1, so they split the row evenly.
        buttons.addView(okButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        okButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                // The dialog stays open when sending fails, so the typed text is kept.
                if(sendFeedback(editText.getText().toString())) {
                    dialog.dismiss();
                }
            }
        });

        Button cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
        cancelButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(final View v)
            {
                dialog.dismiss();
            }
        });

        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager wm = (WindowManager) context.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        // The dialog is two thirds of the display width. For example, 720 pixels gives 480.
        dialog.setContentView(layout, new ViewGroup.LayoutParams((int) (display.getWidth() * (double) 2 / 3),
                LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(true);
        dialog.setTitle(title != null ? title : "Feedback");
            dialog.show();
        }

    /**
     * Sends a feedback message to Garbero servers
     * 
     * @param message The message text
     * @return true if the feedback was sent successfully
     */
    public static boolean sendFeedback(final String message) {
        // Returns false when the configuration disallows feedback or when there is no client.
        if (ClientConfig.get().allowsFeedback() && client != null) {
            return Garbero.client.sendFeedback(message);
        }

        return false;
    }

    // intentionally empty
    public static void onStart(final Activity currentActivity) {

    }

    public static void onStop(final Activity currentActivity) {

    }

    private static String serverUrl;

    /**
     * Sets the server URL manually
     */
    public static void setServerURL(String url) {
        serverUrl = url;
    }

    /**
     * Gets the manually set server URL
     */
    public static String getServerURL() {
        return serverUrl;
    }

    private static final String TAG = Garbero.class.getSimpleName();

    public static void problem() {
        Log.e(TAG, "Problem reporting is not supported in Production mode");
    }

    private static class GarberoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Assertion errors keep their bare message. Other throwables are prefixed with their
            // class name, e.g. "java.lang.IllegalStateException -> boom".
            boolean isAssert = ex instanceof AssertionError;
            String message;
            if (isAssert) {
                message = ex.getMessage();
            } else {
                message = ex.getClass().getName() + " -> " + ex.getMessage();
            }
            android.util.Log.e(TAG, "Garbero intercepted uncaught exception: " + message);
            ex.printStackTrace();

            // The crash is reported before delegating, because the previous handler may end the
            // process.
            if (Garbero.client != null) {
                Garbero.client.reportCrash(ex, message);
            }

            // Without a saved handler, nothing further handles the crash.
            if (previousExceptionHandler != null) {
                previousExceptionHandler.uncaughtException(thread, ex);
            }
            // in case there was no handler previously, passing the crash higher
            // is finished
        }

    }

    /**
     * Needs an initialized, online session as well as the started flag, so this can be false even
     * after startNewSession returned true.
     */
    public static boolean isStarted() {
        return started && client != null && client.getActiveSession() != null && client.getActiveSession().isInitialized()
                && !client.getActiveSession().isOffline();
    }

    /**
     * Simply kills the Garbero client to avoid it to record states of the
     * Application beyond the end of the application.
     */
    public static void finish() {
        // The client reference is kept, so logging and feedback calls still reach the finished
        // client.
        if (Garbero.client != null) {
            Garbero.client.finish();
        }
        started = false;
    }
}
