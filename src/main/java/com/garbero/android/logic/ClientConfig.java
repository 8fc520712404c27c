package com.garbero.android.logic;

import android.content.Context;

import com.garbero.android.Garbero;
import com.garbero.android.util.LibLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loader for static configuration
 * <p/>
 * Reads the raw resource "garbero" when loaded.
 * <p/>
 * There is also some defaults configured directly in source.
 */
public final class ClientConfig {

    // Static configuration file name
    private final static String STATIC_CONFIG_FILE = "garbero";

    // Logging tag
    private final static String TAG = ClientConfig.class.getSimpleName();

    /** Configurable defaults */
    private static final boolean GARBERO_DISABLED = false;
    /**
     * Source defaults. They apply until load() reads the raw resource, and they remain in place
     * when the resource is missing or unreadable.
     */
    private static final boolean CLIENT_LOGGING = true;
    private static final boolean CHECK_EMULATOR = true;
    private static final boolean IGNORE_INSTRUMENTATION = false;
    private static final boolean WITH_UTEST = false;

    private static final boolean ANONYMOUS_MODE = false;
    private static final boolean ALLOW_FEEDBACK = true;
    private static final boolean IGNORE_UPDATES = false;

    private static final boolean USE_ANDROID_RESOURCES = false;

    /**********************************************************************************/

    // Instance of static configuration
    private static ClientConfig instance = null;

    // Garbero disabled flag.
    private boolean garberoDisabled = GARBERO_DISABLED;

    // Tells if client logging is enabled
    private boolean clientLogging = CLIENT_LOGGING;

    // Check for emulator.
    private boolean checkEmulator = CHECK_EMULATOR;

    // Application ignores instrumentation = flags that applications contains no directly
    // embedded garbero code.
    private boolean ignoreInstrumentation = IGNORE_INSTRUMENTATION;

    // If Garbero should run in anonymous mode accepting anonymous logins. Default: disabled
    private boolean anonymousMode = ANONYMOUS_MODE;

    // If Garbero should display and process feedback requests
    private boolean allowFeedback = ALLOW_FEEDBACK;

    // If Garbero should skip update checking.
    private boolean ignoreUpdates = IGNORE_UPDATES;

    // If Garbero should use Android resources
    private boolean useAndroidResources = USE_ANDROID_RESOURCES;

    // Garbero should run uTest tests
    private boolean withUtest = WITH_UTEST;

    // Configuration loaded flag
    private boolean configLoaded = false;

    private ClientConfig() {
    }

    /** Is Garbero disabled */
    public boolean isGarberoDisabled                   () { return this.garberoDisabled; }

    /** Is client logging enabled */
    public boolean isClientLoggingEnabled               () { return this.clientLogging; }

    /** Should check for emulator */
    public boolean checkForEmulator                     () { return this.checkEmulator; }

    /** Ignore instrumentation */
    public boolean ignoresInstrumentation               () { return this.ignoreInstrumentation; }

    /** Is anonymous mode on. */
    public boolean isInAnonymousMode                    () { return this.anonymousMode; }

    /** Are feedback widgets (dialogs & menu) allowed */
    public boolean allowsFeedback                       () { return this.allowFeedback; }

    /** Are updates ignored */
    public boolean ignoresUpdates                       () { return this.ignoreUpdates; }

    /** @return true if configuration file was successfully read. */
    public boolean isConfigLoaded                       (){ return this.configLoaded; }

    /** Singleton instance */
    public static ClientConfig get() {
        // Created on the first call, and every later call returns the same instance, so the values
        // set by load() are shared process-wide.
        if (instance == null) instance = new ClientConfig();
        return instance;
    }

