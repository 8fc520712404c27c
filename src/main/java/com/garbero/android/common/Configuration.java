package com.garbero.android.common;

import android.content.Context;
import android.util.Log;

import com.garbero.android.Garbero;

/**
 * Configuration of the library. Use {@link Configuration.Builder} to create it.
 */

public class Configuration {

	/**
	 * Kept as this literal when withAPIKey is never called; nothing in build() rejects it.
	 */
	public String apiKey = "BAD_API_KEY";
	public String serverUrl;

	public String getApiKey () {
		return apiKey;
	}

	/**
	 * Builds a {@link Configuration}.
	 *
	 */

    public static class Builder {
        Context context;
        Configuration conf;
        private static final String TAG = Builder.class.getSimpleName();

        public Builder(Context context) {
            this.context = context;
            this.conf = new Configuration();
        }

        /**
         * Sets the API key that will be used by this application.
         *
         * @param apiKey A unique identifier for the project.
         */
        public Builder withAPIKey(String apiKey) {
            this.conf.apiKey = apiKey;
            return this;
        }

        /**
         * Similar to {@link Builder#withAPIKey(String)} but the value is a resource id. The resource is of
         * Strings type and not integer.
         */
        public Builder withAPIKey(int apiKey) {
            // Resolved once, when called; an unknown id makes getString throw
            // Resources.NotFoundException.
            this.conf.apiKey = this.context.getString(apiKey);
            return this;
        }

        /**
         * Ignored in the production library.
         */
        public Builder withReportOnShakeEnabled(boolean enabled) {
            return this;
        }

        /**
         * Ignored in the production library.
         */
        public Builder withUTestEnabled(boolean on) {
            return this;
        }

        /**
         * Ignored in the production library.
         */
        public Builder withDefaultUser(String email) {
            return this;
        }

        /**
         * The mode argument is dropped; only an error is logged.
         */
        public Builder withMode(Garbero.Mode mode) {
            Log.e(TAG, "setting mode in Production library is not available");
            return this;
        }

        /**
         * Returns the same instance on every call, so builder calls made after build() still
         * change it.
         */
        public Configuration build() {
            return this.conf;
        }

        public Builder withServerURL(String serverURL) {
            this.conf.serverUrl = serverURL;
            return this;
        }

    }

}
