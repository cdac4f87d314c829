/*
 * Robolectric configurer that adds one exclusion to the standard Android setup; @Priority(1) makes
 * Robolectric's plugin lookup choose it over the default AndroidConfigurer.
 */
package com.zenderel.android.smarteralarm;

import javax.annotation.Priority;

import org.robolectric.annotation.Config;
import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Keeps Robolectric's sandbox from loading android-all's stale org.apache.http copies, so that
 * httpclient 4.5.14 is used.
 */
@Priority(1)
public class HttpClientConfigurer extends AndroidConfigurer {

	public HttpClientConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void withConfig(InstrumentationConfiguration.Builder builder, Config config) {
		super.withConfig(builder, config);
		// Classes under this prefix are then loaded from the test classpath instead of by the
		// sandbox.
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