    public void load(Context ctx) {
        LibLog.d(TAG, "Loading configuration");

        // getIdentifier returns 0 when the app package has no raw resource named "garbero"; in
        // that case every field keeps its current value.
        int resourceId = ctx.getResources().getIdentifier(STATIC_CONFIG_FILE, "raw", ctx.getPackageName());
        if (resourceId > 0) {
            LibLog.d(TAG, "Reading configuration from raw resources using res id = " + resourceId);

            try {
                InputStream is = ctx.getResources().openRawResource(resourceId);
                try {
                    Properties props = new Properties();
                    props.load(is);

                    LibLog.d(TAG, "Properties read: " + props);

                    // MODE is applied first because it resets anonymousMode, allowFeedback and
                    // ignoreUpdates, which the reads below use as defaults. For example,
                    // MODE=Silent with no ALLOW_FEEDBACK key gives allowFeedback false. valueOf is
                    // case-sensitive; an unknown name falls back to QA.
                    String mode = props.getProperty("MODE", "QA");
                    Garbero.Mode parsedMode;
                    try {
                        parsedMode = Garbero.Mode.valueOf(mode);
                    } catch (IllegalArgumentException e) {
                        LibLog.d(TAG, "Unknown mode: " + mode, e);
                        parsedMode = Garbero.Mode.QA;
                    }
                    setMode(parsedMode);

                    // Boolean.parseBoolean yields true only for "true", ignoring case; any other
                    // text, such as "yes" or "1", becomes false.
                    this.garberoDisabled = Boolean.parseBoolean(props.getProperty("GARBERO_DISABLED", "false"));

                    // Application ignores instrumentation = flags that applications contains no directly
                    // embedded garbero code.
                    this.ignoreInstrumentation = Boolean.parseBoolean(props.getProperty("IGNORE_INSTRUMENTATION", "false"));

                    // Mode dependent values, defaults come from the mode set above
                    this.anonymousMode = Boolean.parseBoolean(
                            props.getProperty("ANONYMOUS_MODE", Boolean.toString(anonymousMode)));
                    this.allowFeedback = Boolean.parseBoolean(
                            props.getProperty("ALLOW_FEEDBACK", Boolean.toString(allowFeedback)));
                    this.ignoreUpdates = Boolean.parseBoolean(
                            props.getProperty("IGNORE_UPDATES", Boolean.toString(ignoreUpdates)));

                    // Client logging
                    this.clientLogging = Boolean.parseBoolean(
                            props.getProperty("CLIENT_LOGGING", "false"));

                    // Emulator checking
                    this.checkEmulator = Boolean.parseBoolean(
                            props.getProperty("CHECK_EMULATOR", "true"));

                    // uTest
                    this.withUtest = Boolean.parseBoolean(
                            props.getProperty("WITH_UTEST", "false"));

                } finally {
                    // Closing in finally releases the stream even when parsing or mode lookup
                    // throws.
                    is.close();
                }
            } catch (IOException e) {
                // On a read failure, fields assigned before the failure keep their new values and
                // the rest keep their previous values.
                LibLog.d(TAG, "Exception while reading configuration." + e, e);
            }
        } else {
            LibLog.d(TAG, "Cannot read properties from raw resources: " + resourceId);
        }

        LibLog.d(TAG, "Loaded configuration");
    }

    public void setMode(final Garbero.Mode mode) {
        // Any mode other than QA and Silent leaves the three mode-dependent flags unchanged.
        switch(mode) {
            case QA:
                setQaMode();
                break;

            case Silent:
                setSilentMode();
                break;

        }
    }

    /**
     * QA and Silent set the same three flags to opposite values.
     */
    private void setQaMode() {
        this.anonymousMode = false;
        this.allowFeedback = true;
        this.ignoreUpdates = false;
    }

    private void setSilentMode() {
        this.anonymousMode = true;
        this.allowFeedback = false;
        this.ignoreUpdates = true;
    }

    /**
     * Set Allow feedback.
     *
     * @param feedback new feedback setting.
     */
    public void setAllowFeedback(final boolean feedback){
        // This overrides the value from load() or setMode until either one runs again.
        this.allowFeedback = feedback;
    }

	/**
	 * Use this method to turn uTest integration on and off.
	 * By default, uTest integration is turned off.
	 *
	 * Use with true, if you want to use uTest integration
	 * tool. Passing false-value turns integration off.
	 *
	 * @see {@link com.garbero.android.Garbero}.
	 */
    public void setWithUtest(final boolean withUtest) {
        this.withUtest = withUtest;
    }

    public boolean getWithUtest(){
        return this.withUtest;
    }

    /**
     * Use this method to turn client logging off and turn it on back again.
     *
     * Use with true, if you want to use client logging integration
     * tool. Passing false-value turns it off.
     *
     * @see {@link com.garbero.android.Garbero}.
     */
    public void setClientLoggingEnabled(final boolean clientLogging) {
        this.clientLogging = clientLogging;
    }

}
