/*
 * Declares a chainable builder contract: each setter returns the builder so calls can be linked,
 * and build returns the resulting Configuration.
 */
package com.garbero.android.common;

import com.garbero.android.Garbero;

public interface IBuilder {
	public IBuilder withAPIKey(String apiKey);

	public IBuilder withAPIKey(int apiKey);

	public IBuilder withReportOnShakeEnabled(boolean enabled);

	public IBuilder withUTestEnabled(boolean on);

	public IBuilder withDefaultUser(String email);

	public IBuilder withMode(Garbero.Mode mode);

	public Configuration build();

	IBuilder withServerURL(String serverURL);
}
